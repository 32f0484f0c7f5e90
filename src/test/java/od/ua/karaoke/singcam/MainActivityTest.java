/*
 * Robolectric tests of MainActivity: deep links opening the page and the saved address, the camera
 * permission asked once on resume, the once-a-second state push to the page's script hook, and how
 * remote keys are split between the camera, the page and the system. Phone.setUp runs before each
 * test and Hall.closeAll after it.
 */
package od.ua.karaoke.singcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void phone() { Phone.setUp(); }
    @After public void close() { Hall.closeAll(); }

    @Test public void siteLinkOpensPageAndIsSavedWithoutDjAndAuto() {
        Hall h = new Hall("djsingcam://open?u=" + Uri.encode("https://karaoke.od.ua/cam?dj=7&auto=1&room=2"));
        // The loaded address gains app=1.
        assertEquals("https://karaoke.od.ua/cam?dj=7&auto=1&room=2&app=1", h.page.getLastLoadedUrl());
        // The saved address drops dj and auto.
        assertEquals("https://karaoke.od.ua/cam?room=2", h.prefs().getString("url", null));
        // A new intent to the running activity loads the second link as given.
        h.ac.newIntent(link("https://karaoke.od.ua/b?app=2"));
        assertEquals("second link reaches the running activity", "https://karaoke.od.ua/b?app=2", h.page.getLastLoadedUrl());
        // Another host and a plain http link are both refused, so the earlier page stays loaded.
        for (String other : new String[]{ "https://evil.example/cam", "http://karaoke.od.ua/cam" }) {
            h.ac.newIntent(link(other));
            assertEquals("not loaded: " + other, "https://karaoke.od.ua/b?app=2", h.page.getLastLoadedUrl());
        }
        h.ac.pause().stop().destroy();

        Hall again = new Hall((String) null);
        assertEquals("https://karaoke.od.ua/b?app=2", again.page.getLastLoadedUrl());
        // A launch without a link reloads the saved address, and the TextView stays hidden.
        assertEquals(View.GONE, Phone.find(again.ac.get().getWindow().getDecorView(), TextView.class).getVisibility());
        again.prefs().edit().putString("url", "http://localhost/cam").commit();     // збережено старою версією
        again.ac.pause().stop().destroy();

        Hall none = new Hall("djsingcam://open?u=ftp://x");
        // An unaccepted link scheme, with an http address in prefs, loads nothing and shows the
        // TextView instead.
        assertEquals(null, none.page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, Phone.find(none.ac.get().getWindow().getDecorView(), TextView.class).getVisibility());
    }

    /**
     * Wraps the encoded address in the u parameter of the app's own link scheme.
     */
    private static Intent link(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse("djsingcam://open?u=" + Uri.encode(url))); }

    @Test public void cameraIsAskedOnResumeAndStartsOnceAllowed() throws Exception {
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).create();
        // The preview TextureView gets a SurfaceTexture before start, so the camera could start
        // once the permission is granted.
        Phone.find(ac.get().getWindow().getDecorView(), TextureView.class).setSurfaceTexture(new SurfaceTexture(0));
        ac.start().resume().visible();
        var req = shadowOf(ac.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, req.requestedPermissions[0]);
        ac.pause().resume();                              // так робить вікно дозволу
        // The same request object shows the permission was not asked again after the second
        // resume.
        assertSame("asked once, not on every resume", req, shadowOf(ac.get()).getLastRequestedPermission());
        Hall h = new Hall(ac);
        Hall.idle(300);
        // An empty bokehInfo means no camera has been opened yet.
        assertEquals("no camera before it is allowed", "", h.state().getString("bokehInfo"));
        Phone.allowCamera(ac.get());
        Hall.until("camera 0 opened", () -> h.state().getString("bokehInfo").startsWith("camera 0:"));
    }

    @Test public void statePushedEverySecondWhileResumedAndBridgeAnswers() throws Exception {
        Hall h = new Hall((String) null);
        Hall.idle(100);
        int before = pushes(h);
        Hall.idle(3100);
        // At 3.1 s of idling, a push every second gives at least 3 scripts.
        assertTrue(pushes(h) - before >= 3);
        h.ac.pause();
        before = pushes(h);
        Hall.idle(2100);
        assertEquals("no pushes while paused", before, pushes(h));
        // The bridge still answers calls while the activity is paused.
        assertEquals("1.4", h.call("version", null));
        assertEquals("0", h.state().getString("lens"));
        // The push is guarded, so the script does nothing if the page has no singcamApp function.
        assertTrue(h.page.scripts.get(0).startsWith("window.singcamApp && window.singcamApp({"));
    }

    private static int pushes(Hall h) {
        return (int) h.page.scripts.stream().filter(s -> s.contains("singcamApp(")).count();
    }

    /**
     * Key 241 flips to the front camera. Keycode 380, volume up and media previous are forwarded
     * to the page as "trigger", "shutter" and "switch". The volume-up repeat and the key 380 from
     * a built-in device do not reach the page.
     */
    @Test public void remoteKeysReachCameraAndPageOthersGoToSystem() throws Exception {
        Hall h = new Hall((String) null);
        MainActivity a = h.ac.get();
        assertTrue(a.dispatchKeyEvent(Phone.key(KeyEvent.ACTION_DOWN, 241, 0)));
        assertTrue(a.dispatchKeyEvent(Phone.key(KeyEvent.ACTION_UP, 241, 0)));
        assertTrue(h.state().getBoolean("front"));
        assertTrue(h.prefs().getBoolean("front", false));
        a.dispatchKeyEvent(Phone.key(KeyEvent.ACTION_DOWN, 380, 0));
        a.dispatchKeyEvent(Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        a.dispatchKeyEvent(Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1));
        a.dispatchKeyEvent(Phone.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0));
        // Media previous flipped the camera back.
        assertFalse(h.state().getBoolean("front"));
        KeyEvent builtIn = Phone.key(KeyEvent.ACTION_DOWN, 380, 0);
        shadowOf(builtIn).setDevice(new InputDevice.Builder().setId(1).setExternal(false).build());
        a.dispatchKeyEvent(builtIn);
        Hall.idle(50);
        assertEquals(java.util.List.of("switch", "trigger", "shutter", "switch"), keys(h));
    }

    static java.util.List<String> keys(Hall h) {
        java.util.List<String> k = new java.util.ArrayList<>();
        for (String s : h.page.scripts)
            if (s.startsWith("window.singcamKey")) k.add(s.substring(s.indexOf("('") + 2, s.indexOf("')")));
        return k;
    }
}
