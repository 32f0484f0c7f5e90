/*
 * Shows a transparent web page over a live camera preview and links the two. The texture view
 * hands the camera its preview surface, fitPreview passes it the display rotation, and the
 * lifecycle methods start and pause it. The page drives streaming, lens, bokeh and upload through
 * the Bridge object, and gets camera state back as JSON through window.singcamApp: once a second
 * from the pusher, and whenever the camera calls onState. Remote-control keys are mapped to short
 * names, partly handled here and then forwarded to the page. The page address from a launch link,
 * the lens side, the lens key and the bokeh choice persist in shared preferences.
 */
package od.ua.karaoke.singcam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Відеоклієнт: сторінка сайту показується поверх превʼю камери. Нативно тут
 * лише камера, превʼю та кнопки пульта; сторінка керує ними через міст SingCamApp.
 */
public class MainActivity extends Activity implements CamStreamer.Listener {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera permission
     * reply.
     */
    private static final int REQ_CAMERA = 7;
    // Скан-коди пульта: 241 — перемкнути камеру, 380 — спуск.
    private static final int SC_SWITCH = 241, SC_TRIGGER = 380;
    // Сторінки з мостом до камери — лише з нашого сайту і лише по https.
    private static final String SITE = "https://karaoke.od.ua/";

    /**
     * Full-screen surface under the page; its SurfaceTexture becomes the camera's preview target.
     */
    private TextureView texture;
    private WebView web;
    private TextView hint;

    private CamStreamer cam;
    private SharedPreferences prefs;
    /**
     * True between onResume and onPause; the surface listener and the permission callback start
     * the camera only while it is set.
     */
    private boolean resumed;
    private boolean asked;                          // дозвіл на камеру вже питали
    /**
     * Kept so onDestroy unregisters the same listener that onCreate registered.
     */
    private DisplayManager.DisplayListener displays;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Sends the camera state to the page, then reschedules itself one second later; onResume
     * starts the loop and onPause removes it.
     */
    private final Runnable pusher = new Runnable() {
        public void run() {
            push(cam.state());
            ui.postDelayed(this, 1000);
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Екран не гасне, поки активність на екрані.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stores the keys url, lens, front and bokeh used below.
        prefs = getSharedPreferences("singcam", MODE_PRIVATE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        texture = new TextureView(this);
        root.addView(texture, new FrameLayout.LayoutParams(-1, -1));

        web = new WebView(this);
        web.setBackgroundColor(0x00000000);            // прозорий — крізь сторінку видно камеру
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Lets the page start media playback without a tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient());
        // Exposes Bridge to page scripts as window.SingCamApp; its methods are called on a WebView
        // background thread, not the UI thread.
        web.addJavascriptInterface(new Bridge(), "SingCamApp");
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));

        hint = new TextView(this);
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(18);
        hint.setPadding(48, 48, 48, 48);
        hint.setBackgroundColor(0xCC000000);
        hint.setText("Відкрийте камеру з пульта: Auto DJ → 🎤 Караоке → \u00ab📷 Моя камера на екран залу\u00bb.");
        hint.setVisibility(View.GONE);
        // Height -2 is wrap content, so the hint is a banner at the top and the page stays visible
        // below it.
        root.addView(hint, new FrameLayout.LayoutParams(-1, -2));

        setContentView(root);

