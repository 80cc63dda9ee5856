package rsi.aries.controller;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import stubs.Launcher;
import stubs.OverlayServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /**
     * A real image from the app's resources, served as layer 71 and later compared byte for byte
     * with the saved copy.
     */
    static final File PNG = new File("src/main/res/drawable/ic_download.png");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    OverlayServer server;
    File data;
    MapsActivity activity;

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Before
    public void serve() throws Exception {
        // Folder 7 is one overlay with two layers; only 71 gets a PNG, so 72 must be left out of
        // the list the app shows.
        File overlay = folder.newFolder("7");
        write(new File(overlay, "overlay.properties"), "name=Town centre\n");
        write(new File(overlay, "71.properties"), "name=Ground floor\nbbox=-0.13,51.49,-0.11,51.51\n");
        Files.copy(PNG.toPath(), new File(overlay, "71.png").toPath());
        write(new File(overlay, "72.properties"), "name=First floor\nbbox=-0.13,51.49,-0.11,51.51\n");
        // Only surveyor with pa55 is accepted, which the wrong-password sign-in relies on;
        // server.url() gives the address written into the settings.
        server = new OverlayServer(0, folder.getRoot(), "surveyor", "pa55");
        // Where the app keeps its settings and downloaded overlays on shared storage.
        data = new File(Environment.getExternalStorageDirectory(), "Android/data/rsi.aries.controller");
    }

    @After
    public void stop() {
        // Each test gets its own server, stopped here even when the test already stopped it to
        // have no answer.
        server.stop();
    }

    /**
     * Opens the layers popup, chooses add overlay, types only the password, since username and URL
     * come prefilled from the settings, and signs in; after idle() the popup holds the overlay
     * list, which is returned.
     */
    View signIn(String password) throws Exception {
        activity.findViewById(R.id.layers).performClick();
        activity.popupView.findViewById(R.id.add_overlay).performClick();
        ((EditText) activity.popupView.findViewById(R.id.password)).setText(password);
        activity.popupView.findViewById(R.id.sign_in).performClick();
        Launcher.idle();
        return activity.popupView;
    }

    void start() throws Exception {
        // The settings file holds JSON despite its .xml name; its old password lets the test see
        // that a sign-in replaces it.
        write(new File(data, "settings.xml"), "{\"username\":\"surveyor\",\"password\":\"old\",\"server_url\":\"" + server.url() + "\"}");
        activity = (MapsActivity) Launcher.start().get();
    }

    @Test
    public void signInIsFilledFromTheSettings() throws Exception {
        start();
        // Reopening the form after one sign-in shows the password just used, not the old one from
        // the file.
        signIn("pa55");
        activity.findViewById(R.id.layers).performClick();
        activity.popupView.findViewById(R.id.add_overlay).performClick();

        assertEquals("surveyor", ((EditText) activity.popupView.findViewById(R.id.username)).getText().toString());
        assertEquals("pa55", ((EditText) activity.popupView.findViewById(R.id.password)).getText().toString());
        assertEquals(server.url(), ((EditText) activity.popupView.findViewById(R.id.url)).getText().toString());
        // the password is kept out of the settings file on the shared storage
        assertFalse(new JSONObject(read(new File(data, "settings.xml"))).has("password"));
    }

    @Test
    public void listShowsTheServersLayersAndIsSaved() throws Exception {
        start();
        // A wrong password makes the list request fail, reported by a toast.
        signIn("wrong");
        assertEquals("Could not get overlay list", ShadowToast.getTextOfLatestToast());

        // With the latch set the server's answer is held back until countDown() below.
        server.held = new CountDownLatch(1);
        signIn("pa55");
        assertEquals(1, ShadowToast.shownToastCount()); // a slow server holds no screen
        server.held.countDown();
        Launcher.idle();
        View list = activity.popupView;
        LinearLayout overlays = list.findViewById(R.id.overlay_list);
        assertEquals("Town centre", ((TextView) overlays.getChildAt(0)).getText().toString());
        assertEquals(2, overlays.getChildCount()); // layer 72 has no PNG on the server
        // Each layer's view gets the layer id, 71, as its view id, which downloadButton and the
        // checkbox lookups rely on.
        assertEquals("Ground floor", ((TextView) list.findViewById(71)).getText().toString());
        // The fetched list is also cached per domain, here 127.0.0.1.
        assertTrue(read(new File(data, "overlays/127.0.0.1/overlays.xml")).contains("\"Ground floor\""));

        // Once the server is stopped, sign-in shows the same failure toast as a wrong password.
        server.stop();
        signIn("pa55");
        assertEquals("Could not get overlay list", ShadowToast.getTextOfLatestToast());
    }

    View downloadButton(View list) {
        // Walks from layer 71's view to its row, then to the row's second child group, whose first
        // child is the download button; a change to that row layout breaks these tests.
        return ((ViewGroup) ((ViewGroup) list.findViewById(71).getParent()).getChildAt(1)).getChildAt(0);
    }

    @Test
    public void downloadSavesTheLayerInfoAndImage() throws Exception {
        start();
        View button = downloadButton(signIn("pa55"));
        // Swapping the AsyncTask executor for a paused one lets the test run the download steps
        // one at a time: runNext completes the info request, and the main looper must idle to
        // deliver its result before the files are checked.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        button.performClick();
        executor.runNext();
        shadowOf(Looper.getMainLooper()).idle();

        // At this midpoint the info file already exists and the dialog is still up, since the
        // image task has not run yet.
        assertEquals(71, new JSONObject(read(new File(data, "overlays/127.0.0.1/71.xml"))).getJSONObject("layer").getInt("id"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // runAll runs the remaining image download; afterwards the saved PNG matches the served
        // one and the dialog is closed.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(Files.readAllBytes(PNG.toPath()), Files.readAllBytes(new File(data, "overlays/127.0.0.1/71.png").toPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadWithoutAnswerSaysSo() throws Exception {
        start();
        View button = downloadButton(signIn("pa55"));
        // Stopping the server after the list is shown makes the layer info request fail, and no
        // info file may be left behind.
        server.stop();
        button.performClick();
        Launcher.idle();

        assertEquals("Could not get overlay info", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(data, "overlays/127.0.0.1/71.xml").exists());
    }

    /**
     * Seeds the files a finished download leaves: the cached list naming layers 71 and 72, the
     * layer's info with its bbox and shown flag, and its PNG. The bbox order is west, south, east,
     * north, so [-0.13,51.49,-0.11,51.51] gives a southwest corner of (51.49, -0.13) and a
     * northeast corner of (51.51, -0.11).
     */
    void downloaded(String id, boolean shown) throws Exception {
        File dir = new File(data, "overlays/127.0.0.1");
        write(new File(dir, "overlays.xml"), "{\"overlays\":[{\"id\":7,\"name\":\"Town centre\",\"layers\":["
                + "{\"id\":71,\"name\":\"Ground floor\"},{\"id\":72,\"name\":\"First floor\"}]}]}");
        write(new File(dir, id + ".xml"), "{\"layer\":{\"id\":" + id + ",\"name\":\"Floor\",\"bbox\":[-0.13,51.49,-0.11,51.51]},\"shown\":" + shown + "}");
        Files.copy(PNG.toPath(), new File(dir, id + ".png").toPath());
    }

    @Test
    public void layersWindowSetsTheMapAndShowsHidesAndDeletesLayers() throws Exception {
        downloaded("71", false);
        start();
        // Screen.map gives the activity's map, whose markers, polylines and groundOverlays lists
        // the tests read directly.
        GoogleMap map = Screen.map(activity);
        activity.findViewById(R.id.layers).performClick();
        View layers = activity.popupView;
        assertTrue(((RadioButton) layers.findViewById(R.id.googleLayerNormal)).isChecked());
        layers.findViewById(R.id.googleLayerSattelite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // Clicking the indoor box turns indoor display off, so it starts on.
        layers.findViewById(R.id.googleIndoor).performClick();
        assertFalse(map.isIndoorEnabled());

        // The checkbox state comes from the stored shown flag, false here; each click both draws
        // or removes the ground overlay and rewrites shown in 71.xml.
        CheckBox layer = layers.findViewById(71);
        assertFalse(layer.isChecked());
        layer.performClick();
        LatLngBounds bounds = map.groundOverlays.get(0).bounds;
        assertEquals(51.49, bounds.southwest.latitude, 0);
        assertEquals(-0.11, bounds.northeast.longitude, 0);
        File info = new File(data, "overlays/127.0.0.1/71.xml");
        assertTrue(new JSONObject(read(info)).getBoolean("shown"));
        layer.performClick();
        assertEquals(0, map.groundOverlays.size());
        assertFalse(new JSONObject(read(info)).getBoolean("shown"));

        // The layer is shown again before deleting, so the delete is seen to remove its ground
        // overlay as well as the PNG, and to close the popup.
        layer.performClick();
        ((ViewGroup) ((ViewGroup) layer.getParent()).getChildAt(1)).getChildAt(0).performClick();
        assertFalse(new File(data, "overlays/127.0.0.1/71.png").exists());
        assertEquals(0, map.groundOverlays.size());
        assertFalse(activity.popupWindow.isShowing());
    }

    @Test
    public void shownLayersAreDrawnAgainOnStart() throws Exception {
        // Only layer 71 is stored as shown, so one overlay is drawn at start, with its northeast
        // latitude 51.51 taken from the bbox.
        downloaded("71", true);
        downloaded("72", false);
        start();

        GoogleMap map = Screen.map(activity);
        assertEquals(1, map.groundOverlays.size());
        assertEquals(51.51, map.groundOverlays.get(0).bounds.northeast.latitude, 0);
    }

    @Test
    public void domainNameDropsWwwAndPort() {
        assertEquals("maps.test", MapsActivity.getDomainName("https://www.maps.test:8443/tiles"));
        assertEquals("127.0.0.1", MapsActivity.getDomainName("http://127.0.0.1:8080"));
        assertEquals("unknown", MapsActivity.getDomainName("http://bad host"));
    }
}
