// Stand-in of the probe, a device that is not rebuilt: a Bluetooth SPP device named Aries_...,
// paired with Robolectric's Bluetooth adapter, that answers the app's lines over the RFCOMM socket
// the app opens (see ProbeDeviceShadow). It keeps a state and settings as key=value lists, keeps
// every line it got, and runs no radio tests: a debug command is answered with the command and OK.
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothSocket;

import static org.robolectric.Shadows.shadowOf;

public class Probe {
    private static final String END = "\u0000end";
    private static final Map<String, Probe> paired = new HashMap<>();

    public final String name;
    public final String address;
    /** What AT+ARIESSTATE? reports, in order. */
    public final Map<String, String> state = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Every line the app sent, line end removed. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** The settings that AT+ARIESPARAMS? reports and AT+ARIESPARAMS= replaces. */
    public volatile String settings = "";
    /** Off, the probe does not answer a connection. */
    public volatile boolean switchedOn = true;
    private BlockingQueue<String> out = null;

    private Probe(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Pairs a probe with this phone's Bluetooth adapter. */
    public static Probe pair(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        Probe probe = new Probe(name, address);
        paired.put(address, probe);
        return probe;
    }

    static Probe at(String address) {
        return paired.get(address);
    }

    synchronized void attach(BluetoothSocket socket) throws IOException {
        if (!switchedOn) {
            socket.close(); // its connect() then fails
            return;
        }
        ShadowBluetoothSocket link = shadowOf(socket);
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        out = lines;
        final OutputStream feeder = link.getInputStreamFeeder();
        final BufferedReader sink = new BufferedReader(new InputStreamReader(link.getOutputStreamSink()));
        Thread writer = new Thread(new Runnable() {
            public void run() {
                try {
                    for (String line = lines.take(); !line.equals(END); line = lines.take()) {
                        feeder.write((line + "\r\n").getBytes("UTF-8"));
                        feeder.flush();
                    }
                    feeder.close();
                } catch (IOException | InterruptedException e) {
                }
            }
        }, name + " writer");
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    for (String line = sink.readLine(); line != null; line = sink.readLine()) {
                        received.add(line);
                        answer(line);
                    }
                } catch (IOException e) {
                }
                lines.add(END);
            }
        }, name + " reader");
        writer.start();
        reader.start();
    }

    private void answer(String line) throws UnsupportedEncodingException {
        if (line.equals("AT+ARIESSTATE?")) {
            StringBuilder reply = new StringBuilder("AT+ARIESSTATE=");
            synchronized (state) {
                for (Map.Entry<String, String> entry : state.entrySet())
                    reply.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
            }
            send(reply.toString());
        } else if (line.equals("AT+ARIESPARAMS?")) {
            send("AT+ARIESPARAMS&settings=" + settings);
        } else if (line.startsWith("AT+ARIESPARAMS=")) {
            settings = line.substring("AT+ARIESPARAMS=".length());
        } else if (line.startsWith("AT+ARIESDEBUG,") && line.endsWith(";")) {
            String command = line.substring("AT+ARIESDEBUG,".length(), line.length() - 1);
            send("AT+ARIESDEBUG=" + URLEncoder.encode(command + "\nOK", "UTF-8"));
        }
    }

    /** Sends a line to the app, while connected. */
    public synchronized void send(String line) {
        if (out != null)
            out.add(line);
    }

    /** Sends an event line: fields as k=v joined by &. */
    public void sendEvent(String fields) {
        send("AT+ARIESLOGS=" + fields);
    }

    /** Drops the link, as a probe out of range does. */
    public synchronized void drop() {
        if (out != null)
            out.add(END);
        out = null;
    }

    /** Waits until the app has sent a line that starts with prefix, and returns it. */
    public String awaitLine(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (String line : received)
                    if (line.startsWith(prefix))
                        return line;
            }
            TimeUnit.MILLISECONDS.sleep(10);
        }
        return null;
    }
}
