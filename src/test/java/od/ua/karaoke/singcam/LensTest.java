/*
 * Robolectric tests of how the camera streamer lists, chooses and zooms lenses: the page's
 * setLens/flip/setFacing bridge calls and their saved choice across a restart, zoom keys held and
 * released within a lens's range, and which cameras are kept out of the list. Cameras come either
 * from Phone.setUp or from CameraCharacteristics added to the shadow CameraManager. The "lenses"
 * array of the streamer state is compared as the compact string built by lenses().
 */
package od.ua.karaoke.singcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class LensTest {
    /**
     * Closes every activity a test started, so that none keeps running into the next test.
     */
    @After public void close() { Hall.closeAll(); }

    private static String lenses(JSONObject state) throws Exception {
        JSONArray a = state.getJSONArray("lenses");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            JSONObject l = a.getJSONObject(i);
            sb.append(i == 0 ? "" : " ").append(l.getString("facing")).append(':').append(l.getString("key"))
                .append('=').append(l.getString("label")).append(l.getBoolean("wide") ? "(wide)" : "");
        }
        return sb.toString();
    }

    @Test public void lensesChosenFromPageSavedAndChosenAgainAtNextStart() throws Exception {
        Phone.setUp();
        Hall h = new Hall((String) null);
        // A key with "@" picks a zoom ratio on a camera id, so the back wide entry and the back 1×
        // entry are both on camera 0.
        assertEquals("front:1=1× back:0@0.6=0,6×(wide) back:0=1× back:2=3×", lenses(h.state()));
        h.call("setLens", "2");
        assertEquals("2", h.state().getString("lens"));
        assertEquals("2", h.prefs().getString("lens", null));
        // An unknown key is ignored, and the saved lens stays "2".
        h.call("setLens", "9");
        assertEquals("unknown key keeps the lens", "2", h.prefs().getString("lens", null));
        // Flipping to the front saves the front lens key "1" in place of the back one.
        h.call("flip", null);
        assertTrue(h.state().getBoolean("front"));
        assertEquals("1", h.prefs().getString("lens", null));
        h.call("setFacing", "back");
        // Choosing the back side selects its main lens "0", not the last back lens used.
        assertEquals("back main lens", "0", h.state().getString("lens"));
        // "user" counts as the front side, as the saved front flag shows.
        h.call("setFacing", "user");
        assertTrue(h.prefs().getBoolean("front", false));
        h.call("setLens", "0@0.6");
        // The wide lens's zoom is applied once the camera opens, so the test polls for it.
        Hall.until("wide lens open at its zoom", () -> h.state().getDouble("zoom") == 0.6);
        h.ac.pause().stop().destroy();

        // A fresh launch reads the saved key and opens it again at its zoom.
        Hall again = new Hall((String) null);
        assertEquals("0@0.6", again.state().getString("lens"));
        Hall.until("zoom 0.6", () -> again.state().getDouble("zoom") == 0.6);
    }

    @Test public void zoomGrowsWhileHeldStopsOnReleaseWithinRange() throws Exception {
        Phone.setUp();
        Hall h = new Hall((String) null);
        // bokehInfo starting with "camera 0:" is the sign that camera 0 has opened.
        Hall.until("camera open", () -> h.state().getString("bokehInfo").startsWith("camera 0:"));
        assertEquals(1.0, h.state().getDouble("zoom"), 0);
        // Key down with repeat count 0 starts zooming, and the zoom keeps growing while the key is
        // held.
        h.ac.get().dispatchKeyEvent(Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN, 0));
        Hall.idle(600);
        // A repeat (count 1) neither restarts nor speeds the zoom, and key up stops it.
        h.ac.get().dispatchKeyEvent(Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN, 1));
        h.ac.get().dispatchKeyEvent(Phone.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ZOOM_IN, 0));
        Hall.idle(100);
        double held = h.state().getDouble("zoom");
        // About 700 ms of holding lands between 1.3× and 3×.
        assertTrue("zoom " + held, held > 1.3 && held < 3);
        Hall.idle(400);
        assertEquals("stopped on release", held, h.state().getDouble("zoom"), 0);
        // The whole hold reaches the page as a single "zoom" key, whatever the number of key
        // events.
        assertEquals(MainActivityTest.keys(h), java.util.List.of("zoom"));
        h.ac.get().dispatchKeyEvent(Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN, 0));
        // Zoom keeps growing up to 10 and stops there.
        Hall.until("zoom reaches the lens's top", () -> h.state().getDouble("zoom") == 10);
        h.ac.get().dispatchKeyEvent(Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_OUT, 0));
        // Zooming out stops at 1×, not at the wide lens's lower ratio.
        Hall.until("zoom back to 1×, not below", () -> h.state().getDouble("zoom") == 1);
        Hall.idle(200);
        assertEquals(1.0, h.state().getDouble("zoom"), 0);
    }

    /**
     * Registers the characteristics under id in the shadow CameraManager, before any streamer
     * reads the camera list.
     */
    private static void add(String id, CameraCharacteristics c) {
        CameraManager cm = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera(id, c);
    }

    /**
     * Only 0 and 6 are listed: monochrome (1), near-infrared (2), external (3) and depth-only (4)
     * are skipped. 5 and 7 repeat the 1× and 3× labels of 0 and 6 and are left out, so the earlier
     * id of each label is kept.
     */
    @Test public void monoIrExternalAndIncompatibleCamerasAndSecondOneXLeftOut() throws Exception {
        add("0", Phone.camera(CameraCharacteristics.LENS_FACING_BACK, 5.6f, 7.0f, 1f, 8f, 90));
        CameraCharacteristics mono = Phone.camera(CameraCharacteristics.LENS_FACING_BACK, 12f, 5f, 1f, 8f, 90);
        shadowOf(mono).set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO);
        add("1", mono);
        CameraCharacteristics ir = Phone.camera(CameraCharacteristics.LENS_FACING_FRONT, 3f, 4f, 1f, 1f, 270);
        shadowOf(ir).set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR);
        add("2", ir);
        add("3", Phone.camera(CameraCharacteristics.LENS_FACING_EXTERNAL, 4f, 5f, 1f, 1f, 0));
        CameraCharacteristics depth = Phone.camera(CameraCharacteristics.LENS_FACING_BACK, 2f, 5f, 1f, 1f, 90);
        shadowOf(depth).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{ CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT });
        add("4", depth);
        add("5", Phone.camera(CameraCharacteristics.LENS_FACING_BACK, 5.7f, 7.0f, 1f, 8f, 90));   // ещё один «1×»
        add("6", Phone.camera(CameraCharacteristics.LENS_FACING_BACK, 12f, 5f, 1f, 8f, 90));      // 3×
        add("7", Phone.camera(CameraCharacteristics.LENS_FACING_BACK, 12.1f, 5f, 1f, 8f, 90));    // тоже «3×»
        // Built directly with the application context and a null second argument; no activity is
        // involved.
        CamStreamer cam = new CamStreamer(RuntimeEnvironment.getApplication(), null);
        assertEquals("back:0=1× back:6=3×", lenses(cam.state()));
        cam.release();
    }

    @Test public void withoutSensorDataRatioIsTheZoomAndSideWithoutLensesFallsBack() throws Exception {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(c).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            new int[]{ CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE });
        shadowOf(c).set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new android.util.Range<>(0.5f, 4f));
        add("0", c);
        CamStreamer cam = new CamStreamer(RuntimeEnvironment.getApplication(), null);
        // With no sensor data, the zoom ratio range alone yields a wide 0,5× entry next to the 1×
        // entry.
        assertEquals("back:0@0.5=0,5×(wide) back:0=1×", lenses(cam.state()));
        cam.setFront(true);
        // With no front lens, setFront still switches the side, but lensKey is empty and
        // setLens(null) is refused.
        assertTrue("no front lens: chosen by side", cam.isFront());
        assertEquals("", cam.lensKey());
        assertFalse(cam.setLens(null));
        cam.release();
    }
}
