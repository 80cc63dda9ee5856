/*
 * Helpers the controller tests use to read a view's background resource, confirm the latest alert
 * dialog and fetch the map that the map fragment delivers, each letting main-thread work run
 * before returning.
 */
package rsi.aries.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Launcher;

import static org.robolectric.Shadows.shadowOf;

/** What the tests read off the screen, and the taps they make. */
class Screen {
    /**
     * Gives the resource id Robolectric recorded when the background drawable was created, for
     * comparing with an R.drawable value.
     */
    static int background(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static void confirm() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the tap lets work it starts on other threads post back and run before the
        // caller checks.
        Launcher.idle();
    }

    /** The map that the app's map fragment hands out. */
    static GoogleMap map(Activity activity) {
        // A one-slot array, because the anonymous callback cannot assign a captured local.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // Runs queued main-looper work so a posted callback can fill the slot; if none arrives,
        // null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }
}
