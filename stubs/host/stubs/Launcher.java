// Starts the app the way Android does, by the launcher activity of its manifest, under Robolectric
// (the Android host here), with the probe stand-in paired; run by itself it saves the screen as
// target/screen.png (see the README).
package stubs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** Builds the launcher activity from the launch intent that the package manager gives. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent);
    }

    /** Bluetooth on, the app started and its map ready; a probe paired before connects. */
    public static ActivityController<? extends Activity> start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<? extends Activity> controller = launch().setup();
        idle();
        return controller;
    }

    /** Runs what is posted to the main thread, waiting for work on other threads until nothing more comes. */
    public static void idle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int round = 0, quiet = 0; round < 5 || quiet < 3; round++) {
            Thread.sleep(50);
            quiet = looper.isIdle() ? quiet + 1 : 0;
            looper.idle();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveScreen() throws Exception {
        Probe probe = Probe.pair("Aries_0001", "00:11:22:33:44:55");
        probe.state.put("location_source", "0");
        probe.state.put("gps_status", "2");
        probe.state.put("tetra_ready", "1");
        probe.state.put("internet_status", "1");
        probe.state.put("internet_source", "rmnet0");
        Activity activity = start().get();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
