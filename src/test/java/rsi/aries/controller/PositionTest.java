/*
 * Checks how the app handles location: the fine-location permission flow at start, and the NMEA
 * $GPRMC sentences it sends to the probe from phone fixes or from a point picked on the map. The
 * probe chooses the source through the AT+ARIESSTATE location_source value, so each case sends
 * that first and idles before simulating a fix. checked() validates each received sentence's
 * checksum and strips it, so the regular expressions match only the fields; time and date are
 * matched as any six digits since they follow the clock.
 */
package rsi.aries.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Launcher;
import stubs.Probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    /** Checks the sentence's checksum, over the characters between $ and *, and returns the sentence without it. */
    static String checked(String sentence) {
        // The checksum is the XOR of every character after $ and before *, printed as two
        // uppercase hex digits; for $AB*03, 'A' (0x41) XOR 'B' (0x42) is 0x03. A sentence with no
        // * makes substring throw, which also fails the test.
        int star = sentence.indexOf('*');
        int checksum = 0;
        for (char c : sentence.substring(1, star).toCharArray())
            checksum ^= c;
        assertEquals(sentence, String.format("%02X", checksum), sentence.substring(star + 1));
        return sentence.substring(0, star);
    }

    @Test
    public void locationPermissionIsAskedThenGrantedOrDenied() throws Exception {
        ActivityController<?> controller = Launcher.start();
        MapsActivity activity = (MapsActivity) controller.get();
        GoogleMap map = Screen.map(activity);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 is the one the test then answers through onRequestPermissionsResult.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(1, FINE, new int[]{PackageManager.PERMISSION_DENIED});
        // The test pauses and resumes before looking for the denial, then finds the fragment
        // tagged dialog showing and my-location still off.
        controller.pause().resume();
        DialogFragment denied = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(denied.getDialog().isShowing());
        assertFalse(map.isMyLocationEnabled());
        denied.dismiss();
        Launcher.idle();
        // Dismissing the denial dialog leaves the activity finishing.
        assertTrue(activity.isFinishing());

        // Granting afterwards, on the same activity, enables my-location on the map, and one GPS
        // update request is then registered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        activity.onRequestPermissionsResult(1, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(map.isMyLocationEnabled());

        // the phone's fixes are asked for until the screen is gone
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /**
     * Speed 1.5 and bearing 90 reappear as the 1.5 and 90.0 fields of the expected sentences.
     */
    Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(1.5f);
        location.setBearing(90f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void phoneFixesReachTheProbeAsSentences() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        Probe probe = Probe.pair("Aries_0300", "00:11:22:33:44:CC");
        MapsActivity activity = (MapsActivity) Launcher.start().get();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        probe.send("AT+ARIESSTATE=location_source=1;");
        Launcher.idle();
        shadowOf(locations).simulateLocation(fix(51.5, -0.12, 5f));
        Launcher.idle();
        // Source 1 with a 5 m fix gives status A; 51.5 becomes 5130.0000000 (51 degrees plus 0.5 ×
        // 60 = 30 minutes) and -0.12 becomes 00007.2000000,W (0.12 × 60 = 7.2 minutes), degrees
        // padded to two digits for latitude and three for longitude.
        String sentence = checked(probe.awaitLine("$GPRMC", 2000));
        assertTrue(sentence, sentence.matches("\\$GPRMC,\\d{6},A,5130\\.0000000,N,00007\\.2000000,W,1\\.5,90\\.0,\\d{6},,,A"));

        // Received lines are cleared so the next awaitLine cannot match the previous sentence.
        probe.received.clear();
        probe.send("AT+ARIESSTATE=location_source=2;");
        Launcher.idle();
        shadowOf(locations).simulateLocation(fix(-33.75, 151.5, 250f));
        Launcher.idle();
        // Source 2 with a 250 m fix gives status V; -33.75 gives 3345 S and 151.5 gives 15130 E,
        // and the target button is visible with this source.
        sentence = checked(probe.awaitLine("$GPRMC", 2000));
        assertTrue(sentence, sentence.matches("\\$GPRMC,\\d{6},V,3345\\.0000000,S,15130\\.0000000,E,1\\.5,90\\.0,\\d{6},,,A"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.target).getVisibility());

        probe.received.clear();
        probe.send("AT+ARIESSTATE=location_source=3;");
        Launcher.idle();
        shadowOf(locations).simulateLocation(fix(51.5, -0.12, 5f));
        Launcher.idle();
        // With source 3, phone fixes are not forwarded, so awaitLine returns null after 300 ms.
        assertNull(probe.awaitLine("$GPRMC", 300));
    }

    @Test
    public void manualPointIsSentFromTheMapCentre() throws Exception {
        Probe probe = Probe.pair("Aries_0301", "00:11:22:33:44:CD");
        MapsActivity activity = (MapsActivity) Launcher.start().get();
        GoogleMap map = Screen.map(activity);
        probe.send("AT+ARIESSTATE=location_source=3;");
        Launcher.idle();

        map.setCameraTarget(new LatLng(-12.5, -45.25));
        // Clicking the target drops a marker at the camera centre and sends it as a fix with speed
        // and bearing 0: -12.5 is 12 degrees 30 minutes S and -45.25 is 045 degrees 15 minutes W.
        activity.findViewById(R.id.target).performClick();
        assertEquals(-12.5, map.markers.get(0).getPosition().latitude, 0);
        String sentence = checked(probe.awaitLine("$GPRMC", 2000));
        assertTrue(sentence, sentence.matches("\\$GPRMC,\\d{6},A,1230\\.0000000,S,04515\\.0000000,W,0\\.0,0\\.0,\\d{6},,,A"));
    }
}