        // The activity implements CamStreamer.Listener, so it can be handed in as the receiver of
        // onState.
        cam = new CamStreamer(this, this);
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                cam.setPreviewSurface(st, w, h);
                fitPreview();
                // The surface may appear after onResume has run, so the camera also starts here,
                // but only while resumed and with permission granted.
                if (resumed && hasCamera()) cam.start();
            }
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                cam.setPreviewSurface(st, w, h); fitPreview();
            }
            // Returning true lets the view release the SurfaceTexture itself.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
            public void onSurfaceTextureUpdated(SurfaceTexture st) { }
        });

        // Обертання екрана: перерахувати градуси кадру.
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        // Callbacks arrive on the main looper through the ui handler, the thread the texture
        // transform in fitPreview needs.
        dm.registerDisplayListener(displays = new DisplayManager.DisplayListener() {
            public void onDisplayAdded(int id) { }
            public void onDisplayRemoved(int id) { }
            public void onDisplayChanged(int id) { fitPreview(); }
        }, ui);

        // Збережений об'єктив; якщо його не вдалося вибрати — збережений бік камери.
        if (!cam.setLens(prefs.getString("lens", null)))
            cam.setFront(prefs.getBoolean("front", false));
        // Bokeh defaults to on when nothing is saved.
        cam.setBokeh(prefs.getBoolean("bokeh", true));
        // Saves all three camera choices whenever the camera invokes this callback.
        cam.controlListener = () -> {
            prefs.edit().putBoolean("front", cam.isFront())
                    .putString("lens", cam.lensKey())
                    .putBoolean("bokeh", cam.isBokehWanted()).apply();
        };

        handleIntent(getIntent());
        immersive();
    }

    /**
     * setIntent keeps getIntent current for a link that arrives while the activity exists, and the
     * page reloads from it.
     */
    @Override
    protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); handleIntent(i); }

    /**
     * Only the u parameter of a djsingcam link is taken, and only when it starts with SITE. It is
     * saved with dj and auto stripped, but this load keeps them. Example: u = SITE + "room?dj=1"
     * loads SITE + "room?dj=1&app=1" and saves SITE + "room". Otherwise the saved address is used,
     * stripped again, and with no usable address the hint is shown.
     */
    private void handleIntent(Intent i) {
        Uri d = i == null ? null : i.getData();
        String url = null;
        if (d != null && "djsingcam".equals(d.getScheme())) url = d.getQueryParameter("u");
        if (url != null && url.startsWith(SITE)) {
            // Зберігаємо адресу без dj/auto — наступні запуски відкриють її без них.
            prefs.edit().putString("url", homeUrl(url)).apply();
        } else {
            url = prefs.getString("url", null);
            if (url != null) url = homeUrl(url);
        }
        if (url == null || !url.startsWith(SITE)) {
            hint.setVisibility(View.VISIBLE);
        } else {
            hint.setVisibility(View.GONE);
            Uri u = Uri.parse(url);
            // app=1 is added only when absent; the separator depends on whether the address
            // already has a query.
            if (u.getQueryParameter("app") == null)
                url += (url.contains("?") ? "&" : "?") + "app=1";
            web.loadUrl(url);
        }
    }

    /** Та сама адреса без параметрів dj та auto. */
    private static String homeUrl(String url) {
        // Rebuilds the query, copying every value of every other key in order, so repeated keys
        // survive: a?dj=1&x=2&x=3&auto=1 becomes a?x=2&x=3.
        Uri u = Uri.parse(url);
        Uri.Builder b = u.buildUpon().clearQuery();
        for (String k : u.getQueryParameterNames()) {
            if (k.equals("dj") || k.equals("auto")) continue;
            for (String v : u.getQueryParameters(k)) b.appendQueryParameter(k, v);
        }
        return b.build().toString();
    }

    private void immersive() {
        // Ховаємо системні панелі; жестом вони тимчасово показуються.
        WindowInsetsController c = getWindow().getInsetsController();
        if (c != null) {
            c.hide(android.view.WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    private boolean hasCamera() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        immersive();
        // Питаємо один раз: відмова «більше не питати» інакше зациклює паузу й відновлення.
        if (!hasCamera()) { if (!asked) { asked = true; requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA); } return; }
        // If the surface is not ready yet, the surface listener starts the camera when it appears;
        // the pusher starts either way.
        if (texture.isAvailable()) {
            cam.setPreviewSurface(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
            fitPreview();
            cam.start();
        }
        ui.post(pusher);
    }

    @Override
    protected void onPause() {
        // The flag drops first so a later surface callback does not restart the camera; sendBye
        // with reason pause runs before the camera pauses.
        resumed = false;
        ui.removeCallbacks(pusher);
        cam.sendBye("pause");
        cam.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() { ((DisplayManager) getSystemService(DISPLAY_SERVICE)).unregisterDisplayListener(displays); cam.release(); super.onDestroy(); }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Після діалогу дозволу камеру запустить onResume; тут — лише коли активність не ставала на паузу.
        if (code == REQ_CAMERA && resumed && hasCamera() && texture.isAvailable()) {
            cam.setPreviewSurface(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
            fitPreview();
            cam.start();
            ui.post(pusher);
        }
    }

    // ── Пульт ─────────────────────────────────────────────────────────────
    private static String remoteKey(KeyEvent e) {
        // Only events from an external device are mapped; built-in keys and events with no device
        // return null and take normal dispatch. Scan codes are checked before key codes, so scan
        // code 241 means switch whatever its key code.
        InputDevice d = e.getDevice();
        if (d == null || !d.isExternal()) return null;
        int sc = e.getScanCode(), kc = e.getKeyCode();
        if (sc == SC_SWITCH || kc == KeyEvent.KEYCODE_MEDIA_PREVIOUS) return "switch";
        if (sc == SC_TRIGGER) return "trigger";
        if (kc == KeyEvent.KEYCODE_ZOOM_IN) return "zoomin";
        if (kc == KeyEvent.KEYCODE_ZOOM_OUT) return "zoomout";
        if (kc == KeyEvent.KEYCODE_VOLUME_UP || kc == KeyEvent.KEYCODE_VOLUME_DOWN
                || kc == KeyEvent.KEYCODE_CAMERA || kc == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || kc == KeyEvent.KEYCODE_HEADSETHOOK) return "shutter";
        return null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Every mapped key is consumed on both down and up, so a mapped volume key never changes
        // the volume. For zoom, the first down sends +1 or -1 to zoomHold, and the up sends 0 and
        // tells the page zoom; auto-repeats are ignored. Other keys act once, on the first down;
        // switch flips the lens side and saves it before the page hears of it.
        String k = remoteKey(e);
        if (k == null) return super.dispatchKeyEvent(e);
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        if (k.startsWith("zoom")) {
            // Зум триває, поки кнопку тримають; відпускання зупиняє його.
            if (e.getRepeatCount() == 0)
                cam.zoomHold(down ? ("zoomin".equals(k) ? +1 : -1) : 0);
            if (!down) remoteToPage("zoom");
            return true;
        }
        if (down && e.getRepeatCount() <= 0) {
            if ("switch".equals(k)) { cam.setFront(!cam.isFront()); saveLens(); }
            remoteToPage(k);
        }
        return true;
    }

    /**
     * Leaves the bokeh key alone; Bridge.setBokeh saves it.
     */
    private void saveLens() {
        prefs.edit().putBoolean("front", cam.isFront())
                .putString("lens", cam.lensKey()).apply();
    }

    private void remoteToPage(String k) {
        // The key name is spliced into script text; only the fixed names from remoteKey reach
        // here, and nothing runs if the page has not defined singcamKey.
        web.evaluateJavascript("window.singcamKey && window.singcamKey('" + k + "')", null);
    }

    /** Передає камері поворот екрана і скидає перетворення превʼю. */
    private void fitPreview() {
        // Returns early when the activity has no display. Rotation values 0 to 3 become 0, 90, 180
        // or 270 degrees, so ROTATION_90 (1) gives 90; the transform is reset to identity.
        if (getDisplay() == null) return;
        cam.setDisplayDegrees(getDisplay().getRotation() * 90);
        texture.setTransform(null);
    }

    /** Стан → сайт. */
    private void push(JSONObject s) {
        // Posted to the main thread, where WebView calls must run, so callers on any thread can
        // use it; the JSON object's text becomes the script argument.
        ui.post(() -> web.evaluateJavascript(
                "window.singcamApp && window.singcamApp(" + s + ")", null));
    }

    @Override
    public void onState(JSONObject state) { push(state); }

    // ── Міст для сайта ────────────────────────────────────────────────────
    private class Bridge {
        @android.webkit.JavascriptInterface public String version() { return "1.4"; }
        @android.webkit.JavascriptInterface public void start(String json) {
            // Malformed JSON and failures in startStream are swallowed, so the page gets no error;
            // it can read state() instead.
            try { cam.startStream(new JSONObject(json)); } catch (Exception ignored) { }
        }
        @android.webkit.JavascriptInterface public void stop() {
            // The goodbye, tagged stop, goes out before the stream stops.
            cam.sendBye("stop");
            cam.stopStream();
        }
        @android.webkit.JavascriptInterface public void flip() {
            cam.setFront(!cam.isFront());
            saveLens();
        }
        /** «front» або «user» — фронтальна камера, інше — задня. */
        @android.webkit.JavascriptInterface public void setFacing(String facing) {
            // Accepts both front and the web-style user; anything else, including null, selects
            // the back camera.
            cam.setFront("front".equals(facing) || "user".equals(facing));
            saveLens();
        }
        /** Вибір об'єктива за ключем; зберігається, лише якщо його вибрано. */
        @android.webkit.JavascriptInterface public void setLens(String key) {
            // Saved only when the camera accepts the key, so an unknown key never replaces the
            // stored lens.
            if (cam.setLens(key)) saveLens();
        }
        @android.webkit.JavascriptInterface public void setBokeh(boolean on) {
            prefs.edit().putBoolean("bokeh", on).apply();
            cam.setBokeh(on);
        }

        /** Запис на сервер: сторінка шле налаштування JSON-ом. */
        @android.webkit.JavascriptInterface public void webStart(String json) {
            try { cam.webStart(new JSONObject(json)); } catch (Exception ignored) { }
        }
        @android.webkit.JavascriptInterface public void webStop() { cam.webStop(); }

        /** Зупиняє трансляцію і закриває застосунок. */
        @android.webkit.JavascriptInterface public void exit() {
            // Failures while stopping are ignored so the activity still finishes.
            // finishAndRemoveTask is posted to the UI thread because this runs on the bridge
            // thread, and it also removes the task from recents.
            try { cam.sendBye("exit"); cam.stopStream(); } catch (Exception ignored) { }
            runOnUiThread(new Runnable() { public void run() { finishAndRemoveTask(); } });
        }

        @android.webkit.JavascriptInterface public String state() {
            // Synchronous read of the same state JSON the pusher sends, returned as a string.
            return cam.state().toString();
        }
    }
}
