/*
 * Feeds probe reports into the connected activity and checks what the map and toolbar show.
 * AT+ARIESSTATE lines carry key=value pairs separated by semicolons, each key updating its own
 * part of the screen; AT+ARIESLOGS lines carry &-separated event fields that place level-coloured
 * markers and fill the event log table. Every test starts from the same setup, a paired probe, a
 * started activity and its map, and report() idles after each line so its effects are visible to
 * the next assertion.
 */
package rsi.aries.controller;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.Launcher;
import stubs.Probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rsi.aries.controller.Screen.background;

@RunWith(RobolectricTestRunner.class)
public class ProbeReportsTest {
    Probe probe;
    MapsActivity activity;
    GoogleMap map;

    @Before
    public void connect() throws Exception {
        probe = Probe.pair("Aries_0100", "00:11:22:33:44:AA");
        activity = (MapsActivity) Launcher.start().get();
        map = Screen.map(activity);
    }

    void report(String line) throws InterruptedException {
        probe.send(line);
        Launcher.idle();
    }

    /**
     * Joins the text of every cell in a table row, each followed by |, so a row reads like
     * 10:02:00|SDS Success|1|2|-80|3|.
     */
    String row(TableLayout table, int index) {
        TableRow row = (TableRow) table.getChildAt(index);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++)
            text.append(((TextView) row.getChildAt(i)).getText()).append('|');
        return text.toString();
    }

    @Test
    public void stateMovesTheProbeMarkerAndSetsTheIcons() throws Exception {
        // One report can set several values: gps_status 2 shows green, tetra_ready 2 blue,
        // call_active 1 green, and internet_status 1 with source eth0 the ethernet icon on the
        // wifi button.
        report("AT+ARIESSTATE=location=51.5,-0.12;location_source=0;gps_status=2;tetra_ready=2;call_active=1;internet_status=1;internet_source=eth0;");

        assertEquals(1, map.markers.size());
        // Later reports move this same marker rather than adding one, so the reference stays valid
        // below.
        Marker probeMarker = map.markers.get(0);
        assertEquals(R.drawable.ic_current_location, probeMarker.icon.resourceId);
        assertEquals(R.drawable.gps_green, background(activity, R.id.gps));
        assertEquals(R.drawable.radio_blue, background(activity, R.id.radio));
        assertEquals(R.drawable.call_green, background(activity, R.id.call));
        assertEquals(R.drawable.ic_ethernet, background(activity, R.id.wifi));

        // A move of 0.00005 degrees updates the marker but draws no track line, while the next
        // report, 0.0003 from the first point, draws one.
        report("AT+ARIESSTATE=location=51.50005,-0.12;");
        assertEquals(0, map.polylines.size());
        assertEquals(51.50005, probeMarker.getPosition().latitude, 1e-9);
        report("AT+ARIESSTATE=location=51.5003,-0.12;");
        assertEquals(1, map.polylines.size());
    }

    @Test
    public void eachValueSetsItsOwnIcon() throws Exception {
        // gps_status no longer falls through into tetra_ready
        report("AT+ARIESSTATE=tetra_ready=1;location_source=1;gps_status=0;");
        // With gps_status 0, location_source 1 shows the phone icon and 3 the manual one;
        // tetra_ready 1 is green and 0 red, and call_active 0 the plain call icon.
        assertEquals(R.drawable.radio_green, background(activity, R.id.radio));
        assertEquals(R.drawable.ic_gps_phone, background(activity, R.id.gps));
        report("AT+ARIESSTATE=location_source=3;gps_status=0;tetra_ready=0;call_active=0;");
        assertEquals(R.drawable.ic_gps_manual, background(activity, R.id.gps));
        assertEquals(R.drawable.radio_red, background(activity, R.id.radio));
        assertEquals(R.drawable.call, background(activity, R.id.call));

        // Each internet_source name maps to its own pair of icons, one for internet up and one for
        // down, checked pairwise by index.
        String[] sources = {"eth0", "bnep0", "rmnet0", "ppp0"};
        int[] on = {R.drawable.ic_ethernet, R.drawable.ic_bluetooth_connected, R.drawable.ic_mobile_data, R.drawable.wifi_active};
        int[] off = {R.drawable.ic_ethernet_off, R.drawable.ic_bluetooth_connected_off, R.drawable.ic_mobile_data_off, R.drawable.wifi_passive};
        for (int i = 0; i < sources.length; i++) {
            report("AT+ARIESSTATE=bluetooth_tethering=0;internet_status=1;internet_source=" + sources[i] + ";");
            assertEquals(sources[i], on[i], background(activity, R.id.wifi));
            report("AT+ARIESSTATE=bluetooth_tethering=0;internet_status=0;internet_source=" + sources[i] + ";");
            assertEquals(sources[i], off[i], background(activity, R.id.wifi));
        }
    }

    @Test
    public void locationSourceShowsTheTargetAndDropsTheManualMarker() throws Exception {
        // Source 3 shows the target button; switching back to 0 hides it and removes the manual
        // marker placed with it.
        report("AT+ARIESSTATE=location_source=3;");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.target).getVisibility());
        activity.findViewById(R.id.target).performClick();
        assertEquals(1, map.markers.size());

        report("AT+ARIESSTATE=location_source=0;");
        assertEquals(View.GONE, activity.findViewById(R.id.target).getVisibility());
        assertEquals(0, map.markers.size());
    }

    @Test
    public void withoutInternetTetheringIsTriedAndTheWarningShownOnceAfterTheCountdown() throws Exception {
        BluetoothTest.Pan pan = new BluetoothTest.Pan();
        // The activity's reflective tethering hook is pointed at a Pan, so the test can see
        // whether the app turned tethering on.
        activity.instance = pan;
        activity.setTetheringOn = BluetoothTest.Pan.class.getMethod("setBluetoothTethering", boolean.class);
        // No internet over rmnet0 while the probe asks for tethering.
        String noInternet = "AT+ARIESSTATE=internet_status=0;internet_source=rmnet0;bluetooth_tethering=1;";

        report(noInternet);
        assertTrue(pan.on);
        // Reports two to five bring no dialog; the sixth opens the warning and the seventh does
        // not open a second one.
        for (int i = 0; i < 4; i++)
            report(noInternet);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        report(noInternet);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth Tethering", shadowOf(warning).getTitle());
        report(noInternet);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // the probe not asking for tethering stops the countdown
        report("AT+ARIESSTATE=internet_status=0;internet_source=rmnet0;bluetooth_tethering=0;");
        assertEquals(-1, activity.tethering_warning_counter);
    }

    @Test
    public void eventsAreMarkedByLevelAndLoggedNewestFirst() throws Exception {
        // Levels run from weak to strong and map to red, yellow, light blue, light green and dark
        // green, while 3 and the event with no SR get the plain monitor icon. The seconds digit of
        // each time is the length of the level string.
        String[] levels = {"-101", "-95", "-85", "-75", "-60", "3"};
        int[] icons = {R.drawable.ic_monitor_red, R.drawable.ic_monitor_yellow, R.drawable.ic_monitor_lightblue,
                R.drawable.ic_monitor_lightgreen, R.drawable.ic_monitor_darkgreen, R.drawable.ic_monitor};
        for (String level : levels)
            report("AT+ARIESLOGS=TI=2026-12-16 10:00:0" + level.length() + "&ST=1&SI=1234&SF=390.0125&SR=" + level + "&SC=5&LA=51.5&LO=-0.12");
        report("AT+ARIESLOGS=TI=2026-12-16 10:00:09&ST=77&LA=51.5&LO=-0.12");
        for (int i = 0; i < icons.length; i++)
            assertEquals(levels[i], icons[i], map.markers.get(i).icon.resourceId);
        assertEquals(R.drawable.ic_monitor, map.markers.get(6).icon.resourceId);

        for (int i = 0; i < 5; i++)
            report("AT+ARIESLOGS=TI=2026-12-16 10:01:0" + i + "&ST=99");
        activity.findViewById(R.id.events).performClick();
        TableLayout table = activity.popupView.findViewById(R.id.event_logs);
        // One header row plus ten events, newest first: the five system events, the event of type
        // 77 at 10:00:09, then the level events down to -85 in row 10.
        assertEquals(1 + 10, table.getChildCount());
        assertEquals("10:01:04|System Event|", row(table, 1));
        assertEquals("10:00:09|Unknown Event|", row(table, 6));
        // After the time, with the date dropped, come the event name and the SI, SF, SR and SC
        // values.
        assertEquals("10:00:03|Call Setup Success|1234|390.0125|-85|5|", row(table, 10));

        // An event arriving while the window is open is added at the top, growing the table to
        // eleven rows.
        report("AT+ARIESLOGS=TI=2026-12-16 10:02:00&ST=30&SI=1&SF=2&SR=-80&SC=3");
        assertEquals(1 + 11, table.getChildCount());
        assertEquals("10:02:00|SDS Success|1|2|-80|3|", row(table, 1));
    }

    @Test
    public void clearRemovesEventMarkersAndTrackLines() throws Exception {
        // Two probe positions 0.001 degrees apart draw one track line, and the event adds a second
        // marker.
        report("AT+ARIESSTATE=location=51.5,-0.12;");
        report("AT+ARIESSTATE=location=51.501,-0.12;");
        report("AT+ARIESLOGS=ST=0&SR=-90&LA=51.5&LO=-0.12");
        assertEquals(2, map.markers.size());
        assertEquals(1, map.polylines.size());

        // Clear keeps only the probe's own marker.
        activity.findViewById(R.id.clear).performClick();
        assertEquals(1, map.markers.size());
        assertEquals(R.drawable.ic_current_location, map.markers.get(0).icon.resourceId);
        assertEquals(0, map.polylines.size());
    }
}
