/*
 * Drives the app's Bluetooth link to a probe under Robolectric. Each test pairs a Probe stub under
 * a name and address, starts the activity with Launcher, then checks the toasts, icons, dialogs
 * and the lines the probe receives. Launcher.idle() is called whenever a result comes from the
 * probe's side, such as a drop or an answer, so the assertions after it can see the result.
 * Probe.awaitLine(prefix, millis) returns a received line starting with that prefix, which lets
 * the tests compare the whole command the app built. The Pan class lets the tethering tests plug a
 * plain object into the activity's reflective tethering hooks.
 */
package rsi.aries.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.akexorcist.bluetotohspp.library.BluetoothState;
import app.akexorcist.bluetotohspp.library.DeviceList;
import stubs.Launcher;
import stubs.Probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    @Test
    public void autoConnectsToTheProbeAndNoticesItsLoss() throws Exception {
        // The probe is paired before start(), and the connected toast is checked right after it,
        // so the connection is made at start-up with no click.
        Probe probe = Probe.pair("Aries_0001", "00:11:22:33:44:55");
        MapsActivity activity = (MapsActivity) Launcher.start().get();

        assertEquals("Connected to Aries_0001", ShadowToast.getTextOfLatestToast());
        // Screen.background gives the drawable resource id of the view's background, so icons are
        // compared by id.
        assertEquals(R.drawable.bluetooth_active, Screen.background(activity, R.id.bluetooth));
        // The settings button is visible while a probe is connected and goes back to GONE when the
        // link is lost.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings).getVisibility());

        // After drop() the loss is only seen once idle() has run, so the checks below must come
        // after it.
        probe.drop();
        Launcher.idle();
        assertEquals("Connection lost", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.bluetooth_passive, Screen.background(activity, R.id.bluetooth));
        assertEquals(View.GONE, activity.findViewById(R.id.settings).getVisibility());
    }

    @Test
    public void aProbeThatDoesNotAnswerFailsToConnect() throws Exception {
        // With switchedOn false the paired probe does not answer, so the connection tried at
        // start-up fails and the icon stays passive.
        Probe.pair("Aries_0002", "00:11:22:33:44:56").switchedOn = false;
        Activity activity = Launcher.start().get();

        assertEquals("Unable to connect", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.bluetooth_passive, Screen.background(activity, R.id.bluetooth));
    }

    @Test
    public void connectButtonPicksFromPairedDevicesAndDisconnectsAfterConfirmation() throws Exception {
        Probe.pair("Bench_7", "00:11:22:33:44:57");
        MapsActivity activity = (MapsActivity) Launcher.start().get();
        // Unlike the Aries_ probes in the other tests, Bench_7 is not connected at start, which
        // leaves the service in STATE_LISTEN until a device is picked.
        assertEquals(BluetoothState.STATE_LISTEN, activity.bt.getServiceState());

        activity.findViewById(R.id.bluetooth).performClick();
        // Robolectric records the DeviceList request instead of launching it, so the test builds
        // that activity from the same intent, clicks the first list row and hands its result back
        // through receiveResult, as the system would.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceList.class.getName(), request.intent.getComponent().getClassName());
        DeviceList list = Robolectric.buildActivity(DeviceList.class, request.intent).setup().get();
        ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(view).performItemClick(0);
        Intent picked = shadowOf(list).getResultIntent();
        shadowOf(activity).receiveResult(request.intent, shadowOf(list).getResultCode(), picked);
        Launcher.idle();
        assertEquals("Connected to Bench_7", ShadowToast.getTextOfLatestToast());

        // A second click on the same button while connected asks to disconnect instead of opening
        // the list; confirming returns the service to STATE_LISTEN, whereas destroying the
        // activity leaves STATE_NONE.
        activity.findViewById(R.id.bluetooth).performClick();
        assertEquals("Disconnect", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Screen.confirm();
        assertEquals(BluetoothState.STATE_LISTEN, activity.bt.getServiceState());
        assertEquals("Connection lost", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pollsTheProbeStateWhileConnected() throws Exception {
        Probe probe = Probe.pair("Aries_0003", "00:11:22:33:44:58");
        Launcher.start();

        // State polling needs no user action; the 15-second wait leaves time for the app's
        // repeated state request to be sent at least once.
        assertEquals("AT+ARIESSTATE?", probe.awaitLine("AT+ARIESSTATE?", 15000));
    }

    @Test
    public void consoleSendsCommandsAndShowsTheDecodedResponse() throws Exception {
        Probe probe = Probe.pair("Aries_0004", "00:11:22:33:44:59");
        MapsActivity activity = (MapsActivity) Launcher.start().get();

        activity.findViewById(R.id.console).performClick();
        ((EditText) activity.popupView.findViewById(R.id.tetra_command)).setText("at+cnum?");
        // Text from the tetra field is sent as the run= argument of AT+ARIESDEBUG and, below, the
        // gsm field as gsm=, each ended by a semicolon.
        activity.popupView.findViewById(R.id.tetra_send).performClick();
        assertEquals("AT+ARIESDEBUG,run=at+cnum?;", probe.awaitLine("AT+ARIESDEBUG,run", 2000));
        Launcher.idle();
        AlertDialog response = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Custom Command Response", shadowOf(response).getTitle());
        // The response dialog shows the probe's answer, with the command echoed first and OK on
        // its own line.
        assertEquals("run=at+cnum?\nOK", shadowOf(response).getMessage());

        activity.findViewById(R.id.console).performClick();
        ((EditText) activity.popupView.findViewById(R.id.gsm_command)).setText("at+csq");
        activity.popupView.findViewById(R.id.gsm_send).performClick();
        assertEquals("AT+ARIESDEBUG,gsm=at+csq;", probe.awaitLine("AT+ARIESDEBUG,gsm", 2000));
    }

    @Test
    public void rebootAndSwitchOffAfterConfirmation() throws Exception {
        Probe probe = Probe.pair("Aries_0005", "00:11:22:33:44:60");
        MapsActivity activity = (MapsActivity) Launcher.start().get();

        activity.findViewById(R.id.console).performClick();
        activity.popupView.findViewById(R.id.reboot).performClick();
        assertEquals("Reboot Probe", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Screen.confirm() accepts the latest confirmation dialog; only after it is the restart
        // command expected at the probe.
        Screen.confirm();
        assertEquals("AT+ARIESDEBUG,gsm=at+restart;", probe.awaitLine("AT+ARIESDEBUG,gsm=at+restart", 2000));

        activity.findViewById(R.id.console).performClick();
        activity.popupView.findViewById(R.id.poweroff).performClick();
        assertEquals("Switch Off Probe", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Screen.confirm();
        assertEquals("AT+ARIESDEBUG,gsm=at+poweroff;", probe.awaitLine("AT+ARIESDEBUG,gsm=at+poweroff", 2000));
    }

    /** Stands for android.bluetooth.BluetoothPan, whose constructor the app cannot reach on this SDK. */
    public static class Pan {
        /**
         * Starts false, so the first click in the test must turn it on.
         */
        boolean on = false;

        /**
         * The name and boolean parameter must match the getMethod lookups in the tests, which hand
         * this method to the activity as its setTetheringOn hook.
         */
        public void setBluetoothTethering(boolean value) { on = value; }

        public boolean isTetheringOn() { return on; }
    }

    @Test
    public void shareInternetTogglesBluetoothTethering() throws Exception {
        MapsActivity activity = (MapsActivity) Launcher.start().get();
        activity.findViewById(R.id.wifi).performClick(); // no BluetoothPan here: the app keeps running

        Pan pan = new Pan();
        // The activity invokes its setTetheringOn and isTetheringOn Method fields on instance, so
        // a Pan with matching methods makes the wifi button toggle pan.on: first click on, second
        // click off.
        activity.instance = pan;
        activity.setTetheringOn = Pan.class.getMethod("setBluetoothTethering", boolean.class);
        activity.isTetheringOn = Pan.class.getMethod("isTetheringOn");
        activity.findViewById(R.id.wifi).performClick();
        assertTrue(pan.on);
        activity.findViewById(R.id.wifi).performClick();
        assertFalse(pan.on);
    }

    @Test
    public void bluetoothOffAsksToEnableIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Launcher.launch().setup() is used here instead of start(), with location granted
        // beforehand; the first activity started for a result is then the request to enable
        // Bluetooth.
        MapsActivity activity = (MapsActivity) Launcher.launch().setup().get();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(BluetoothState.REQUEST_ENABLE_BT, request.requestCode);
        // Refusing the request, a RESULT_CANCELED answer with no data, is answered with a toast.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth was not enabled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksBeforeClosingAndDestroyDisconnects() throws Exception {
        Probe.pair("Aries_0006", "00:11:22:33:44:61");
        ActivityController<? extends Activity> controller = Launcher.start();
        MapsActivity activity = (MapsActivity) controller.get();

        // Back does not close at once: it opens a confirmation dialog, and the activity is
        // finishing only after that is accepted.
        activity.onBackPressed();
        assertEquals("Closing Application", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Screen.confirm();
        assertTrue(activity.isFinishing());

        // Driving the lifecycle to destroy must stop the Bluetooth service entirely, STATE_NONE,
        // not just drop the link.
        controller.pause().stop().destroy();
        Launcher.idle();
        assertEquals(BluetoothState.STATE_NONE, activity.bt.getServiceState());
    }
}
