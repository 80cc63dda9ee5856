/*
 * Start-up tests under Robolectric. With Bluetooth on, the launch intent opens MapsActivity, its
 * Bluetooth service is set up, the six status and layer buttons show and the settings button is
 * hidden. With Bluetooth unsupported, the app shows a toast and finishes.
 */
package rsi.aries.controller;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import stubs.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheMapScreen() throws Exception {
        Activity activity = Launcher.start().get();

        assertTrue(activity instanceof MapsActivity);
        assertFalse(activity.isFinishing());
        assertTrue(((MapsActivity) activity).bt.isServiceAvailable());
        for (int id : new int[]{R.id.bluetooth, R.id.gps, R.id.radio, R.id.call, R.id.wifi, R.id.layers})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settings).getVisibility());
    }

    @Test
    public void withoutBluetoothTheAppCloses() throws Exception {
        // Set before launching so the activity already lacks Bluetooth support when it is created.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity activity = Launcher.launch().create().get();

        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
