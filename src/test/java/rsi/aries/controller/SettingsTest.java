/*
 * Robolectric tests of the settings dialog against a paired Probe. Before each test, connect pairs
 * the probe and starts the app through Launcher. open gives the probe a settings string and taps
 * the settings button. The tests then check the fields, edit some and call submit. submit reads
 * back the AT+ARIESPARAMS= line the probe receives, and the probe's settings and the application's
 * pending settings are checked against it.
 */
package rsi.aries.controller;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.TimeZone;

import stubs.Launcher;
import stubs.Probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Pairs are written as key=value, each ended by ';'. The first test expects exactly this
     * string back, in this order, with only the site_url value changed and without the airtracer
     * pair it was opened with.
     */
    static final String SETTINGS = "site_url=http://site.test/probe;tetra_type=2;accumulate_period=60;use_encryption=true;"
            + "ignore_slave_check=false;ignore_gsm_failure=true;bluetooth_tethering=true;location_source=2;encryption_type=1;"
            + "handover_timeout=30;tetra_collect_neighbour_info=1;suppress_switchoff=false;net_apn=internet;net_username=user;"
            + "net_password=secret;tetra_params_rate=5;tracking=true;tetra_vq_sds_mode=3;tetra_call_rate=20;"
            + "tetra_phone_number=1001;tetra_call_speech=1;tetra_call_gap_time=10;vq_min_distance=100;tetra_call_duration=15;"
            + "tetra_call_slot=2;tetra_sds_number=2002;tetra_sds_type=1;tetra_sds_mode=1;tetra_sds_burst=1;tetra_sds_count=4;"
            + "tetra_sds_text=hello;lte_enabled=true;lte_url=http://lte.test;lte_port=1;lte_params_rate=7;";

    Probe probe;
    ActivityController<?> controller;
    MapsActivity activity;

    @Before
    public void connect() throws Exception {
        // Paired before Launcher.start, because start connects only to a probe that is already
        // paired.
        probe = Probe.pair("Aries_0200", "00:11:22:33:44:BB");
        controller = Launcher.start();
        activity = (MapsActivity) controller.get();
    }

    /**
     * The string is set before the tap so it is what the app gets when the button fetches
     * settings. Launcher.idle then runs main-thread work until quiet, so popupView is built before
     * it is returned.
     */
    View open(String settings) throws InterruptedException {
        probe.settings = settings;
        activity.findViewById(R.id.settings).performClick();
        Launcher.idle();
        return activity.popupView;
    }

    /**
     * Waits up to 2000 for the submitted line, then empties received so a later awaitLine cannot
     * match this line again.
     */
    String submit(View dialog) throws InterruptedException {
        dialog.findViewById(R.id.button_submit).performClick();
        String sent = probe.awaitLine("AT+ARIESPARAMS=", 2000);
        probe.received.clear();
        return sent;
    }

    @Test
    public void settingsComeFromTheProbeAndGoBackChanged() throws Exception {
        View dialog = open(SETTINGS + "airtracer=true;");

        assertEquals(SETTINGS + "airtracer=true;", MyApplication.getApplication().getCurrentSettings());
        assertTrue(activity.popupWindow.isShowing());
        assertEquals("internet", ((EditText) dialog.findViewById(R.id.net_apn)).getText().toString());
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.location_source)).getSelectedItemPosition());
        assertTrue(((CheckBox) dialog.findViewById(R.id.tetra_call_enabled)).isChecked());
        TabHost tabs = dialog.findViewById(R.id.tabHost);
        // With airtracer=true the fifth tab (index 4) is visible; the next test opens with
        // airtracer=false and finds it GONE.
        assertEquals(View.VISIBLE, tabs.getTabWidget().getChildTabViewAt(4).getVisibility());

        ((EditText) dialog.findViewById(R.id.site_url)).setText("http://other.test");
        String sent = submit(dialog);
        // SETTINGS with only the site value swapped, so the line has no airtracer pair.
        String expected = "AT+ARIESPARAMS=" + SETTINGS.replace("http://site.test/probe", "http://other.test");
        assertEquals(expected, sent);
        // Pending settings keep the whole command, while the probe keeps only what follows the
        // 15-character prefix as its new settings.
        assertEquals(expected, MyApplication.getApplication().getPendingSettings());
        assertEquals(expected.substring("AT+ARIESPARAMS=".length()), probe.settings);
    }

    @Test
    public void tetheringAndSwitchOffMapBothWays() throws Exception {
        View dialog = open("bluetooth_tethering=false;suppress_switchoff=true;tetra_call_rate=0;airtracer=false;");
        TabHost tabs = dialog.findViewById(R.id.tabHost);
        assertEquals(View.GONE, tabs.getTabWidget().getChildTabViewAt(4).getVisibility());
        ((EditText) dialog.findViewById(R.id.tetra_call_rate)).setText("9");

        String sent = submit(dialog);
        // Both values come back exactly as they were opened, each as a complete ';'-bounded pair.
        assertTrue(sent, sent.contains(";bluetooth_tethering=false;"));
        assertTrue(sent, sent.contains(";suppress_switchoff=true;"));
        // The 9 typed into tetra_call_rate is not sent: opened with tetra_call_rate=0, the line
        // still carries 0.
        assertTrue(sent, sent.contains(";tetra_call_rate=0;"));
    }

    @Test
    public void sessionTextTellsTheSessionState() throws Exception {
        // The expected texts hold clock times, which depend on the default zone; the syslogs stop
        // value is 3600 seconds after its start, one hour later in the text.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        View dialog = open("airtracer_session_name=AT01;airtracer_stop_trigger_number=7;airtracer_split_files=15;"
                + "airtracer_count=-1;airtracer_running=-1;syslogs_session_name=SL01;syslogs_session_start_time=1797415200;"
                + "syslogs_start_trigger=1;syslogs_start_date=1797415200;syslogs_stop_trigger=1;syslogs_stop_date=1797418800;"
                + "syslogs_split_files=30;syslogs_count=3;syslogs_running=1;");

        // With no start trigger key the text reads "Start when possible.", and stop number 7
        // becomes the file-count trigger. Count and running of -1 leave out the start time and the
        // last two lines, which the syslogs text shows for count 3 and running 1.
        assertEquals("Current Session Name: AT01\nSession actual start time: Not started yet.\n"
                        + "Start trigger: Start when possible.\nEnd trigger: Number of files reaches 7\nSplit files by: 15 minutes.\n",
                ((TextView) dialog.findViewById(R.id.airtracer_info)).getText().toString());
        assertEquals("Current Session Name: SL01\nSession actual start time: Wed, 16 Dec 2026 10:00:00\n"
                        + "Start trigger: Start at Wed, 16 Dec 2026 10:00:00\nEnd trigger: Stop at Wed, 16 Dec 2026 11:00:00\n"
                        + "Split files by: 30 minutes.\nNumber of files generated: 3\nSession Active: TRUE\n",
                ((TextView) dialog.findViewById(R.id.syslogs_info)).getText().toString());

        dialog = open("");
        assertEquals("No Session currently configured.", ((TextView) dialog.findViewById(R.id.airtracer_info)).getText().toString());
    }

    @Test
    public void newSessionsAreSubmittedWithTheirTriggers() throws Exception {
        View dialog = open(SETTINGS);
        ((CheckBox) dialog.findViewById(R.id.syslogs_enable)).setChecked(true);
        Spinner stop = dialog.findViewById(R.id.syslogs_stop_trigger);
        stop.setSelection(1);
        // Calling the listener directly makes the dialog switch its inputs now, since setSelection
        // alone does not call it before a layout pass.
        stop.getOnItemSelectedListener().onItemSelected(stop, null, 1, 1);
        assertEquals(View.GONE, dialog.findViewById(R.id.syslogs_stop_trigger_number).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.syslogs_stop_trigger_date).getVisibility());
        ((Spinner) dialog.findViewById(R.id.syslogs_split_files)).setSelection(2);

        String sent = submit(dialog);
        // The session pairs follow the last SETTINGS pair: an 8-character alphanumeric name, start
        // trigger 0, stop trigger 1 with an empty number, and split position 2 sent as 15. Both
        // dates are sent as digits.
        assertTrue(sent, sent.matches(".*;lte_params_rate=7;syslogs_session_name=[A-Za-z0-9]{8};syslogs_start_trigger=0;"
                + "syslogs_stop_trigger=1;syslogs_stop_trigger_number=;syslogs_split_files=15;syslogs_start_date=\\d+;syslogs_stop_date=\\d+;"));
    }

    @Test
    public void renewAsksAgainAndRotationKeepsTheDialog() throws Exception {
        View dialog = open(SETTINGS);
        // Clearing makes sure the query awaited below was sent after the Renew tap.
        probe.received.clear();
        dialog.findViewById(R.id.button_renew).performClick();
        assertEquals("AT+ARIESPARAMS?", probe.awaitLine("AT+ARIESPARAMS?", 2000));
        Launcher.idle();
        assertTrue(activity.popupWindow.isShowing());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The same instance after the change shows the activity was not recreated, so the popup
        // checked is the one opened before.
        assertSame(activity, controller.get());
        assertTrue(activity.popupWindow.isShowing());
        TabHost tabs = activity.popupView.findViewById(R.id.tabHost);
        // A pending layout on the current tab's content shows the dialog is laid out again for the
        // new orientation.
        assertTrue(((ViewGroup) tabs.getCurrentView()).getChildAt(0).isLayoutRequested());
    }
}
