/*
 * Drives the one map screen for a Bluetooth-linked probe. It shows the phone and probe positions,
 * plots probe log events as coloured markers, manages downloaded image overlays and edits the
 * probe's settings. Once the map is ready it restores saved overlays, wires the Bluetooth
 * listeners, polls the probe state every five seconds and auto-connects to a paired probe. Each
 * probe reply passes through one data listener, which routes it by its command marker to icon
 * updates, event markers, the settings dialog or a response dialog. Phone fixes become NMEA RMC
 * sentences sent to the probe, and all popups share one popupWindow and popupView pair.
 */
package rsi.aries.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;
import app.akexorcist.bluetotohspp.library.BluetoothState;
import app.akexorcist.bluetotohspp.library.DeviceList;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map-ready callback registered through getMapAsync in onCreate, and as the receiver
 * of the location permission result requested in enableMyLocation.
 */
public class MapsActivity extends AppCompatActivity
        implements
        OnMapReadyCallback,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code passed to PermissionUtils.requestPermission; onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private static final int PROBE_SETTINGS_REQUEST_CODE = 112;
    /**
     * Dialog id handed to showDialog and dismissDialog by DownloadFileFromURL; onCreateDialog
     * builds the progress dialog only for this id and returns null for any other.
     */
    public static final int progress_bar_type = 0;


    /**
     * Null until onMapReady assigns it. The map drawing in the Bluetooth listeners, in set_point
     * and in the overlay methods uses it directly, so those paths rely on the map being ready
     * first.
     */
    private GoogleMap mMap;
    /**
     * Single BluetoothSPP connection created in onCreate and shared by the listeners, the state
     * poll timer, the location callback and the command methods; the command methods check for a
     * connected state before they send.
     */
    BluetoothSPP bt;
    /**
     * Progress dialog created by onCreateDialog and advanced from
     * DownloadFileFromURL.onProgressUpdate; it stays null until the first download shows it.
     */
    private ProgressDialog pDialog;
    /**
     * Set just before AT+ARIESPARAMS? is sent (by probe_settings and by the settings Renew
     * button), so that the "&settings=" reply opens ShowProbeSettingsDialog. The data listener
     * clears it when it opens the dialog, and a submitted settings command clears it too, so an
     * unrequested settings reply only updates the stored settings.
     */
    private boolean openProbeSettingsDialog = false;

    /**
     * The one popup shown at a time; each opener dismisses the previous window before it replaces
     * it, and the command handlers close it after sending.
     */
    PopupWindow popupWindow = null;

    /**
     * Content of the current popup. Handlers such as tetracommand, getOverlays and the event-log
     * path look their views up here, so which popup is open decides whether those lookups find
     * anything.
     */
    View popupView = null;
    /**
     * Filled from the sign-in popup by getOverlays and read later, off the main thread, by the
     * overlay list and download requests; all three stay empty until that popup has been submitted
     * once.
     */
    String server_url = "";
    String username = "";
    String password = "";
    /**
     * Overlays currently drawn on the map, keyed first by the server folder name (the host from
     * getDomainName) and then by the layer id as a decimal string, e.g. "example.com" then "12"
     * then the overlay. showGroundOverlay and removeGroundOverlay create the inner map on first
     * use.
     */
    Map<String,Map<String,GroundOverlay>> groundOverlays= new HashMap<String,Map<String,GroundOverlay>>();
    /**
     * Created only once the location permission is granted and the map is ready; onDestroy removes
     * locationCallback from it when it is non-null.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Schedules the state poll; it stays null when the Bluetooth service is not available at
     * map-ready time, which onDestroy checks before cancelling.
     */
    private Timer stateTimer;
    /**
     * Last location source reported by the probe in a state reply; it starts at 0 until the first
     * report. The gps icon, the target button and the forwarding of phone fixes all branch on it:
     * 0 and 3 block phone fixes, 1 and 2 let them through, and 3 shows the manual target button.
     */
    private int location_source = 0;

    /**
     * BluetoothPan proxy built by reflection in onCreate; it and the two looked-up methods below
     * stay null when the lookup fails, and their callers catch the resulting exceptions.
     */
    Object instance = null;
    /**
     * Reflected setBluetoothTethering(boolean) and isTetheringOn() of that class, invoked on
     * instance by setBtTethering and share_internet.
     */
    Method setTetheringOn = null;
    Method isTetheringOn = null;
    /**
     * Lock held around each setBluetoothTethering call, so two callers never invoke it on the
     * proxy at the same time.
     */
    final Object mutex = new Object();
    /**
     * Countdown before the tethering hint dialog: -1 means idle, 5 down to 1 count state reports
     * with no Internet, and 0 means the hint has been shown. It returns to -1 when tethering is
     * reported off or switched off through setBtTethering(false).
     */
    int tethering_warning_counter = -1;



    /**
     * Maps the numeric ST field of a probe log line to a readable event name; a code with no entry
     * here, such as 28, 29 or 33, is shown as "Unknown Event".
     */
    private static final Map<Integer, String> eventsMap = new HashMap<>();
    static {
        eventsMap.put(0, "Monitor");
        eventsMap.put(1, "Call Setup Success");
        eventsMap.put(2, "Call Setup Failure");
        eventsMap.put(3, "Call Dropped");
        eventsMap.put(4, "Handover");
        eventsMap.put(5, "No Service");
        eventsMap.put(6, "Serial Comms Error");
        eventsMap.put(7, "Running on battery");
        eventsMap.put(8, "Battery is too low");
        eventsMap.put(9, "External power applied");
        eventsMap.put(10, "TETRA Radio Initialisation Failure or Limited Service Mode");
        eventsMap.put(11, "DMO");
        eventsMap.put(12, "Failed Handover");
        eventsMap.put(13, "Limited Service Mode");
        eventsMap.put(14, "PIN Lock Mode");
        eventsMap.put(15, "Custom TETRA Request");
        eventsMap.put(16, "Tracking");
        eventsMap.put(17, "Network Registration");
        eventsMap.put(18, "AirTracer atp file");
        eventsMap.put(19, "System log file");
        eventsMap.put(20, "Packet Data Test Success");
        eventsMap.put(21, "Packet Data Test Fail");
        eventsMap.put(22, "Call Completed Successfully");
        eventsMap.put(23, "Call Dropped - Slave did not respond");
        eventsMap.put(24, "Up Link Speech Sample");
        eventsMap.put(25, "Down Link Speech Sample");
        eventsMap.put(26, "Up Link Data");
        eventsMap.put(27, "Down Link Data");
        eventsMap.put(30, "SDS Success");
        eventsMap.put(31, "SDS Failure");
        eventsMap.put(32, "SDS Timeout");
        eventsMap.put(99, "System Event");
    }
    /**
     * Tab-separated text of the last ten probe log lines, oldest first; showEventLogs rebuilds its
     * table from this list.
     */
    private List<String> events_log = new ArrayList<String>();
    /**
     * Probe position at the end of the last drawn track segment; a new segment is drawn only once
     * the probe has moved more than 20 m from here.
     */
    LatLng previous_position = new LatLng(0.0,0.0);

    /**
     * Flag indicating whether a requested permission has been denied after returning in
     * {@link #onRequestPermissionsResult(int, String[], int[])}.
     */
    private boolean mPermissionDenied = false;

    /**
     * Marker for the manually chosen point sent by set_point. It is removed and nulled when the
     * probe reports source 0 or 1, on disconnect or a failed connect, and when a good phone fix
     * arrives under source 2.
     */
    private Marker marker = null;
    /**
     * Marker that follows the probe's reported location; it is created on the first location in a
     * state reply and moved afterwards, and clear_markers leaves it in place.
     */
    private Marker current_position = null;
    /**
     * Markers added for each AT+ARIESLOGS line that carries both LA and LO; clear_markers empties
     * the list and the map.
     */
    private List<Marker> event_markers = new ArrayList<>();
    /**
     * Track segments drawn between reported probe positions; clear_markers removes them from both
     * the map and this list.
     */
    private List<Polyline> event_lines = new ArrayList<>();
    /**
     * Contents of settings.xml read in onCreate; addOverlay prefills the username and server URL
     * from it, and getOverlays writes them back.
     */
    JSONObject app_settings = new JSONObject();


    /**
     * Reflows the open settings popup after a rotation by forcing a new layout of the first child
     * of the visible tab. Any failure, for example when popupView is null or holds a popup without
     * a tabHost, is swallowed, so these steps cannot throw.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)  {
        super.onConfigurationChanged(newConfig);
        try {
            TabHost t = popupView.findViewById(R.id.tabHost);
            View currentTabView = t.getTabContentView().getChildAt(t.getCurrentTab());
            ViewGroup sv =  (ViewGroup) currentTabView;
            sv.getChildAt(0).forceLayout();
        }
        catch (Exception ex){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts StrictMode checks for the main thread, so the file reads and writes that run there
        // during overlay and settings handling are not flagged or penalised.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_maps);

        Window window = this.getWindow();
        // Keeps the screen on while this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady, where most of the wiring happens; the
        // Bluetooth object built below must exist by then, because onMapReady uses bt.
        mapFragment.getMapAsync(this);

        bt = new BluetoothSPP(this);

        // finish() only schedules the close; onCreate carries on through the service and tethering
        // setup after the toast.
        if (!bt.isBluetoothAvailable()) {
            Toast.makeText(getApplicationContext(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Starts the BluetoothSPP service when it is not running yet. onStart repeats the same
        // check when Bluetooth is already on, and onActivityResult starts it after the enable
        // request succeeds.
        if (!bt.isServiceAvailable()) {
            bt.setupService();
            bt.startService(false);
        }

        // Read application settings
        app_settings = getSettings();

        // BT Tethering
        try {
            // BluetoothPan is not public API, so its class, its (Context, ServiceListener)
            // constructor and its tethering methods are reached by reflection, and setAccessible
            // lets the non-public constructor be called. Any failure is printed and leaves
            // instance and the method fields null.
            Class<?> btPanClass = Class.forName("android.bluetooth.BluetoothPan");
            Constructor<?> btPanCtor = btPanClass.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
            btPanCtor.setAccessible(true);

            Class[] paramSetTethering = new Class[1];
            paramSetTethering[0] = boolean.class;
            Class[] paramIsTethering = new Class[0];

            setTetheringOn = btPanClass.getDeclaredMethod("setBluetoothTethering", paramSetTethering);
            isTetheringOn = btPanClass.getDeclaredMethod("isTetheringOn", paramIsTethering);

            // The proxy needs a service listener; BTPanServiceListener only logs the profile
            // connection events.
            instance = btPanCtor.newInstance(getApplicationContext(), new BTPanServiceListener());

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener required by the BluetoothPan constructor; it logs the profile id on connect and
     * disconnect and keeps no state.
     */
    public class BTPanServiceListener implements android.bluetooth.BluetoothProfile.ServiceListener {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {Log.e("BTPan", "onServiceConnected "+profile); }
        public void onServiceDisconnected(int profile) {Log.e("BTPan", "onServiceDisconnected "+profile);}
    }

    /**
     * Turns Bluetooth tethering on or off through the reflected proxy. Switching off also resets
     * the warning countdown to -1, so a later loss of Internet starts a fresh five-report
     * countdown. Errors from the call, including a NullPointerException when reflection failed in
     * onCreate, are printed and otherwise ignored.
     */
    private void setBtTethering(boolean enable) {
        if (!enable)
            tethering_warning_counter = -1;

        try {
            synchronized(mutex){
                setTetheringOn.invoke(instance,enable);
            }

        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once the map is available.
     * Shows the locally stored ground overlays and, when the Bluetooth service is available,
     * starts listening to the probe and connects to the first paired probe found.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap is set before enableMyLocation runs, because that method enables the location layer
        // and the phone updates only while the map is non-null.
        mMap = googleMap;
        enableMyLocation();

        // Overlays live under <external storage>/Android/data/<package>/overlays, one subfolder
        // per server host. Each subfolder holds overlays.xml with the server's overlay list and,
        // per layer, <id>.png with the image and <id>.xml with its JSON metadata.
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "overlays");

        if(!dir.exists())
        {
            dir.mkdirs();
        }

        File[] files = dir.listFiles();

        // Each server folder is scanned; plain files lying directly in the overlays folder are
        // skipped.
        for (File subdir : files) {
            if (subdir.isDirectory()) {
                File server_list = new File(subdir, "overlays.xml");
                if (server_list.exists()) {
                    String json = "";
                    try {
                        FileInputStream stream = new FileInputStream(server_list);
                        BufferedReader r = new BufferedReader(new InputStreamReader(stream));
                        StringBuilder total = new StringBuilder();
                        String line;

                        while ((line = r.readLine()) != null) {
                            total.append(line).append('\n');
                        }
                        r.close();
                        json = total.toString();
                        stream.close();
                    } catch (Exception e) {
                        // Error occurred opening raw file for reading.
                    }
                    // The .xml files hold JSON text. A read failure leaves json empty, which makes
                    // the JSONObject constructor throw and lands in the toast below.
                    try {
                        JSONObject reader = new JSONObject(json);
                        JSONArray overlays = reader.getJSONArray("overlays");
                        for (int i = 0; i < overlays.length(); i++) {
                            JSONObject overlay = overlays.getJSONObject(i);

                            JSONArray layers = overlay.getJSONArray("layers");
                            if (layers.length() == 0)
                                continue;

                            for (int j = 0; j < layers.length(); j++) {
                                JSONObject layer = layers.getJSONObject(j);

                                File local_png = new File(subdir, layer.getInt("id") + ".png");
                                File local_xml = new File(subdir, layer.getInt("id") + ".xml");

                                // A layer is restored only when both its image and its metadata
                                // file exist; passing true makes showGroundOverlay add it only
                                // when its metadata says it was shown last time.
                                if(local_png.exists() && local_xml.exists())
                                    showGroundOverlay(subdir.getName(),layer.getInt("id"),true);
                            }
                        }

                    } catch (JSONException e) {
                        Toast.makeText(this, "Gould not parse overlay list", Toast.LENGTH_SHORT).show();
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }
                }
            }
        }


        // Probe features are wired only when the Bluetooth service is running. The settings and
        // target buttons start hidden and are shown later by the connection listener and the
        // location-source handling.
        if (bt.isServiceAvailable()) {
            ((Button) findViewById(R.id.settings)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.target)).setVisibility(View.GONE);

            // Routes each message by the first marker found, checked in this order: "&settings=",
            // "AT+ARIESSTATE=", "AT+ARIESLOGS=", then "AT+ARIESDEBUG=". The first match handles
            // the message and returns. Because indexOf is used, a marker may follow other text,
            // and only the part after it is parsed.
            bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    Log.i("Check", new String(data));
                    String txt = new String(data);
                    int index = -1;

                    // The text after "&settings=" is the probe's full semicolon-separated
                    // key=value settings list; it is stored on the application object, where
                    // ShowProbeSettingsDialog reads it back.
                    index = txt.indexOf("&settings=");
                    if (index != -1) {
                        String settings = txt.substring(index + "&settings=".length());
                        MyApplication.getApplication().setCurrentSettings(settings);

                        // Only a reply to a settings request made here opens the dialog; the flag
                        // is cleared first, so one reply opens it once.
                        if (openProbeSettingsDialog == true)
                        {
                            openProbeSettingsDialog = false;
                            ShowProbeSettingsDialog();
                        }
                        return;
                    }

                    // State reply made of semicolon-separated key=value pairs, e.g.
                    // "location=51.5,-0.1;gps_status=2;internet_status=1;internet_source=eth0".
                    // Icons are updated key by key, while the Internet and tethering values are
                    // gathered and acted on after the loop.
                    index = txt.indexOf("AT+ARIESSTATE=");
                    if (index != -1)
                    {
                        String state = txt.substring(index + "AT+ARIESSTATE=".length());
                        String[] statusArray = state.split(";");
                        // Defaults used when the reply omits a key: mobile data as the source, no
                        // Internet, and tethering assumed on. That combination is the one that
                        // starts the tethering countdown.
                        String internet_source = "rmnet0";
                        int internet_status = 0;
                        int tethering_status = 1;
                        for (int i = 0; i < statusArray.length; i++)
                        {
                            // Splitting on the first "=" only keeps any further "=" inside the
                            // value.
                            String[] keyValue = statusArray[i].split("=",2);
                            String key = keyValue[0];


                            switch(key)
                            {
                                // The value is "lat,lon" in decimal degrees. The first fix creates
                                // the probe marker; later fixes move it, and a cyan segment is
                                // added only when the probe is more than 20 m from
                                // previous_position.
                                case "location":
                                    String[] location = keyValue[1].split(",",2);
                                    LatLng new_position = new LatLng(Double.parseDouble(location[0]),Double.parseDouble(location[1]));

                                    if (current_position == null) {
                                        MarkerOptions markerOptions = new MarkerOptions();
                                        markerOptions.anchor(0.5f, 0.5f);
                                        markerOptions.position(new_position);
                                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_current_location));
                                        current_position = mMap.addMarker(markerOptions);
                                        previous_position = new_position;
                                    }
                                    else
                                    {
                                        // Example: with previous_position at A, a fix 10 m away
                                        // moves the marker without a line; a later fix 25 m from A
                                        // draws a segment from the marker's current spot to the
                                        // new fix and makes the new fix the reference point.
                                        if(SphericalUtil.computeDistanceBetween(previous_position, new_position) > 20.0)
                                        {
                                            Polyline newLine = mMap.addPolyline(new PolylineOptions().add(current_position.getPosition(), new_position).width(6).color(Color.CYAN));
                                            event_lines.add(newLine);
                                            previous_position = new_position;
                                        }
                                        current_position.setPosition(new_position);
                                    }

                                    break;

                                // With source 0 the probe's GPS state picks the icon: 1 gives red,
                                // 2 green, and anything else the neutral icon. Sources 1 and 2
                                // show the phone icon and 3 the manual one. location_source holds
                                // the value from an earlier key or reply, so a location_source key
                                // that comes later in the same reply takes effect here only from
                                // the next reply.
                                case "gps_status":
                                    if (location_source == 0)
                                    {
                                        if(Integer.parseInt(keyValue[1]) == 1)
                                            ((Button)findViewById(R.id.gps)).setBackground(getDrawable(R.drawable.gps_red));
                                        else if(Integer.parseInt(keyValue[1]) == 2)
                                            ((Button)findViewById(R.id.gps)).setBackground(getDrawable(R.drawable.gps_green));
                                        else
                                            ((Button)findViewById(R.id.gps)).setBackground(getDrawable(R.drawable.gps));

                                        break;
                                    }
                                    else if (location_source == 1 || location_source == 2) {
                                        ((Button) findViewById(R.id.gps)).setBackground(getDrawable(R.drawable.ic_gps_phone));
                                    }
                                    else if (location_source == 3) {
                                        ((Button)findViewById(R.id.gps)).setBackground(getDrawable(R.drawable.ic_gps_manual));
                                    }
                                    break;

                                // Radio icon: 2 gives blue, 1 green, and any other value red.
                                case "tetra_ready":
                                    if(Integer.parseInt(keyValue[1]) == 2)
                                        ((Button)findViewById(R.id.radio)).setBackground(getDrawable(R.drawable.radio_blue));
                                    else
                                    {
                                        if(Integer.parseInt(keyValue[1]) == 1)
                                            ((Button)findViewById(R.id.radio)).setBackground(getDrawable(R.drawable.radio_green));
                                        else
                                            ((Button)findViewById(R.id.radio)).setBackground(getDrawable(R.drawable.radio_red));
                                    }

                                    break;

                                // The call icon turns green for any non-zero value.
                                case "call_active":
                                    if (Integer.parseInt(keyValue[1]) == 0)
                                        ((Button)findViewById(R.id.call)).setBackground(getDrawable(R.drawable.call));
                                    else
                                        ((Button)findViewById(R.id.call)).setBackground(getDrawable(R.drawable.call_green));

                                    break;

                                // These three values are only recorded here. The Internet icon and
                                // the tethering logic below use them once the whole reply is
                                // parsed, so their order within the reply does not matter.
                                case "internet_status":
                                    internet_status = Integer.parseInt(keyValue[1]);
                                    break;

                                case "internet_source":
                                    internet_source = keyValue[1];
                                    break;

                                case "bluetooth_tethering":
                                    tethering_status = Integer.parseInt(keyValue[1]);
                                    break;

                                // Sources 0 and 1 hide the target button and drop any manual
                                // marker, and 3 shows the button. Source 2 leaves the button
                                // alone; the phone location callback then shows or hides it by fix
                                // accuracy.
                                case "location_source":
                                    location_source = Integer.parseInt(keyValue[1]);
                                    if (location_source == 0 || location_source == 1)
                                    {
                                        ((Button) findViewById(R.id.target)).setVisibility(View.GONE);
                                        if (marker != null)
                                        {
                                            marker.remove();
                                            marker = null;
                                        }
                                    }
                                    else
                                    {
                                        if (location_source == 3)
                                            ((Button)findViewById(R.id.target)).setVisibility(View.VISIBLE);
                                    }
                            }
                        }

                        // The icon shows the interface the probe reports for Internet (eth0,
                        // bnep0, rmnet0, or any other name), each in its on or off form according
                        // to internet_status.
                        switch (internet_source)
                        {
                            case "eth0":
                                ((Button)findViewById(R.id.wifi)).setBackground(getDrawable(internet_status != 0 ? R.drawable.ic_ethernet : R.drawable.ic_ethernet_off));
                            break;

                            case "bnep0":
                                ((Button)findViewById(R.id.wifi)).setBackground(getDrawable(internet_status != 0 ? R.drawable.ic_bluetooth_connected : R.drawable.ic_bluetooth_connected_off));
                            break;

                            case "rmnet0":
                                ((Button)findViewById(R.id.wifi)).setBackground(getDrawable(internet_status != 0 ? R.drawable.ic_mobile_data : R.drawable.ic_mobile_data_off));
                            break;

                            default:
                                ((Button)findViewById(R.id.wifi)).setBackground(getDrawable(internet_status != 0 ? R.drawable.wifi_active : R.drawable.wifi_passive));
                        }

                        // A report with tethering off cancels any running countdown.
                        if (tethering_status == 0)
                            tethering_warning_counter = -1;

                        // The countdown runs while the probe reports no Internet, is not already
                        // on the bnep0 link, and has tethering on. Each such reply also calls
                        // setBtTethering(true).
                        if (internet_status == 0 && !internet_source.equals("bnep0") && tethering_status != 0)
                        {
                            if (tethering_warning_counter == -1)
                            {
                                // Start the countdown before warning the user
                                tethering_warning_counter = 5;
                            }
                            else
                            {
                                // Trace with one report every 5 s: the first failing reply sets 5,
                                // the next four step it to 4, 3, 2 and 1, and the sixth shows the
                                // dialog and sets 0. At 0 nothing more happens until the counter
                                // is reset to -1.
                                if (tethering_warning_counter > 1)
                                    tethering_warning_counter--;
                                else if (tethering_warning_counter == 1)
                                {
                                    tethering_warning_counter = 0;
                                    new AlertDialog.Builder(MapsActivity.this)
                                            .setTitle("Bluetooth Tethering")
                                            .setMessage("To allow the probe to use your phone's Internet connection\n" +
                                                        "You should enable 'Bluetooth Tethering' manually in the phone settings.")
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setCancelable(true)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                // Do nothing, but close the dialog.
                                                public void onClick(DialogInterface dialog, int which) { }
                                            })
                                            .show();

                                }
                            }

                            // try to enable It
                            setBtTethering(true);
                        }

                        return;
                    }

                    // Log line made of "&"-separated key=value fields such as LA, LO, TI, ST, SR.
                    // A field without "=" ends the first loop and keeps the fields read so far; an
                    // error in the second block skips the rest of that block.
                    index = txt.indexOf("AT+ARIESLOGS=");
                    if (index != -1)
                    {
                        String log = txt.substring(index + "AT+ARIESLOGS=".length());
                        String[] logsArray = log.split("&");
                        Map<String,String> log_info = new HashMap();
                        try {
                            for (int i = 0; i < logsArray.length; i++) {
                                String[] keyValue = logsArray[i].split("=", 2);
                                log_info.put(keyValue[0], keyValue[1]);
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // A marker is placed only when both latitude (LA) and longitude (LO)
                            // are present; its icon is chosen from SR.
                            if (log_info.containsKey("LA") && log_info.containsKey("LO"))
                            {
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.anchor(0.5f, 0.5f);
                                markerOptions.position(new LatLng(Double.parseDouble(log_info.get("LA")),Double.parseDouble(log_info.get("LO"))));

                                // Negative SR values are graded: below -100 red, below -90 yellow,
                                // below -80 light blue, below -70 light green, otherwise dark
                                // green; e.g. -85 gives light blue. A missing, zero or positive SR
                                // uses the plain monitor icon.
                                if (log_info.containsKey("SR") && Double.parseDouble(log_info.get("SR")) < 0)
                                {
                                    if(Double.parseDouble(log_info.get("SR")) < -100.0)
                                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_monitor_red));
                                    else if(Double.parseDouble(log_info.get("SR")) < -90.0)
                                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_monitor_yellow));
                                    else if(Double.parseDouble(log_info.get("SR")) < -80.0)
                                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_monitor_lightblue));
                                    else if(Double.parseDouble(log_info.get("SR")) < -70.0)
                                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_monitor_lightgreen));
                                    else
                                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_monitor_darkgreen));
                                }
                                else
                                {
                                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_monitor));
                                }

                                event_markers.add(mMap.addMarker(markerOptions));
                            }

                            // The line is built in a fixed column order TI, ST, SI, SF, SR, SC,
                            // each followed by a tab. Absent fields are skipped, so later columns
                            // shift left rather than leaving gaps.
                            String current_log = "";

                            // Only the part after the first space of TI is kept, e.g. "A B" gives
                            // "B".
                            if (log_info.containsKey("TI"))
                                current_log += log_info.get("TI").split(" ")[1] + "\t";

                            // ST is looked up in eventsMap; a number without an entry reads
                            // "Unknown Event".
                            if (log_info.containsKey("ST")) {
                                if (eventsMap.containsKey(Integer.parseInt(log_info.get("ST"))))
                                    current_log += eventsMap.get(Integer.parseInt(log_info.get("ST"))) + "\t";
                                else
                                    current_log += "Unknown Event" + "\t";
                            }

                            if (log_info.containsKey("SI"))
                                current_log += log_info.get("SI") + "\t";

                            if (log_info.containsKey("SF"))
                                current_log += log_info.get("SF") + "\t";

                            if (log_info.containsKey("SR"))
                                current_log += log_info.get("SR") + "\t";

                            if (log_info.containsKey("SC"))
                                current_log += log_info.get("SC") + "\t";

                            // Only the ten newest lines are kept; the oldest drops off when an
                            // eleventh arrives.
                            events_log.add(current_log);
                            if (events_log.size() > 10)
                                events_log.remove(0);

                            // Adds the new line to the event table when the event-log popup is
                            // open. With another popup or none, the lookup fails and the catch
                            // ends this step after the line and the marker are already stored.
                            TableLayout stk = (TableLayout) popupView.findViewById(R.id.event_logs);

                            TableRow tbrow = new TableRow(getApplicationContext());
                            tbrow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                            String[] array = current_log.split("\t");
                            for (int i = 0; i < array.length; i++) {

                                TextView t1v = new TextView(getApplicationContext());
                                t1v.setText(array[i]);

                                t1v.setPadding(10, 0, 10, 0);

                                tbrow.addView(t1v);

                                // A line with exactly two cells, such as a time plus an event
                                // name, lets the second cell span five columns, so it stretches
                                // across the columns that fuller rows use.
                                if (array.length == 2 && i > 0)
                                {
                                    TableRow.LayoutParams params = (TableRow.LayoutParams)t1v.getLayoutParams();
                                    params.span = 5;
                                    t1v.setLayoutParams(params);
                                }

                                t1v.setTextColor(Color.BLACK);
                            }

                            // Inserting at index 1 keeps the table's first child in place and puts
                            // the newest line directly below it; the scroll to the top then brings
                            // it into view.
                            stk.addView(tbrow,1);

                            final ScrollView scrollview = ((ScrollView) popupView.findViewById(R.id.event_logs_scroll));
                            // post delays the scroll until after the new row has been laid out, so
                            // fullScroll measures the updated table.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.fullScroll(ScrollView.FOCUS_UP);
                                }
                            });
                        } catch (Exception e) {
                        }

                        return;
                    }

                    // Reply to a custom command sent by tetracommand, gsmcommand, reboot or
                    // poweroff; its URL-encoded text is decoded and shown in a dialog.
                    index = txt.indexOf("AT+ARIESDEBUG=");
                    if (index != -1)
                    {
                        String response = txt.substring(index + "AT+ARIESDEBUG=".length());
                        try {
                            // charsetForName returns UTF-8 when it is supported and the default
                            // charset otherwise, so decode always gets a supported name.
                            response = URLDecoder.decode(response, charsetForName("UTF-8").name());
                        } catch (UnsupportedEncodingException e) {
                        }
                        new AlertDialog.Builder(MapsActivity.this)
                                .setTitle("Custom Command Response")
                                .setMessage(response)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // Do nothing, but close the dialog.
                                    public void onClick(DialogInterface dialog, int which) { }
                                })
                                .show();
                    }
                }
            });

            // Connection state drives the Bluetooth icon and the settings button; on connect only
            // these change, and the status icons wait for the next state reply.
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    Toast.makeText(getApplicationContext(), "Connected to " + name, Toast.LENGTH_SHORT).show();
                    ((Button) findViewById(R.id.bluetooth)).setBackground(getDrawable(R.drawable.bluetooth_active));
                    ((Button) findViewById(R.id.settings)).setVisibility(View.VISIBLE);
                }

                // Resets each status icon to its neutral form, hides the probe-only buttons,
                // removes the manual marker and switches tethering off, which also clears the
                // warning countdown.
                public void onDeviceDisconnected() {
                    Toast.makeText(getApplicationContext(), "Connection lost", Toast.LENGTH_SHORT).show();
                    ((Button) findViewById(R.id.bluetooth)).setBackground(getDrawable(R.drawable.bluetooth_passive));
                    ((Button) findViewById(R.id.settings)).setVisibility(View.GONE);
                    ((Button) findViewById(R.id.target)).setVisibility(View.GONE);
                    if (marker != null)
                    {
                        marker.remove();
                        marker = null;
                    }
                    ((Button)findViewById(R.id.wifi)).setBackground(getDrawable(R.drawable.wifi_passive));
                    ((Button)findViewById(R.id.gps)).setBackground(getDrawable(R.drawable.gps));
                    ((Button)findViewById(R.id.radio)).setBackground(getDrawable(R.drawable.radio));
                    ((Button)findViewById(R.id.call)).setBackground(getDrawable(R.drawable.call));

                    setBtTethering(false);
                }

                // Same clean-up as a lost connection for the buttons and the marker, but the
                // status icons and tethering are left untouched.
                public void onDeviceConnectionFailed() {
                    Log.i("Check", "Unable to connect");
                    Toast.makeText(getApplicationContext(), "Unable to connect", Toast.LENGTH_SHORT).show();
                    ((Button) findViewById(R.id.bluetooth)).setBackground(getDrawable(R.drawable.bluetooth_passive));
                    ((Button) findViewById(R.id.settings)).setVisibility(View.GONE);
                    ((Button) findViewById(R.id.target)).setVisibility(View.GONE);
                    if (marker != null)
                    {
                        marker.remove();
                        marker = null;
                    }
                }
            });

            // Poll the probe state every 5 seconds, starting after 10 seconds
            stateTimer = new Timer();
            // The TimerTask runs on the Timer's own thread. It asks for the state every 5 s after
            // a 10 s delay while connected, and the data listener above handles the reply.
            stateTimer.scheduleAtFixedRate(new TimerTask() {

                                      @Override
                                      public void run() {

                                          if (bt.getServiceState() == BluetoothState.STATE_CONNECTED)
                                          {
                                              Log.i("Check", "AT+ARIESSTATE?");
                                              bt.send("AT+ARIESSTATE?", true);
                                          }
                                      }
                                      },
                    10000,
                    5000);

            // Auto-connects to the first paired device whose name starts with "Aries_", reading
            // the name and address arrays by the same index. If none matches, nothing connects
            // until the user picks a device through bt_connect.
            String[] mPairedDeviceList = bt.getPairedDeviceName();
            String[] mPairedDeviceListMAC = bt.getPairedDeviceAddress();
            for (int i = 0; i < bt.getPairedDeviceName().length; i++)
            {
                if (mPairedDeviceList[i].startsWith("Aries_"))
                {
                    bt.connect(mPairedDeviceListMAC[i]);
                    break;
                }
            }
        }
    }

    /**
     * Returns the named charset when the name is legal and supported, otherwise the platform
     * default; a null name also yields the default. E.g. "UTF-8" returns UTF-8, while "no such"
     * makes isSupported throw IllegalCharsetNameException and falls back to the default.
     */
    protected static Charset charsetForName(String charsetName) {
        if (charsetName == null)
            charsetName = Charset.defaultCharset().name();
        try {
            if (Charset.isSupported(charsetName))
                return Charset.forName(charsetName);
        } catch (IllegalCharsetNameException e) {
        }
        return Charset.defaultCharset();
    }
    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void enableMyLocation() {
        // Without the permission, PermissionUtils asks for it and onRequestPermissionsResult calls
        // back here once it is granted. With the permission and a ready map, it turns on the
        // location layer and starts feeding phone fixes to the probe.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing. Show rationale and request permission
            PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (mMap != null) {
            // Access to the location has been granted to the app.
            mMap.setMyLocationEnabled(true);
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Turns the latest phone fix into an NMEA RMC sentence and sends it to the
                    // probe.
                    if (locationResult == null) {
                        return;
                    }
                    // Under sources 0 and 3 phone fixes are dropped, so only sources 1 and 2
                    // continue; since location_source starts at 0, nothing is sent before the
                    // probe reports a source.
                    if (location_source == 0 || location_source == 3) {
                        return;
                    }
                    List<Location> locationList = locationResult.getLocations();
                    if (locationList.size() > 0) {
                        // A batch may hold several fixes; only the newest, the last in the list,
                        // is sent.
                        Location location = locationList.get(locationList.size() - 1);
                        Date date = new Date();

                        // RMC uses UTC time as hhmmss and the date as ddmmyy, so both formatters
                        // are pinned to UTC; the sentence carries the current clock, not the fix
                        // time.
                        SimpleDateFormat sdfDate = new SimpleDateFormat("ddMMyy");
                        sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");
                        sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));

                        // Field order follows RMC: time, status, latitude, N/S, longitude, E/W,
                        // speed, course, date, magnetic variation and its direction, then the mode
                        // letter.
                        String message = "$GPRMC";
                        message += ",";
                        message += sdfTime.format(date);
                        message += ",";
                        // An accuracy radius over 100 m marks the fix void (V) and, under source
                        // 2, shows the target button so a point can be set by hand. A better fix
                        // marks it active (A) and, under source 2, hides the button and drops any
                        // manual marker.
                        if (location.getAccuracy() > 100) {
                            message += "V";
                            if (location_source == 2)
                                ((Button) findViewById(R.id.target)).setVisibility(View.VISIBLE);
                        } else {
                            message += "A";
                            if (location_source == 2) {
                                ((Button) findViewById(R.id.target)).setVisibility(View.GONE);
                                if (marker != null) {
                                    marker.remove();
                                    marker = null;
                                }
                            }
                        }
                        message += ",";
                        double latitude = location.getLatitude();
                        int sign = 1;
                        if (latitude < 0)
                            sign = -1;
                        latitude = Math.abs(latitude);
                        // Degrees and decimal minutes: for latitude -12.5 the sign gives S, the
                        // whole degrees give "12", and 0.5 × 60 = 30 gives "30.0000000", so the
                        // field reads "1230.0000000". The minutes use width 10 with 7 decimals, so
                        // single-digit minutes keep a leading zero.
                        message += String.format(Locale.ROOT, "%02d%010.7f", (int) latitude, (latitude - (int) latitude) * 60);
                        message += ",";
                        if (sign >= 0)
                            message += "N";
                        else
                            message += "S";
                        message += ",";
                        double longitude = location.getLongitude();
                        sign = 1;
                        if (longitude < 0)
                            sign = -1;
                        longitude = Math.abs(longitude);
                        // Longitude takes three degree digits: 7.25 gives "007" plus 0.25 × 60 as
                        // "15.0000000", i.e. "00715.0000000" with E. Locale.ROOT keeps the decimal
                        // separator a dot whatever the device locale.
                        message += String.format(Locale.ROOT, "%03d%010.7f", (int) longitude, (longitude - (int) longitude) * 60);
                        message += ",";
                        if (sign >= 0)
                            message += "E";
                        else
                            message += "W";
                        message += ",";
                        // Speed and bearing are written as the floats Location returns, with "0.0"
                        // when the fix lacks them.
                        if (location.hasSpeed())
                            message += location.getSpeed();
                        else
                            message += "0.0";
                        message += ",";
                        if (location.hasBearing())
                            message += location.getBearing();
                        else
                            message += "0.0";
                        message += ",";
                        // After the date, the magnetic variation and its direction are left empty
                        // before the final mode field A.
                        message += sdfDate.format(date);
                        message += ",";
                        message += ",";
                        message += ",";
                        message += "A";

                        // NMEA checksum: XOR of each character after the leading "$"; it is
                        // computed before "*" is appended, so the asterisk is not included.
                        int checksum = 0;
                        for (int i = 1; i < message.length(); i++)
                            checksum ^= message.charAt(i);

                        message += "*";
                        // Written as two uppercase hex digits, e.g. a checksum of 5 becomes "05"
                        // and 74 becomes "4A".
                        message += String.format(Locale.ROOT, "%02X", checksum & 0x000000FF);

                        Log.i("Check", message);
                        bt.send(message, true);
                    }
                }
            };

            // Asks for high-accuracy fixes about every 5 s, accepting them as often as every 1 s.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(1000);

            // Looper.myLooper() is the calling thread's looper; onMapReady and
            // onRequestPermissionsResult run on the main thread, so the callback, which changes
            // views, runs there too.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for other request codes are ignored. On a grant enableMyLocation runs again; on
        // a denial the error dialog is deferred to onResumeFragments.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        } else {
            // Display the missing permission error dialog when the fragments resume.
            mPermissionDenied = true;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The flag is cleared after showing, so each denial shows the dialog once.
        if (mPermissionDenied) {
            // Permission was not granted, display error dialog.
            showMissingPermissionError();
            mPermissionDenied = false;
        }
    }

    /**
     * Displays a dialog with error message explaining that the location permission is missing.
     */
    private void showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog
                .newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Shared click handler: the layers button opens the layer popup, and the map-type radio
     * buttons and the indoor checkbox inside that popup come back here, told apart by their view
     * ids.
     */
    public void changeMapType(View view) {
        switch(view.getId())
        {
            case R.id.layers:
            {

                // The popup is rebuilt on each open, so the list reflects the overlay files
                // currently on disk.
                if (popupWindow != null)
                    popupWindow.dismiss();

                LayoutInflater inflater = (LayoutInflater) getSystemService(MapsActivity.LAYOUT_INFLATER_SERVICE);
                popupView = inflater.inflate(R.layout.layers, null);

                popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                popupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0, 0);

                // Checks the radio button matching the current map type, so the popup opens
                // showing the active choice.
                switch (mMap.getMapType()) {
                    case GoogleMap.MAP_TYPE_NONE:
                        ((RadioButton) popupView.findViewById(R.id.googleLayerNone)).setChecked(true);
                        break;
                    case GoogleMap.MAP_TYPE_NORMAL:
                        ((RadioButton) popupView.findViewById(R.id.googleLayerNormal)).setChecked(true);
                        break;
                    case GoogleMap.MAP_TYPE_TERRAIN:
                        ((RadioButton) popupView.findViewById(R.id.googleLayerTerrain)).setChecked(true);
                        break;
                    case GoogleMap.MAP_TYPE_SATELLITE:
                        ((RadioButton) popupView.findViewById(R.id.googleLayerSattelite)).setChecked(true);
                        break;
                    case GoogleMap.MAP_TYPE_HYBRID:
                        ((RadioButton) popupView.findViewById(R.id.googleLayerHybrid)).setChecked(true);
                        break;
                }
                ((CheckBox) popupView.findViewById(R.id.googleIndoor)).setChecked(mMap.isIndoorEnabled());

                // Same folder layout as in onMapReady; here each server's overlays.xml becomes one
                // section of the popup list.
                String server_list_location = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "overlays";
                File dir = new File(server_list_location);

                if (!dir.exists())
                {
                    dir.mkdirs();
                }

                LinearLayout overlays_list = ((LinearLayout) popupView.findViewById(R.id.groundOverlays));

                File[] files = dir.listFiles();

                for (File subdir : files) {
                    if (subdir.isDirectory()) {
                        File server_list = new File(subdir, "overlays.xml");
                        if (server_list.exists()) {
                            String json = "";
                            try {
                                FileInputStream stream = new FileInputStream(server_list);
                                BufferedReader r = new BufferedReader(new InputStreamReader(stream));
                                StringBuilder total = new StringBuilder();
                                String line;

                                while ((line = r.readLine()) != null) {
                                    total.append(line).append('\n');
                                }
                                r.close();
                                json = total.toString();
                                stream.close();
                            } catch (Exception e) {
                                // Error occurred opening raw file for reading.
                            }
                            try {
                                JSONObject reader = new JSONObject(json);
                                JSONArray overlays = reader.getJSONArray("overlays");

                                // One section per server; within it, one block per overlay with a
                                // bold name and a row for each layer available locally.
                                LinearLayout subdir_layout = new LinearLayout(this);
                                subdir_layout.setOrientation(LinearLayout.VERTICAL);
                                subdir_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                                for (int i = 0; i < overlays.length(); i++) {
                                    JSONObject overlay = overlays.getJSONObject(i);

                                    JSONArray layers = overlay.getJSONArray("layers");
                                    if (layers.length() == 0)
                                        continue;

                                    LinearLayout layout = new LinearLayout(this);
                                    layout.setOrientation(LinearLayout.VERTICAL);
                                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                                    TextView overlay_name = new TextView(this);
                                    overlay_name.setText(overlay.getString("name"));
                                    overlay_name.setId(overlay.getInt("id"));
                                    overlay_name.setTypeface(overlay_name.getTypeface(), Typeface.BOLD);
                                    overlay_name.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                                    layout.addView(overlay_name);
                                    // Counts the layers with both files on disk; an overlay with
                                    // none gets no block in the section.
                                    int added_layers = 0;

                                    for (int j = 0; j < layers.length(); j++) {
                                        JSONObject layer = layers.getJSONObject(j);

                                        // Layers missing their image or metadata file are not
                                        // offered, for example after the image was deleted with
                                        // the button below.
                                        File local_png = new File(subdir, layer.getInt("id") + ".png");
                                        if (!local_png.exists())
                                            continue;

                                        File local_xml = new File(subdir, layer.getInt("id") + ".xml");
                                        if (!local_xml.exists())
                                            continue;

                                        added_layers++;

                                        LinearLayout horizontalLayout = new LinearLayout(this);
                                        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                                        horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                                        CheckBox checkVeiw = new CheckBox(this);
                                        checkVeiw.setText(layer.getString("name"));
                                        checkVeiw.setId(layer.getInt("id"));
                                        // The checkbox id is the layer id and its tag the server
                                        // folder name; the click handler passes both to
                                        // showGroundOverlay or removeGroundOverlay.
                                        checkVeiw.setTag(subdir.getName());
                                        checkVeiw.setPadding(15, 5, 30, 5);
                                        checkVeiw.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                        checkVeiw.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                // Is the view now checked?
                                                boolean checked = ((CheckBox) v).isChecked();
                                                // Ticking calls showGroundOverlay with show false,
                                                // which adds the layer whatever its stored shown
                                                // flag; unticking removes it and stores shown false.
                                                if (checked)
                                                    showGroundOverlay((String) v.getTag(), v.getId(), false);
                                                else
                                                    removeGroundOverlay((String) v.getTag(), v.getId());
                                            }
                                        });

                                        // Passing true only restores a layer already marked shown
                                        // and returns true when the layer is or becomes visible,
                                        // which ticks the box.
                                        if (showGroundOverlay(subdir.getName(), layer.getInt("id"), true))
                                            checkVeiw.setChecked(true);
                                        horizontalLayout.addView(checkVeiw);

                                        LinearLayout deleteLayout = new LinearLayout(this);
                                        deleteLayout.setOrientation(LinearLayout.HORIZONTAL);
                                        deleteLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                        deleteLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                                        ImageButton deleteButton = new ImageButton(this);
                                        deleteButton.setBackgroundResource(R.drawable.ic_delete);
                                        deleteButton.setLayoutParams(new LinearLayout.LayoutParams(48, 48));
                                        deleteButton.setId(layer.getInt("id"));
                                        deleteButton.setTag(subdir.getName());
                                        // Deletes only the image; the metadata file stays, so the
                                        // layer drops out of this list and the overlay list offers
                                        // it for download again. The overlay is then removed from
                                        // the map, its shown flag cleared, and the popup closed.
                                        deleteButton.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                File local_png = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "overlays" + File.separator + v.getTag() + File.separator + v.getId() + ".png");
                                                if (local_png.exists())
                                                    local_png.delete();
                                                v.setVisibility(View.INVISIBLE);

                                                removeGroundOverlay((String) v.getTag(), v.getId());
                                                popupWindow.dismiss();
                                            }
                                        });

                                        deleteLayout.addView(deleteButton);
                                        horizontalLayout.addView(deleteLayout);

                                        layout.addView(horizontalLayout);
                                    }
                                    if (added_layers > 0)
                                        subdir_layout.addView(layout);
                                }
                                overlays_list.addView(subdir_layout);
                            } catch (JSONException e) {
                                Toast.makeText(this, "Gould not parse overlay list", Toast.LENGTH_SHORT).show();
                                Log.e("JSON Parser", "Error parsing data " + e.toString());
                            }
                        }
                    }
                }

                break;
            }
            case R.id.googleLayerNone:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                break;
            case R.id.googleLayerNormal:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.googleLayerTerrain:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case R.id.googleLayerSattelite:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case R.id.googleLayerHybrid:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case R.id.googleIndoor:
                mMap.setIndoorEnabled(((CheckBox)view).isChecked());
                break;
        }
    }

    /**
     * Opens a 500-pixel-high popup at the bottom and fills its table from events_log; lines that
     * arrive while it stays open are added by the data listener.
     */
    public void showEventLogs(View view) {
        if (popupWindow != null)
            popupWindow.dismiss();

        LayoutInflater inflater = (LayoutInflater) getSystemService(MapsActivity.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.event_logs, null);

        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, 500, true);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        TableLayout stk = (TableLayout) popupView.findViewById(R.id.event_logs);

        // Each stored line is inserted at index 1, so iterating oldest first leaves the newest
        // line at the top, matching the live insertions.
        for (String current_log: events_log) {
                /* Create a new row to be added. */
            TableRow tbrow = new TableRow(this);
            tbrow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            String[] array = current_log.split("\t");
            for (int i = 0; i < array.length; i++) {

                TextView t1v = new TextView(getApplicationContext());
                t1v.setText(array[i]);

                t1v.setPadding(10, 0, 10, 0);

                tbrow.addView(t1v);

                if (array.length == 2 && i > 0)
                {
                    TableRow.LayoutParams params = (TableRow.LayoutParams)t1v.getLayoutParams();
                    params.span = 5;
                    t1v.setLayoutParams(params);
                }

                t1v.setTextColor(Color.BLACK);
            }

            stk.addView(tbrow,1);
        }
    }

    /**
     * Draws one overlay layer from its .png and .xml files. With show true it only restores a
     * layer whose stored "shown" flag is true; with show false it adds the layer regardless. The
     * result is true when the layer is on the map afterwards, either already tracked or just
     * added, and false when it stays hidden or the metadata cannot be read or parsed.
     */
    public boolean showGroundOverlay(String server, int layer_id, boolean show)
    {
        File server_list = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "overlays" + File.separator + server + File.separator + layer_id + ".xml");


        String json = "";
        try {
            FileInputStream stream = new FileInputStream(server_list);
            BufferedReader r = new BufferedReader(new InputStreamReader(stream));
            StringBuilder total = new StringBuilder();
            String line;

            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            r.close();
            json = total.toString();
            stream.close();
        } catch (Exception e) {
            // Error occurred opening raw file for reading.
        }
        try {
            JSONObject reader = new JSONObject(json);

            JSONObject layer = reader.getJSONObject("layer");

            // Creates the per-server map on first use, so the lookup and insert below need no null
            // check.
            Map<String,GroundOverlay> list = groundOverlays.get(server);
            if (list == null)
            {
                list = new HashMap();
                groundOverlays.put(server,list);
            }

            GroundOverlay current_layer = list.get(""+layer_id);
            boolean overlay_added = false;

            if (current_layer == null)
            {
                // Reading !show || shown: a user tick (show false) always adds, while a restore
                // (show true) adds only a layer shown before. An already drawn layer is left as it
                // is and still counts as shown.
                if (!show || reader.getBoolean("shown"))
                {
                    JSONArray bbox = layer.getJSONArray("bbox");

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    String loc = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "overlays" + File.separator + server + File.separator + layer_id + ".png";
                    // bbox is read as [west, south, east, north]: the southwest corner is
                    // (bbox[1], bbox[0]) and the northeast (bbox[3], bbox[2]). E.g. [10.0, 50.0,
                    // 11.0, 51.0] covers latitudes 50 to 51 and longitudes 10 to 11.
                    GroundOverlay myGroundOverlay = mMap.addGroundOverlay(new GroundOverlayOptions()
                            .image(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeFile(loc, options)))
                            .positionFromBounds(new LatLngBounds(new LatLng(bbox.getDouble(1), bbox.getDouble(0)), new LatLng(bbox.getDouble(3), bbox.getDouble(2)))));


                    list.put(""+layer_id,myGroundOverlay);

                    overlay_added = true;

                    reader.put("shown",true);
                    overlay_added = true;
                }
            }
            else
            {
                overlay_added = true;
            }

            // The metadata is written back on each call, with shown set to true when the layer was
            // just added, so the next start restores it.
            try {

                FileOutputStream stream = new FileOutputStream(server_list,false);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
                outputStreamWriter.write(reader.toString());
                outputStreamWriter.close();
                stream.flush();
                stream.close();
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }

            return overlay_added;
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }

        return false;
    }

    /**
     * Removes a layer from the map if it is drawn and stores shown false in its metadata, so it is
     * not restored on the next start. Returns true once the metadata parsed, even if the write
     * then failed, and false when it could not be read or parsed; the map removal happens first in
     * every case.
     */
    public boolean removeGroundOverlay(String server, int layer_id)
    {
        File server_list = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "overlays" + File.separator + server + File.separator + layer_id+ ".xml");

        Map<String,GroundOverlay> list = groundOverlays.get(server);
        if(list == null)
        {
            list = new HashMap();
            groundOverlays.put(server,list);
        }

        GroundOverlay to_remove = list.get(""+layer_id);
        if (to_remove != null)
        {
            to_remove.remove();
            list.remove(""+layer_id);
        }

        String json = "";
        try {
            FileInputStream stream = new FileInputStream(server_list);
            BufferedReader r = new BufferedReader(new InputStreamReader(stream));
            StringBuilder total = new StringBuilder();
            String line;

            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            r.close();
            json = total.toString();
            stream.close();
        } catch (Exception e) {
            // Error occurred opening raw file for reading.
        }
        try {
            JSONObject reader = new JSONObject(json);

            reader.put("shown",false);

            try {

                FileOutputStream stream = new FileOutputStream(server_list,false);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
                outputStreamWriter.write(reader.toString());
                outputStreamWriter.close();
                stream.flush();
                stream.close();
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }

            return true;

        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        return false;
    }

    /**
     * Switches from the layer popup to the sign-in popup and prefills the username and server URL
     * from app_settings and the password from the activity's private preferences. A key missing
     * from app_settings throws JSONException, which is only logged and leaves that field empty.
     */
    public void addOverlay(View view) {

        // Called from inside the layer popup, so popupWindow is expected to be set at this point.
        popupWindow.dismiss();

        LayoutInflater inflater = (LayoutInflater) getSystemService(MapsActivity.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.dialog_signin, null);

        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0, 0);

        try {
            ((EditText)popupView.findViewById(R.id.username)).setText(app_settings.getString("username"));
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }

        ((EditText)popupView.findViewById(R.id.password)).setText(getPreferences(MODE_PRIVATE).getString("password", ""));

        try {
            ((EditText)popupView.findViewById(R.id.url)).setText(app_settings.getString("server_url"));
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
    }

    /**
     * Showing Dialog
     * */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Reached through the deprecated showDialog; builds a horizontal 0–100 progress bar that a
        // touch outside does not cancel.
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Downloading file. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * Download button handler whose view id is the layer id. It first fetches the layer's info
     * JSON in the background; on success it stores that as <id>.xml and starts DownloadFileFromURL
     * for the <id>.png image.
     */
    public void downloadOverlay(View view) {

        // the info is asked for off the main thread, and saved on it
        new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
        String result = "";

        try{
            // server_url comes from the last sign-in, so getOverlays must have run before any
            // download button exists.
            URL url = new URL(server_url + "/overlay-download/id/"+view.getId()+"/type/info");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // For HTTPS the verifier defers to the default verifier, so host checks give the same
            // answer as on an unmodified connection.
            if ("https".equals(url.getProtocol())) {
                ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);

                    }
                });
            }
            conn.setRequestProperty("User-Agent", "WP7502/111111111111111");
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            // Credentials go in a form-encoded POST body built with Uri.Builder, e.g.
            // "username=a&password=b%20c".
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // POST username and password
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("password", password);
            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, charsetForName("UTF-8")));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            // A non-200 answer or an exception leaves result empty, which onPostExecute reports as
            // a failure. Lines are joined without newlines, which JSON parsing tolerates.
            int response_code = conn.getResponseCode();

            // Check if successful connection made
            if (response_code == HttpURLConnection.HTTP_OK) {
                // Read data sent from server
                InputStream input = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                String line;
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
            }
            conn.disconnect();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
        }

        @Override
        protected void onPostExecute(String result) {

        if (result.isEmpty())
        {
            Toast.makeText(MapsActivity.this, "Could not get overlay info", Toast.LENGTH_SHORT).show();
        }
        else
        {
            try {
                JSONObject reader = new JSONObject(result);

                JSONObject layer = reader.getJSONObject("layer");

                // Files go under the server's host folder from getDomainName, the same name
                // showGroundOverlay uses as the server key.
                File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "overlays" + File.separator + getDomainName(server_url));

                if (!dir.exists())
                    dir.mkdirs();

                // The metadata file is named from the id inside the response, while the image
                // below is named from the button's id.
                File server_list = new File(dir, layer.getInt("id")+".xml");
                try {

                    FileOutputStream stream = new FileOutputStream(server_list,false);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
                    outputStreamWriter.write(result);
                    outputStreamWriter.close();
                    stream.flush();
                    stream.close();
                } catch (IOException e) {
                    Log.e("Exception", "File write failed: " + e.toString());
                }


                // The second argument is the file name stem that the image is saved under.
                new DownloadFileFromURL().execute(server_url + "/overlay-download/id/"+view.getId(), ""+view.getId());

            }
            catch (JSONException e)
            {
                Toast.makeText(MapsActivity.this, "Gould not parse overlay list", Toast.LENGTH_SHORT).show();
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
        }
        }.execute();

        // The button is hidden at once, before either request finishes, so it cannot be pressed
        // twice in this popup.
        view.setVisibility(View.INVISIBLE);
    }

    public static String getDomainName(String url) {
        try {
            URI uri = new URI(url);
            String domain = uri.getHost();
            return domain.startsWith("www.") ? domain.substring(4) : domain;
        } catch (URISyntaxException e) {
            return "unknown";
        }
    }

    /**
     * Sign-in submit: stores the entered server, username and password, then fetches the server's
     * overlay list in the background and shows it in a popup with download buttons.
     */
    public void getOverlays(View view)
    {
        server_url = ((EditText)popupView.findViewById(R.id.url)).getText().toString();
        username = ((EditText)popupView.findViewById(R.id.username)).getText().toString();
        password = ((EditText)popupView.findViewById(R.id.password)).getText().toString();

        try {
            app_settings.put("username", username);
        } catch (JSONException e) {
        }
        // the password stays in the app's private storage, out of the settings file
        app_settings.remove("password");
        // The password goes to the activity's private preferences; removing it from app_settings
        // just before keeps it out of settings.xml.
        getPreferences(MODE_PRIVATE).edit().putString("password", password).apply();
        try {
            app_settings.put("server_url", server_url);
        } catch (JSONException e) {
        }

        // Written before the request, so the inputs are kept even when the request fails.
        saveSettings(app_settings);


        if (popupWindow != null)
            popupWindow.dismiss();
        // the list is asked for off the main thread, and shown on it
        new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
        String result = "";

        try{
            URL url = new URL(server_url + "/overlay-list");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if ("https".equals(url.getProtocol())) {
                ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);

                    }
                });
            }
            conn.setRequestProperty("User-Agent", "WP7502/111111111111111");
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // POST username and password
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("password", password);
            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, charsetForName("UTF-8")));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            int response_code = conn.getResponseCode();

            // Check if successful connection made
            if (response_code == HttpURLConnection.HTTP_OK) {
                // Read data sent from server
                InputStream input = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                String line;
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
            }
            conn.disconnect();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
        }

        @Override
        protected void onPostExecute(String result) {

        // Empty means no 200 answer was read; malformed JSON is reported separately as a parse
        // failure.
        if (result.isEmpty())
        {
            Toast.makeText(MapsActivity.this, "Could not get overlay list", Toast.LENGTH_SHORT).show();
        }
        else
        {
            try{
                JSONObject reader = new JSONObject(result);

                JSONArray overlays = reader.getJSONArray("overlays");

                LayoutInflater inflater = (LayoutInflater) getSystemService(MapsActivity.LAYOUT_INFLATER_SERVICE);
                popupView = inflater.inflate(R.layout.overlays_download, null);

                popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                popupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0, 0);

                LinearLayout overlays_list = ((LinearLayout) popupView.findViewById(R.id.overlay_list));

                // Creates the host folder up front, so the list file below and later downloads
                // have a folder to write into.
                File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "overlays" + File.separator + getDomainName(server_url));

                if (!dir.exists())
                    dir.mkdirs();

                for (int i = 0; i < overlays.length(); i++) {
                    JSONObject overlay = overlays.getJSONObject(i);

                    JSONArray layers = overlay.getJSONArray("layers");
                    if (layers.length() == 0)
                        continue;

                    TextView overlay_name = new TextView(MapsActivity.this);
                    overlay_name.setText(overlay.getString("name"));
                    overlay_name.setId(overlay.getInt("id"));
                    overlay_name.setTypeface(overlay_name.getTypeface(), Typeface.BOLD);
                    overlay_name.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    overlays_list.addView(overlay_name);

                    for (int j = 0; j < layers.length(); j++) {
                        JSONObject layer = layers.getJSONObject(j);

                        LinearLayout horizontalLayout = new LinearLayout(MapsActivity.this);
                        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                        horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        TextView layer_name = new TextView(MapsActivity.this);
                        layer_name.setText(layer.getString("name"));
                        layer_name.setId(layer.getInt("id"));
                        layer_name.setPadding(15, 5, 30, 5);
                        layer_name.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        horizontalLayout.addView(layer_name);

                        LinearLayout subLayout = new LinearLayout(MapsActivity.this);
                        subLayout.setOrientation(LinearLayout.HORIZONTAL);
                        subLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        subLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                        File local_png = new File(dir, layer.getInt("id") + ".png");
                        File local_xml = new File(dir, layer.getInt("id") + ".xml");

                        // A download button appears only when the image or the metadata is missing
                        // locally; fully stored layers are listed without one.
                        if (!local_png.exists() || !local_xml.exists())
                        {
                            ImageButton imageButton = new ImageButton(MapsActivity.this);
                            imageButton.setBackgroundResource(R.drawable.ic_download);
                            imageButton.setLayoutParams(new LinearLayout.LayoutParams(48, 48));
                            imageButton.setId(layer.getInt("id"));

                            imageButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    downloadOverlay(v);
                                }
                            });

                            subLayout.addView(imageButton);
                        }
                        horizontalLayout.addView(subLayout);

                        overlays_list.addView(horizontalLayout);
                    }
                }

                // Saved as overlays.xml, so the layer popup and onMapReady can list this server's
                // overlays without a new request.
                File server_list = new File(dir, "overlays.xml");
                try {

                    FileOutputStream stream = new FileOutputStream(server_list,false);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
                    outputStreamWriter.write(result);
                    outputStreamWriter.close();
                    stream.flush();
                    stream.close();
                } catch (IOException e) {
                    Log.e("Exception", "File write failed: " + e.toString());
                }


            }
            catch (JSONException e)
            {
                Toast.makeText(MapsActivity.this, "Gould not parse overlay list", Toast.LENGTH_SHORT).show();
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
        }
        }.execute();
    }

    /**
     * Reads settings.xml from the app's external data folder. A missing or unreadable file leaves
     * the text empty, the parse fails, and the empty object created first is returned, so callers
     * always get a non-null object.
     */
    public JSONObject getSettings()
    {
        JSONObject reader = new JSONObject();

        File server_list = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "settings.xml");

        String json = "";
        try {
            FileInputStream stream = new FileInputStream(server_list);
            BufferedReader r = new BufferedReader(new InputStreamReader(stream));
            StringBuilder total = new StringBuilder();
            String line;

            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            r.close();
            json = total.toString();
            stream.close();
        } catch (Exception e) {}

        try {
            reader = new JSONObject(json);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        return reader;
    }

    /**
     * Overwrites settings.xml with the object's JSON text; write errors are logged only.
     */
    public void saveSettings(JSONObject settings)
    {
        File server_list = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "settings.xml");

        try {

            FileOutputStream stream = new FileOutputStream(server_list,false);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
            outputStreamWriter.write(settings.toString());
            outputStreamWriter.close();
            stream.flush();
            stream.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }

    /**
     * Downloads a layer image behind a progress dialog. Its two arguments are the URL and the file
     * name stem, and the image is saved as <stem>.png in the current server's host folder.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         * */
        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work; showDialog creates the dialog
            // through onCreateDialog.
            showDialog(progress_bar_type);
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // A plain GET, unlike the POST info and list requests; no credentials are sent
                // with it.
                URL url = new URL(f_url[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                if ("https".equals(url.getProtocol())) {
                    ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                        public boolean verify(String hostname, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);

                        }
                    });
                }
                conn.setRequestProperty("User-Agent", "WP7502/111111111111111");
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setDoOutput(false);

                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {
                    // Try to read file
                    int lenghtOfFile = conn.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(conn.getInputStream(), 8192);

                    // server_url is read here in the background, so the folder is the host of the
                    // last sign-in.
                    File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "overlays" + File.separator + getDomainName(server_url));

                    if (!dir.exists())
                        dir.mkdirs();

                    // Output stream
                    File png_file = new File(dir, f_url[1]+".png");
                    OutputStream output = new FileOutputStream(png_file, false);

                    byte data[] = new byte[1024];

                    long total = 0;

                    // Progress is the bytes read so far as a percentage of Content-Length, e.g.
                    // 51200 of 204800 bytes gives 25; each chunk holds at most 1024 bytes.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();
                }

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }

            // Errors are only logged; onPostExecute closes the dialog whatever the outcome.
            return null;
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the file was downloaded
            dismissDialog(progress_bar_type);
        }

    }

    /**
     * Stops the state poll and the phone updates first, so neither sends to the probe after the
     * connection is torn down, then switches tethering off.
     */
    @Override
    public void onDestroy() {
        if (stateTimer != null)
            stateTimer.cancel();
        if (fusedLocationClient != null)
            fusedLocationClient.removeLocationUpdates(locationCallback);
        bt.disconnect();
        bt.stopService();
        setBtTethering(false);
        super.onDestroy();
    }

    /**
     * When Bluetooth is off, bt.enable() is called; the service is set up here only when Bluetooth
     * is already on.
     */
    public void onStart() {
        super.onStart();
        if(!bt.isBluetoothEnabled()) {
            bt.enable();
        } else {
            if(!bt.isServiceAvailable()) {
                bt.setupService();
                bt.startService(false);
            }
        }
    }

    /**
     * Back asks for confirmation and finishes the activity on yes, which leads to onDestroy's
     * clean-up.
     */
    public void onBackPressed()
    {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Closing Application")
                .setMessage("Are you sure you want to close the Application?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                }).setNegativeButton(android.R.string.no, null).show();
    }
    /**
     * Handles the device picker launched by bt_connect, connecting to the chosen device unless
     * already connected, and the Bluetooth enable request, starting the service once Bluetooth is
     * on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == BluetoothState.REQUEST_CONNECT_DEVICE) {
            if(resultCode == Activity.RESULT_OK && bt.getServiceState() != BluetoothState.STATE_CONNECTED)
                bt.connect(data);

        } else if(requestCode == BluetoothState.REQUEST_ENABLE_BT) {
            if(resultCode == Activity.RESULT_OK) {
                bt.setupService();
                bt.startService(false);
            } else {
                Toast.makeText(MapsActivity.this, "Bluetooth was not enabled.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the map centre to the probe as a manual RMC fix and marks it with a marker; it does
     * nothing while disconnected.
     */
    public void set_point(View view)
    {
        if (bt.getServiceState() == BluetoothState.STATE_CONNECTED)
        {
            // The camera target is the point shown at the centre of the map view.
            LatLng target = mMap.getCameraPosition().target;

            if (marker == null)
            {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(target);
                marker = mMap.addMarker(markerOptions);
            }
            else
            {
                marker.setPosition(target);
            }

            Date date = new Date();

            SimpleDateFormat sdfDate = new SimpleDateFormat("ddMMyy");
            sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");
            sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));

            String message = "$GPRMC";
            message += ",";
            message += sdfTime.format(date);
            message += ",";
            // The status here is always A, whatever the point.
            message += "A";
            message += ",";

            double latitude = target.latitude;
            int sign = 1;
            if (latitude < 0)
                sign = -1;
            latitude = Math.abs(latitude);

            message += String.format(Locale.ROOT, "%02d%010.7f", (int) latitude, (latitude - (int) latitude) * 60);
            message += ",";
            if(sign >= 0)
                message += "N";
            else
                message += "S";
            message += ",";
            double longitude = target.longitude;
            sign = 1;
            if(longitude < 0)
                sign = -1;
            longitude = Math.abs(longitude);

            message += String.format(Locale.ROOT, "%03d%010.7f", (int)longitude, (longitude - (int)longitude)*60);
            message += ",";
            if (sign >= 0)
                message += "E";
            else
                message += "W";
            message += ",";
            // No speed and bearing for a manually set point
            message += "0.0";
            message += ",";
            message += "0.0";
            message += ",";
            message += sdfDate.format(date);
            message += ",";
            message += ",";
            message += ",";
            message += "A";

            // Same checksum and coordinate formatting as the phone-fix sentence in
            // enableMyLocation.
            int checksum = 0;
            for (int i = 1; i < message.length(); i++)
                checksum ^= message.charAt(i);

            message += "*";
            message += String.format(Locale.ROOT, "%02X", checksum & 0x000000FF);

            Log.i("Check", message);
            bt.send(message, true);
        }
    }

    /**
     * Toggle: when connected it asks to disconnect, otherwise it opens the library's DeviceList,
     * whose result arrives in onActivityResult.
     */
    public void bt_connect(View view)
    {
        if (bt.getServiceState() == BluetoothState.STATE_CONNECTED)
        {
            bt_disconnect();
        }
        else
        {
            Intent intent = new Intent(this, DeviceList.class);
            startActivityForResult(intent, BluetoothState.REQUEST_CONNECT_DEVICE);
        }
    }

    /**
     * Disconnects only after the user confirms; the connection listener then resets the screen.
     */
    public void bt_disconnect()
    {
        if (bt.getServiceState() == BluetoothState.STATE_CONNECTED)
        {
            new AlertDialog.Builder(this)
                .setTitle("Disconnect")
                .setMessage("Do you really want to disconnect from " + bt.getConnectedDeviceName() + " probe?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bt.disconnect();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
        }
    }

    /**
     * Requests the probe settings; the flag makes the "&settings=" reply open the settings dialog.
     */
    public void probe_settings(View view)
    {
        if (bt.getServiceState() == BluetoothState.STATE_CONNECTED)
        {
            openProbeSettingsDialog = true;
            bt.send("AT+ARIESPARAMS?", true);
        }
    }
    /**
     * Removes the event markers and track segments from both the map and their lists. The probe
     * marker and previous_position stay, so the next segment is measured from the old reference
     * point.
     */
    public void clear_markers(View view)
    {
        while (event_markers.size() > 0) {
            Marker removed = event_markers.remove(0);
            removed.remove();
        }
        while (event_lines.size() > 0) {
            Polyline removed = event_lines.remove(0);
            removed.remove();
        }
    }
    /**
     * Sends a restart request through the debug channel after confirmation and closes any open
     * popup.
     */
    public void reboot(View view)
    {
        if (bt.getServiceState() == BluetoothState.STATE_CONNECTED)
        {
            new AlertDialog.Builder(this)
                    .setTitle("Reboot Probe")
                    .setMessage("Do you really want to reboot " + bt.getConnectedDeviceName() + " probe?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bt.send("AT+ARIESDEBUG,gsm=at+restart;", true);
                            if (popupWindow != null)
                                popupWindow.dismiss();
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
        }
    }
    /**
     * Same flow as reboot, with a power-off request.
     */
    public void poweroff(View view)
    {
        if (bt.getServiceState() == BluetoothState.STATE_CONNECTED)
        {
            new AlertDialog.Builder(this)
                    .setTitle("Switch Off Probe")
                    .setMessage("Do you really want to Switch Off " + bt.getConnectedDeviceName() + " probe?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bt.send("AT+ARIESDEBUG,gsm=at+poweroff;", true);
                            if (popupWindow != null)
                                popupWindow.dismiss();
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
        }
    }
    /**
     * Wraps the text from the open popup's tetra_command field as "AT+ARIESDEBUG,run=<text>;". If
     * the field is absent, the exception is ignored and nothing is sent; the reply arrives as
     * AT+ARIESDEBUG= and the data listener shows it.
     */
    public void tetracommand(View view)
    {
        if (bt.getServiceState() == BluetoothState.STATE_CONNECTED)
        {
            try {
                String command = ((EditText) popupView.findViewById(R.id.tetra_command)).getText().toString();
                bt.send("AT+ARIESDEBUG,run=" + command + ";", true);
            }
            catch (Exception e) {}
            if (popupWindow != null)
                popupWindow.dismiss();
        }
    }

    /**
     * Same as tetracommand, but reads the gsm_command field and sends "AT+ARIESDEBUG,gsm=<text>;".
     */
    public void gsmcommand(View view)
    {
        if (bt.getServiceState() == BluetoothState.STATE_CONNECTED)
        {
            try {
                String command = ((EditText) popupView.findViewById(R.id.gsm_command)).getText().toString();
                bt.send("AT+ARIESDEBUG,gsm=" + command + ";", true);
            }
            catch (Exception e) {}
            if (popupWindow != null)
                popupWindow.dismiss();
        }
    }

    /**
     * Builds the full-screen settings popup: seven tabs, trigger pickers that appear or hide by
     * spinner choice, Renew and Submit buttons, and fields filled from the settings text last
     * stored by the data listener, followed by status summaries for the AirTracer and system-log
     * sessions.
     */
    public void ShowProbeSettingsDialog()
    {
        if (popupWindow != null)
            popupWindow.dismiss();

        LayoutInflater inflater = (LayoutInflater) getSystemService(MapsActivity.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.probe_settings, null);

        // Anchored to the content view, as this method has no clicked view to anchor to when a
        // settings reply opens it.
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation((View) findViewById(R.id.content), Gravity.CENTER, 0, 0);


        TabHost tabHost = (TabHost)popupView.findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec spec1=tabHost.newTabSpec("tag1");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("General");
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2=tabHost.newTabSpec("tag2");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Network");
        tabHost.addTab(spec2);

        TabHost.TabSpec spec3=tabHost.newTabSpec("tag3");
        spec3.setContent(R.id.tab3);
        spec3.setIndicator("Monitor");
        tabHost.addTab(spec3);

        TabHost.TabSpec spec4=tabHost.newTabSpec("tag4");
        spec4.setContent(R.id.tab4);
        spec4.setIndicator("VQ & SDS");
        tabHost.addTab(spec4);

        TabHost.TabSpec spec5=tabHost.newTabSpec("tag5");
        spec5.setContent(R.id.tab5);
        spec5.setIndicator("AirTracer");
        tabHost.addTab(spec5);

        TabHost.TabSpec spec6=tabHost.newTabSpec("tag6");
        spec6.setContent(R.id.tab6);
        spec6.setIndicator("SystemLogs");
        tabHost.addTab(spec6);

        TabHost.TabSpec spec7=tabHost.newTabSpec("tag7");
        spec7.setContent(R.id.tab7);
        spec7.setIndicator("LTE Monitor");

        tabHost.addTab(spec7);
        tabHost.setCurrentTab(0);
        // Only the selected tab gets the active colour; the change listener clears every tab and
        // recolours the new one.
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(getResources().getColor(R.color.colorTabActive)); // selected tab
        // The AirTracer tab, index 4, starts hidden and is shown only when the settings contain
        // airtracer=true.
        tabHost.getTabWidget().getChildTabViewAt(4).setVisibility(View.GONE);

        // On each change, scrolls both the tab's indicator view and its content back to the top.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                tabHost.getCurrentTabView().scrollTo(0,0);
                int currentTab = tabHost.getCurrentTab();
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                }
                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(getResources().getColor(R.color.colorTabActive));
                tabHost.getTabContentView().getChildAt(currentTab).scrollTo(0,0);
            }
        });

        ((Spinner)popupView.findViewById(R.id.syslogs_start_trigger)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Start trigger position 0 hides the date and time pickers; any other position
                // shows them.
                if (position == 0) {
                    popupView.findViewById(R.id.syslogs_start_trigger_date).setVisibility(View.GONE);
                    popupView.findViewById(R.id.syslogs_start_trigger_time).setVisibility(View.GONE);
                }
                else {
                    popupView.findViewById(R.id.syslogs_start_trigger_date).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.syslogs_start_trigger_time).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((Spinner)popupView.findViewById(R.id.syslogs_stop_trigger)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stop trigger position 0 uses a file count, so it shows the number field and
                // hides the pickers; other positions do the reverse.
                if (position == 0) {
                    popupView.findViewById(R.id.syslogs_stop_trigger_date).setVisibility(View.GONE);
                    popupView.findViewById(R.id.syslogs_stop_trigger_time).setVisibility(View.GONE);
                    popupView.findViewById(R.id.syslogs_stop_trigger_number).setVisibility(View.VISIBLE);
                }
                else
                {
                    popupView.findViewById(R.id.syslogs_stop_trigger_number).setVisibility(View.GONE);
                    popupView.findViewById(R.id.syslogs_stop_trigger_date).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.syslogs_stop_trigger_time).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((Spinner)popupView.findViewById(R.id.airtracer_start_trigger)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same rule as the system-log start trigger.
                if (position == 0) {
                    popupView.findViewById(R.id.airtracer_start_trigger_date).setVisibility(View.GONE);
                    popupView.findViewById(R.id.airtracer_start_trigger_time).setVisibility(View.GONE);
                }
                else {
                    popupView.findViewById(R.id.airtracer_start_trigger_date).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.airtracer_start_trigger_time).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((Spinner)popupView.findViewById(R.id.airtracer_stop_trigger)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same rule as the system-log stop trigger.
                if (position == 0) {
                    popupView.findViewById(R.id.airtracer_stop_trigger_date).setVisibility(View.GONE);
                    popupView.findViewById(R.id.airtracer_stop_trigger_time).setVisibility(View.GONE);
                    popupView.findViewById(R.id.airtracer_stop_trigger_number).setVisibility(View.VISIBLE);
                }
                else
                {
                    popupView.findViewById(R.id.airtracer_stop_trigger_number).setVisibility(View.GONE);
                    popupView.findViewById(R.id.airtracer_stop_trigger_date).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.airtracer_stop_trigger_time).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((Button)popupView.findViewById(R.id.button_renew)).setOnClickListener(new View.OnClickListener() {
            // Closes the popup and asks the probe again, so the reply reopens the dialog with
            // fresh values; when disconnected the popup just closes.
            @Override public void onClick(View v) {
                if (popupWindow != null)
                    popupWindow.dismiss();

                if (bt.getServiceState() == BluetoothState.STATE_CONNECTED) {
                    bt.send("AT+ARIESPARAMS?", true);
                    openProbeSettingsDialog = true;
                }
            }
        });

        ((Button)popupView.findViewById(R.id.button_submit)).setOnClickListener(new View.OnClickListener() {
            // Collects each field into one "AT+ARIESPARAMS=key=value;..." command, spinners as
            // their positions, checkboxes as "true" or "false" and text fields as typed.
            @Override public void onClick(View v) {

                String command = "";

                command += "AT+ARIESPARAMS=";
                command += "site_url="+((EditText)popupView.findViewById(R.id.site_url)).getText().toString() + ";";
                command += "tetra_type="+((Spinner)popupView.findViewById(R.id.tetra_type)).getSelectedItemPosition() + ";";
                command += "accumulate_period="+((EditText)popupView.findViewById(R.id.accumulate_period)).getText().toString() + ";";
                command += "use_encryption="+(((CheckBox)popupView.findViewById(R.id.use_encryption)).isChecked() ? "true" : "false") + ";";
                command += "ignore_slave_check="+(((CheckBox)popupView.findViewById(R.id.ignore_slave_check)).isChecked() ? "true" : "false") + ";";
                command += "ignore_gsm_failure="+(((CheckBox)popupView.findViewById(R.id.ignore_gsm_failure)).isChecked() ? "true" : "false") + ";";
                command += "bluetooth_tethering="+(((CheckBox)popupView.findViewById(R.id.bluetooth_tethering)).isChecked() ? "true" : "false") + ";";
                command += "location_source="+((Spinner)popupView.findViewById(R.id.location_source)).getSelectedItemPosition() + ";";
                command += "encryption_type="+((Spinner)popupView.findViewById(R.id.encryption_type)).getSelectedItemPosition() + ";";
                command += "handover_timeout="+((EditText)popupView.findViewById(R.id.handover_timeout)).getText().toString() + ";";
                command += "tetra_collect_neighbour_info="+((Spinner)popupView.findViewById(R.id.tetra_collect_neighbour_info)).getSelectedItemPosition() + ";";
                // Position 0 is sent as true and any other as false, the reverse of the mapping
                // used when reading the settings below.
                command += "suppress_switchoff="+(((Spinner)popupView.findViewById(R.id.suppress_switchoff)).getSelectedItemPosition() == 0 ? "true" : "false") + ";";
                command += "net_apn="+((EditText)popupView.findViewById(R.id.net_apn)).getText().toString() + ";";
                command += "net_username="+((EditText)popupView.findViewById(R.id.net_username)).getText().toString() + ";";
                command += "net_password="+((EditText)popupView.findViewById(R.id.net_password)).getText().toString() + ";";

                command += "tetra_params_rate="+((EditText)popupView.findViewById(R.id.tetra_params_rate)).getText().toString() + ";";
                command += "tracking="+(((CheckBox)popupView.findViewById(R.id.tracking)).isChecked() ? "true" : "false") + ";";

                command += "tetra_vq_sds_mode="+((Spinner)popupView.findViewById(R.id.tetra_vq_sds_mode)).getSelectedItemPosition() + ";";
                // With the call box ticked, the rate text is parsed as an integer, so a
                // non-numeric entry throws and nothing is sent; unticked sends 0.
                command += "tetra_call_rate="+(((CheckBox)popupView.findViewById(R.id.tetra_call_enabled)).isChecked() ? Integer.parseInt(((EditText)popupView.findViewById(R.id.tetra_call_rate)).getText().toString()):"0") + ";";
                command += "tetra_phone_number="+((EditText)popupView.findViewById(R.id.tetra_phone_number)).getText().toString() + ";";
                command += "tetra_call_speech="+((Spinner)popupView.findViewById(R.id.tetra_call_speech)).getSelectedItemPosition() + ";";
                command += "tetra_call_gap_time="+((EditText)popupView.findViewById(R.id.tetra_call_gap_time)).getText().toString() + ";";
                command += "vq_min_distance="+((EditText)popupView.findViewById(R.id.vq_min_distance)).getText().toString() + ";";
                command += "tetra_call_duration="+((EditText)popupView.findViewById(R.id.tetra_call_duration)).getText().toString() + ";";
                command += "tetra_call_slot="+((EditText)popupView.findViewById(R.id.tetra_call_slot)).getText().toString() + ";";
                command += "tetra_sds_number="+((EditText)popupView.findViewById(R.id.tetra_sds_number)).getText().toString() + ";";
                command += "tetra_sds_type="+((Spinner)popupView.findViewById(R.id.tetra_sds_type)).getSelectedItemPosition() + ";";
                command += "tetra_sds_mode="+((Spinner)popupView.findViewById(R.id.tetra_sds_mode)).getSelectedItemPosition() + ";";
                command += "tetra_sds_burst="+((Spinner)popupView.findViewById(R.id.tetra_sds_burst)).getSelectedItemPosition() + ";";
                command += "tetra_sds_count="+((EditText)popupView.findViewById(R.id.tetra_sds_count)).getText().toString() + ";";
                command += "tetra_sds_text="+((EditText)popupView.findViewById(R.id.tetra_sds_text)).getText().toString() + ";";

                command += "lte_enabled="+(((CheckBox)popupView.findViewById(R.id.lte_enabled)).isChecked()? "true" : "false") + ";";
                command += "lte_url="+((EditText)popupView.findViewById(R.id.lte_url)).getText().toString() + ";";
                command += "lte_port="+((Spinner)popupView.findViewById(R.id.lte_port)).getSelectedItemPosition() + ";";
                command += "lte_params_rate="+((EditText)popupView.findViewById(R.id.lte_params_rate)).getText().toString() + ";";

                // AirTracer fields are sent only when it is enabled, each time with a fresh random
                // eight-character session name.
                if (((CheckBox)popupView.findViewById(R.id.airtracer_enable)).isChecked()) {

                    command += "airtracer_session_name="+ RandomStringUtils.randomAlphanumeric(8) + ";";
                    command += "airtracer_start_trigger="+((Spinner)popupView.findViewById(R.id.airtracer_start_trigger)).getSelectedItemPosition() + ";";
                    command += "airtracer_stop_trigger="+((Spinner)popupView.findViewById(R.id.airtracer_stop_trigger)).getSelectedItemPosition() + ";";
                    command += "airtracer_stop_trigger_number="+((EditText)popupView.findViewById(R.id.airtracer_stop_trigger_number)).getText().toString() + ";";
                    // getSelectedItem sends the spinner's item text, not its position.
                    command += "airtracer_split_files="+((Spinner)popupView.findViewById(R.id.airtracer_split_files)).getSelectedItem() + ";";


                    DatePicker ds = (DatePicker) popupView.findViewById(R.id.airtracer_start_trigger_date);
                    int date = ds.getDayOfMonth();
                    int month = ds.getMonth();
                    int year = ds.getYear();

                    TimePicker ts = (TimePicker) popupView.findViewById(R.id.airtracer_start_trigger_time);
                    int hour = ts.getHour();
                    int minutes = ts.getMinute();
                    // Calendar.set keeps the current milliseconds, but dividing by 1000 drops
                    // them. The time is taken in the device's time zone and sent as whole epoch
                    // seconds; DatePicker and Calendar both count months from 0, so the month
                    // passes straight through.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month, date, hour, minutes, 0);
                    command += "airtracer_start_date="+calendar.getTime().getTime()/1000+";";


                    ds = (DatePicker) popupView.findViewById(R.id.airtracer_stop_trigger_date);
                    date = ds.getDayOfMonth();
                    month = ds.getMonth();
                    year = ds.getYear();

                    ts = (TimePicker) popupView.findViewById(R.id.airtracer_stop_trigger_time);
                    hour = ts.getHour();
                    minutes = ts.getMinute();
                    calendar = Calendar.getInstance();
                    calendar.set(year, month, date, hour, minutes, 0);
                    command += "airtracer_stop_date="+calendar.getTime().getTime()/1000+";";
                }

                // System-log fields follow the same pattern as the AirTracer block.
                if (((CheckBox)popupView.findViewById(R.id.syslogs_enable)).isChecked()) {

                    command += "syslogs_session_name="+ RandomStringUtils.randomAlphanumeric(8) + ";";
                    command += "syslogs_start_trigger="+((Spinner)popupView.findViewById(R.id.syslogs_start_trigger)).getSelectedItemPosition() + ";";
                    command += "syslogs_stop_trigger="+((Spinner)popupView.findViewById(R.id.syslogs_stop_trigger)).getSelectedItemPosition() + ";";
                    command += "syslogs_stop_trigger_number="+((EditText)popupView.findViewById(R.id.syslogs_stop_trigger_number)).getText().toString() + ";";
                    command += "syslogs_split_files="+((Spinner)popupView.findViewById(R.id.syslogs_split_files)).getSelectedItem() + ";";


                    DatePicker ds = (DatePicker) popupView.findViewById(R.id.syslogs_start_trigger_date);
                    int date = ds.getDayOfMonth();
                    int month = ds.getMonth();
                    int year = ds.getYear();

                    TimePicker ts = (TimePicker) popupView.findViewById(R.id.syslogs_start_trigger_time);
                    int hour = ts.getHour();
                    int minutes = ts.getMinute();
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month, date, hour, minutes, 0);
                    command += "syslogs_start_date="+calendar.getTime().getTime()/1000+";";


                    ds = (DatePicker) popupView.findViewById(R.id.syslogs_stop_trigger_date);
                    date = ds.getDayOfMonth();
                    month = ds.getMonth();
                    year = ds.getYear();

                    ts = (TimePicker) popupView.findViewById(R.id.syslogs_stop_trigger_time);
                    hour = ts.getHour();
                    minutes = ts.getMinute();
                    calendar = Calendar.getInstance();
                    calendar.set(year, month, date, hour, minutes, 0);
                    command += "syslogs_stop_date="+calendar.getTime().getTime()/1000+";";
                }

                // Stored on the application object before sending, and stored even when the probe
                // is not connected and nothing is sent.
                MyApplication.getApplication().setPendingSettings(command);
                if (popupWindow != null)
                    popupWindow.dismiss();


                if (bt.getServiceState() == BluetoothState.STATE_CONNECTED)
                {
                    bt.send(command, true);
                    openProbeSettingsDialog = false;
                }
            }
        });

        // Settings text from the last "&settings=" reply, split into key=value pairs; unknown keys
        // are ignored.
        String current_settings = MyApplication.getApplication().getCurrentSettings();
        String[] parameterArray = current_settings.split(";");
        int airtracer_start_date = 0;
        int airtracer_start_trigger = 0;
        int airtracer_stop_date = 0;
        int airtracer_stop_trigger = 0;
        int airtracer_stop_trigger_number = 0;
        int airtracer_session_start_time = 0;
        int airtracer_count = 0;
        int airtracer_running = 0;
        int airtracer_split_files = 0;
        String airtracer_session_name = "";

        int syslogs_start_date = 0;
        int syslogs_start_trigger = 0;
        int syslogs_stop_date = 0;
        int syslogs_stop_trigger = 0;
        int syslogs_stop_trigger_number = 0;
        int syslogs_session_start_time = 0;
        int syslogs_count = 0;
        int syslogs_running = 0;
        int syslogs_split_files = 0;
        String syslogs_session_name = "";

        for (int i = 0; i < parameterArray.length; i++)
        {
            // Each known key fills one widget; the session keys are only collected into locals for
            // the summaries below.
            String[] keyValue = parameterArray[i].split("=", 2);
            switch (keyValue[0]) {
                case "site_url":((EditText)popupView.findViewById(R.id.site_url)).setText(keyValue[1]);break;
                case "tetra_type":((Spinner)popupView.findViewById(R.id.tetra_type)).setSelection(Integer.parseInt(keyValue[1]));break;
                case "accumulate_period":((EditText)popupView.findViewById(R.id.accumulate_period)).setText(keyValue[1]);break;
                case "use_encryption":((CheckBox)popupView.findViewById(R.id.use_encryption)).setChecked(keyValue[1].equalsIgnoreCase("true"));break;
                case "ignore_slave_check":((CheckBox)popupView.findViewById(R.id.ignore_slave_check)).setChecked(keyValue[1].equalsIgnoreCase("true"));break;
                case "ignore_gsm_failure":((CheckBox)popupView.findViewById(R.id.ignore_gsm_failure)).setChecked(keyValue[1].equalsIgnoreCase("true"));break;
                case "bluetooth_tethering":((CheckBox)popupView.findViewById(R.id.bluetooth_tethering)).setChecked(keyValue[1].equalsIgnoreCase("true"));break;
                case "location_source":((Spinner)popupView.findViewById(R.id.location_source)).setSelection(Integer.parseInt(keyValue[1]));break;
                case "encryption_type":((Spinner)popupView.findViewById(R.id.encryption_type)).setSelection(Integer.parseInt(keyValue[1]));break;
                case "handover_timeout":((EditText)popupView.findViewById(R.id.handover_timeout)).setText(keyValue[1]);break;
                case "tetra_collect_neighbour_info":((Spinner)popupView.findViewById(R.id.tetra_collect_neighbour_info)).setSelection(Integer.parseInt(keyValue[1]));break;
                // "true" selects position 0 and any other value position 1.
                case "suppress_switchoff":((Spinner)popupView.findViewById(R.id.suppress_switchoff)).setSelection(keyValue[1].equalsIgnoreCase("true") ? 0 : 1);break;
                case "net_apn":((EditText)popupView.findViewById(R.id.net_apn)).setText(keyValue[1]);break;
                case "net_username":((EditText)popupView.findViewById(R.id.net_username)).setText(keyValue[1]);break;
                case "net_password":((EditText)popupView.findViewById(R.id.net_password)).setText(keyValue[1]);break;

                case "tetra_params_rate":((EditText)popupView.findViewById(R.id.tetra_params_rate)).setText(keyValue[1]);break;
                case "tracking":((CheckBox)popupView.findViewById(R.id.tracking)).setChecked(keyValue[1].equalsIgnoreCase("true"));break;

                case "tetra_vq_sds_mode":((Spinner)popupView.findViewById(R.id.tetra_vq_sds_mode)).setSelection(Integer.parseInt(keyValue[1]));break;

                // A non-zero rate also ticks the call checkbox, while "0" leaves it unticked.
                case "tetra_call_rate":((EditText)popupView.findViewById(R.id.tetra_call_rate)).setText(keyValue[1]);
                    ((CheckBox)popupView.findViewById(R.id.tetra_call_enabled)).setChecked(Integer.parseInt(keyValue[1]) != 0);
                    break;

                case "tetra_phone_number":((EditText)popupView.findViewById(R.id.tetra_phone_number)).setText(keyValue[1]);break;
                case "tetra_call_speech":((Spinner)popupView.findViewById(R.id.tetra_call_speech)).setSelection(Integer.parseInt(keyValue[1]));break;
                case "tetra_call_gap_time":((EditText)popupView.findViewById(R.id.tetra_call_gap_time)).setText(keyValue[1]);break;
                case "vq_min_distance":((EditText)popupView.findViewById(R.id.vq_min_distance)).setText(keyValue[1]);break;
                case "tetra_call_duration":((EditText)popupView.findViewById(R.id.tetra_call_duration)).setText(keyValue[1]);break;
                case "tetra_call_slot":((EditText)popupView.findViewById(R.id.tetra_call_slot)).setText(keyValue[1]);break;
                case "tetra_sds_number":((EditText)popupView.findViewById(R.id.tetra_sds_number)).setText(keyValue[1]);break;
                case "tetra_sds_type":((Spinner)popupView.findViewById(R.id.tetra_sds_type)).setSelection(Integer.parseInt(keyValue[1]));break;
                case "tetra_sds_mode":((Spinner)popupView.findViewById(R.id.tetra_sds_mode)).setSelection(Integer.parseInt(keyValue[1]));break;
                case "tetra_sds_burst":((Spinner)popupView.findViewById(R.id.tetra_sds_burst)).setSelection(Integer.parseInt(keyValue[1]));break;
                case "tetra_sds_count":((EditText)popupView.findViewById(R.id.tetra_sds_count)).setText(keyValue[1]);break;
                case "tetra_sds_text":((EditText)popupView.findViewById(R.id.tetra_sds_text)).setText(keyValue[1]);break;

                case "lte_enabled":((CheckBox)popupView.findViewById(R.id.lte_enabled)).setChecked(keyValue[1].equalsIgnoreCase("true"));break;
                case "lte_url":((EditText)popupView.findViewById(R.id.lte_url)).setText(keyValue[1]);break;
                case "lte_port":((Spinner)popupView.findViewById(R.id.lte_port)).setSelection(Integer.parseInt(keyValue[1]));break;
                case "lte_params_rate":((EditText)popupView.findViewById(R.id.lte_params_rate)).setText(keyValue[1]);break;

                case "airtracer":
                    if (keyValue[1].equalsIgnoreCase("true"))
                        tabHost.getTabWidget().getChildTabViewAt(4).setVisibility(View.VISIBLE);
                    else
                        tabHost.getTabWidget().getChildTabViewAt(4).setVisibility(View.GONE);
                    break;

                case "airtracer_session_name":airtracer_session_name = keyValue[1];break;
                case "airtracer_session_start_time":airtracer_session_start_time = Integer.parseInt(keyValue[1]);break;
                case "airtracer_split_files":airtracer_split_files = Integer.parseInt(keyValue[1]);break;
                case "airtracer_start_date":airtracer_start_date = Integer.parseInt(keyValue[1]);break;
                case "airtracer_start_trigger":airtracer_start_trigger = Integer.parseInt(keyValue[1]);break;
                case "airtracer_stop_date":airtracer_stop_date = Integer.parseInt(keyValue[1]);break;
                case "airtracer_stop_trigger":airtracer_stop_trigger = Integer.parseInt(keyValue[1]);break;
                case "airtracer_stop_trigger_number":airtracer_stop_trigger_number = Integer.parseInt(keyValue[1]);break;
                case "airtracer_count": airtracer_count = Integer.parseInt(keyValue[1]); break;
                case "airtracer_running": airtracer_running = Integer.parseInt(keyValue[1]); break;

                case "syslogs_session_name":syslogs_session_name = keyValue[1];break;
                case "syslogs_session_start_time":syslogs_session_start_time = Integer.parseInt(keyValue[1]);break;
                case "syslogs_split_files":syslogs_split_files = Integer.parseInt(keyValue[1]);break;
                case "syslogs_start_date":syslogs_start_date = Integer.parseInt(keyValue[1]);break;
                case "syslogs_start_trigger":syslogs_start_trigger = Integer.parseInt(keyValue[1]);break;
                case "syslogs_stop_date":syslogs_stop_date = Integer.parseInt(keyValue[1]);break;
                case "syslogs_stop_trigger":syslogs_stop_trigger = Integer.parseInt(keyValue[1]);break;
                case "syslogs_stop_trigger_number":syslogs_stop_trigger_number = Integer.parseInt(keyValue[1]);break;
                case "syslogs_count": syslogs_count = Integer.parseInt(keyValue[1]); break;
                case "syslogs_running": syslogs_running = Integer.parseInt(keyValue[1]); break;
            }
        }

        // Summary text: without a session name it reads "No Session currently configured.";
        // otherwise it lists the name, start time, triggers and split interval, plus the file
        // count and active state when those are not -1.
        String current_info = "";
        if (airtracer_session_name.isEmpty())
            current_info = "No Session currently configured.";
        else
        {
            current_info += "Current Session Name: " + airtracer_session_name + "\n";
            current_info += "Session actual start time: ";
            if (airtracer_session_start_time == 0)
                current_info += "Not started yet.";
            else
            {
                // The seconds are widened to long before multiplying by 1000, so the milliseconds
                // do not overflow int; e.g. 1,000,000,000 s becomes 1,000,000,000,000 ms. It is
                // formatted in the device's locale and time zone.
                Date date = new Date(airtracer_session_start_time * 1000L);
                DateFormat file_df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
                current_info += file_df.format(date);
            }

            current_info += "\n";

            current_info += "Start trigger: ";
            if (airtracer_start_trigger == 0)
                current_info += "Start when possible.";
            else
            {
                Date date = new Date(airtracer_start_date * 1000L);
                DateFormat file_df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
                current_info += "Start at " + file_df.format(date);
            }

            current_info += "\n";

            current_info += "End trigger: ";
            if (airtracer_stop_trigger == 0)
            {
                current_info += "Number of files reaches "+airtracer_stop_trigger_number;
            }
            else
            {
                Date date = new Date(airtracer_stop_date * 1000L);
                DateFormat file_df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
                current_info += "Stop at "+ file_df.format(date);
            }

            current_info += "\n";

            current_info += "Split files by: " + airtracer_split_files + " minutes.\n";

            // -1 hides the line, while 0 still prints it.
            if (airtracer_count != -1)
                current_info += "Number of files generated: " + airtracer_count + "\n";

            if (airtracer_running != -1)
                current_info += "Session Active: " + (airtracer_running != 0 ? "TRUE" : "FALSE") + "\n";

        }

        ((TextView)popupView.findViewById(R.id.airtracer_info)).setText(current_info);

        // Same summary, built for the system-log session.
        current_info = "";
        if (syslogs_session_name.isEmpty())
            current_info = "No Session currently configured.";
        else
        {
            current_info += "Current Session Name: " + syslogs_session_name + "\n";
            current_info += "Session actual start time: ";
            if (syslogs_session_start_time == 0)
                current_info += "Not started yet.";
            else
            {
                Date date = new Date(syslogs_session_start_time * 1000L);
                DateFormat file_df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
                current_info += file_df.format(date);
            }

            current_info += "\n";

            current_info += "Start trigger: ";
            if (syslogs_start_trigger == 0)
                current_info += "Start when possible.";
            else
            {
                Date date = new Date(syslogs_start_date * 1000L);
                DateFormat file_df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
                current_info += "Start at " + file_df.format(date);
            }

            current_info += "\n";

            current_info += "End trigger: ";
            if (syslogs_stop_trigger == 0)
            {
                current_info += "Number of files reaches "+syslogs_stop_trigger_number;
            }
            else
            {
                Date date = new Date(syslogs_stop_date * 1000L);
                DateFormat file_df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
                current_info += "Stop at "+ file_df.format(date);
            }

            current_info += "\n";

            current_info += "Split files by: " + syslogs_split_files + " minutes.\n";

            if (syslogs_count != -1)
                current_info += "Number of files generated: " + syslogs_count + "\n";

            if (syslogs_running != -1)
                current_info += "Session Active: " + (syslogs_running != 0 ? "TRUE" : "FALSE") + "\n";

        }

        ((TextView)popupView.findViewById(R.id.syslogs_info)).setText(current_info);
    }

    /**
     * Opens the console popup at the top centre, only while connected.
     */
    public void console(View view)
    {
        if (bt.getServiceState() == BluetoothState.STATE_CONNECTED)
        {
            if (popupWindow != null)
                popupWindow.dismiss();

            LayoutInflater inflater = (LayoutInflater) getSystemService(MapsActivity.LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(R.layout.console, null);

            popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL , 0, 0);

        }

    }

    /**
     * Returns the adapter through BluetoothAdapter.getDefaultAdapter on API 17 and below, and
     * through the BluetoothManager system service on newer versions.
     */
    private BluetoothAdapter getBTAdapter()
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return BluetoothAdapter.getDefaultAdapter();

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Flips tethering to the opposite of the proxy's current state. If the state query fails,
     * tethering counts as off and the call tries to switch it on.
     */
    public void share_internet(View view)
    {
        boolean tethering = false;
        try {
            tethering = (Boolean) isTetheringOn.invoke(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setBtTethering(!tethering);
    }
}
