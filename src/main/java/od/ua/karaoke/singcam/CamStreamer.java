/*
 * Captures video from a phone camera, encodes it as H.264 and streams the encoded packets to a
 * station over TCP, and optionally to a web uploader. Camera opening, session setup and zoom run
 * as tasks on one camera thread. A drain thread copies encoder output into a small queue that a
 * network thread writes out as SCF1 packets. The network thread connects to the station, reads its
 * control commands on a further thread, and reconnects when the link drops. The camera can only
 * open once the GL compositor has reported ready and the encoder has given it an input surface, so
 * start() creates the encoder before it opens the camera.
 */
package od.ua.karaoke.singcam;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.CameraExtensionSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.SizeF;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Сердце телефона-камеры.
 *
 *   Camera2 ──► [OpenGL-композитор] ──► кодер H.264 ──► поток SCF1 к станции (и веб)
 *
 * Жизненный цикл камеры живёт на своём HandlerThread: вызовы извне лишь кидают задачи.
 */
public class CamStreamer {
    /**
     * Log tag shared by every message in this class.
     */
    private static final String TAG = "SingCam";
    /**
     * Size of the encoded stream; the encoder format, the hello and web metadata and the regular
     * camera buffer all use it.
     */
    public static final int W = 1280, H = 720;
    /**
     * Bit flags carried in each SCF1 packet header: F_KEY marks a key frame, F_CONFIG marks codec
     * parameter data and F_META marks a JSON message rather than video.
     */
    private static final int F_KEY = 1, F_CONFIG = 2, F_META = 4;

    /**
     * Receives the same JSON object that state() builds, each time report() runs.
     */
    public interface Listener { void onState(JSONObject s); }

    private final Context ctx;
    private final Listener listener;
    private final CameraManager cameraManager;
    /**
     * Compositor that sits between the camera and the encoder; it supplies the surface the camera
     * draws into and draws onto the encoder surface.
     */
    private final GlBokeh gl;
    private final HandlerThread camThread = new HandlerThread("singcam-camera");
    /**
     * Every camera, session and zoom task is posted here, so those fields are only changed on one
     * thread.
     */
    private final Handler camHandler;

    // --- камера и кодер (живут на camThread) ---
    private CameraDevice device;
    private CameraCaptureSession session;
    /**
     * Set only while the bokeh extension session is in use; at most one of session and extSession
     * is non-null after closeSessions().
     */
    private CameraExtensionSession extSession;
    /**
     * True once the extension session has its repeating request running; the status reports use it
     * as "bokeh active".
     */
    private volatile boolean extRunning;
    /**
     * Stream size picked for the bokeh extension, or null when the camera has no usable extension
     * size.
     */
    private android.util.Size extSize;
    private boolean extZoom;          // расширение принимает CONTROL_ZOOM_RATIO
    private boolean extBokeh;
    private String cameraId;
    // Куда смотрит сенсор, градусы.
    private int sensorOrientation;
    /**
     * Whether the sensor timestamps use the realtime clock; captureWallUs does not read it and
     * instead picks whichever clock is nearer.
     */
    private boolean tsRealtime = true;
    private boolean front = false;
    private MediaCodec codec;
    private Surface encoderSurface;
    private Surface previewSurface;
    private SurfaceTexture previewTexture;
    /**
     * Display rotation in degrees; the compositor receives it as quarter turns.
     */
    private int displayDegrees = 90;

    /**
     * Error text for the UI; an empty string means no error, and report() publishes it as "error".
     */
    private String cameraError = "";

    // --- зум удержанием ---
    private volatile float zoom = 1f;      // текущий зум
    private float zoomMin = 1f, zoomMax = 1f;
    /**
     * Each tick multiplies or divides the zoom by 1.04, so going from 1× to 3× takes ln 3 / ln
     * 1.04 ≈ 28 ticks, about 1.1 s at 40 ms per tick.
     */
    private static final float ZOOM_STEP = 1.04f;   // ~сек до 3×
    private static final long ZOOM_TICK_MS = 40;
    /**
     * Only read and written on the camera thread, through zoomHold and zoomReset.
     */
    private int zoomDir;                   // -1 назад, +1 вперёд, 0 стоп
    /**
     * Runs on the camera thread and posts itself again every tick until zoomDir becomes 0,
     * clamping zoom to [zoomMin, zoomMax].
     */
    private final Runnable zoomTick = new Runnable() { public void run() {
            if (zoomDir == 0) return;
            float z = Math.max(zoomMin, Math.min(zoomMax, zoom * (zoomDir > 0 ? ZOOM_STEP : 1f/ZOOM_STEP)));
            // When the clamp leaves the zoom unchanged at a limit, no new capture request is sent,
            // but the tick keeps rescheduling until it is released.
            if (z != zoom) { zoom = z; applyZoom(); }
            camHandler.postDelayed(this, ZOOM_TICK_MS);
        }};
    /**
     * Encoder bit rate in bits per second, read once in baseFormat.
     */
    private int bitrate = 4_000_000;

    // --- ПОТОК К СТАНЦИИ ---
    private volatile boolean streaming;
    /**
     * netThread runs netLoop while streaming; drainThread runs drainLoop while encoding.
     */
    private Thread netThread, drainThread;
    private volatile Socket socket;
    /**
     * Changed by netLoop and stopStream and published by report().
     */
    private volatile String netState = "off";   // off | connecting | no-station | live | reconnecting
    private volatile String link = "";          // usb | wifi
    /**
     * Latest codec-config packet from the encoder; it is resent first on each new station
     * connection and to a new web uploader, because the encoder emits it only at the start.
     */
    private volatile byte[] lastConfig;
    /**
     * Compared by identity in sendBye to tell when the goodbye message has actually been written.
     */
    private volatile Pkt written;               // последний пакет, записанный в сокет
    /**
     * Holds at most six packets between the drain thread and the network thread; when it
     * overflows, offer() empties it and restarts from a key frame.
     */
    private final ArrayBlockingQueue<Pkt> queue = new ArrayBlockingQueue<>(6);
    /**
     * While true, ordinary frames are dropped until a key frame arrives, because the station
     * cannot start decoding from a delta frame.
     */
    private volatile boolean waitKey = true;
    private volatile boolean stationPaused;
    private String ticket = "";
    private int port = 4750;
    private final List<String> hosts = new ArrayList<>();
    /**
     * Running counters that state() turns into rates; sentFrames counts only video packets.
     */
    private volatile long sentBytes, sentFrames, drops;
    /**
     * Snapshot from the previous rate measurement in state(); lastAt is an elapsedRealtime value
     * in ms, and 0 means no snapshot has been taken yet.
     */
    private long lastBytes, lastFrames, lastAt;

    // --- веб ---
    private volatile WebUploader web;

    // --- объективы ---
    private volatile List<Lens> lenses;
    private volatile Lens lens;
    private volatile boolean lensesWithPerm;
    /**
     * One packet waiting to be sent: the header flags, the capture time in wall-clock microseconds
     * (0 for config and meta) and the payload.
     */
    private static final class Pkt {
        final int flags; final long capUs; final byte[] data;
        Pkt(int f, long c, byte[] d) { flags = f; capUs = c; data = d; }
    }

    /**
     * Starts the camera thread and the compositor; the compositor's ready callback opens the
     * camera only if the encoder surface already exists and no device is open.
     */
    public CamStreamer(Context ctx, Listener listener) {
        // Keeps the application context, so the streamer does not hold on to an activity.
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
        this.cameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        camThread.start();
        camHandler = new Handler(camThread.getLooper());
        // Called by the compositor with its segmentation status; it updates bokeh availability and
        // pushes fresh metadata and state.
        gl = new GlBokeh(ctx, W, H, (ok, info) -> {
            segInfo = info;
            bokehAvailable = ok;
            sendMeta();
            report();
        });
        gl.start(() -> { glReady = true;
            camHandler.post(() -> { if (encoderSurface != null && device == null) openCamera(); }); });
    }

    /**
     * Set from the compositor's ready callback; openCamera does nothing until it is true.
     */
    private volatile boolean glReady;

    public void setPreview(SurfaceTexture st) { previewTexture = st; }

    /** Поверхность обзора и её размер в пикселях. */
    public void setPreviewSurface(SurfaceTexture st, int w, int h) {
        previewTexture = st;
        // Gives the preview texture a buffer matching the view's pixel size before the compositor
        // draws into it.
        if (st != null) st.setDefaultBufferSize(w, h);
        gl.setPreview(st, w, h);
    }
    /** Ручной разворот кадра — то же, что шлёт станция. */
    public void setOrientOverride(int rot, int flip) { gl.setOrientOverride(rot, flip); }
    public boolean isBokehWanted() { return bokehWanted; }
    public boolean isFront() { return front; }
    /** Куда смотрит сенсор, градусы. */
    public int sensorOrientation() { return sensorOrientation; }
    /** Поворот кадра в потоке: всегда 0, кадр идёт таким, каким снят. */
    public int streamRotation() { return 0; }
    /**
     * For example 270 degrees becomes 3 quarter turns for the compositor.
     */
    public void setDisplayDegrees(int d) { displayDegrees = d; gl.setDisplayRotation(d / 90); }

    /**
     * With a lens list, switching side means opening that side's main lens; with no list it
     * reopens by side only, unless that side is already open.
     */
    public void setFront(boolean f) {
        // есть список объективов — основной объектив стороны; без списка — просто по стороне
        Lens main = mainLens(f);
        if (main != null) { switchLens(main, false); return; }
        if (f == front && device != null) return;
        front = f; lens = null; reopen(f);
    }

    /** Переключиться на объектив по ключу. */
    public boolean setLens(String key) {
        if (key == null) return false;
        // Keys are compared with equals; an unknown or null key leaves the camera unchanged and
        // returns false.
        for (Lens l : lensList()) if (l.key.equals(key)) { switchLens(l, false); return true; }
        return false;
    }
    private String lensLabel() { Lens l = lens; return l == null ? "1×" : l.label; }
    public String lensKey() { Lens l = lens; return l == null ? "" : l.key; }
    /**
     * Reopens when the lens is a different one (same=false) or when no device is open, so a call
     * with the current lens and no device still opens it.
     */
    private void switchLens(Lens l, boolean same) {
        if ((!same && l != lens) || device == null) { lens = l; front = l.front; reopen(l.front); }
    }

    /** Переоткрыть камеру; если она уже открыта — через переход композитора. */
    private void reopen(boolean f) {
        boolean switching = device != null;
        if (switching) gl.beginSwitch(f); else gl.setFront(f);
        camHandler.post(() -> { closeCamera(); openCamera(); });
    }

    private boolean hasCameraPerm() {
        return ctx.checkSelfPermission(android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Double-checked rebuild: the list is built when it is still null, or rebuilt once camera
     * permission is granted if the earlier build ran without it, because the characteristics read
     * may differ.
     */
    private List<Lens> lensList() {
        List<Lens> l = lenses;
        if (l == null || (!lensesWithPerm && hasCameraPerm())) synchronized (this) {
            l = lenses;
            if (l == null || (!lensesWithPerm && hasCameraPerm())) {
                lensesWithPerm = hasCameraPerm();
                l = enumerateLenses();
                lenses = l;
                Lens old = lens;
                // по ключу: список пересоздан, объекты новые
                lens = null;
                // After a rebuild the old Lens object is no longer in the list, so the selection
                // is found again by key, or left null if that key is gone.
                if (old != null) for (Lens x : l) if (x.key.equals(old.key)) lens = x;
            }
        }
        return l;
    }

    /** Основная линза стороны: ratio 1 и без зума, иначе первая линза этой стороны. */
    private Lens mainLens(boolean f) {
        // The first pass wants a lens at ratio 1 opened with no zoom; the second falls back to any
        // lens on that side; null means that side has no lenses.
        for (Lens l : lensList()) if (l.front == f && l.ratio == 1f && l.zoom == 1f) return l;
        for (Lens l : lensList()) if (l.front == f) return l;
        return null;
    }

    /** Самое короткое фокусное расстояние. */
    private static float minFocal(CameraCharacteristics c) {
        // Returns 0 when the camera lists no focal lengths, and narrowness treats 0 as no data.
        float[] fl = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        float min = 0;
        if (fl != null) for (float f : fl) if (min == 0 || f < min) min = f;
        return min;
    }

    /** 1.62 → «1,6×», 2.0 → «2×». */
    private static String ratioLabel(float ratio) {
        // Rounds to one decimal and drops ",0" for whole numbers; for example 0.6 becomes 6/10 =
        // 0.6, which is not whole, so the label is "0,6×".
        float r = Math.round(ratio * 10) / 10f;
        String n = Math.abs(r - Math.round(r)) < 0.01f
            ? String.valueOf(Math.round(r)) : String.valueOf(r).replace('.', ',');
        return n + "×";
    }

    /** Чёрно-белая или ИК матрица. */
    private static boolean isMono(CameraCharacteristics c) {
        // Monochrome and near-infrared sensors both count as not colour.
        Integer cfa = c.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
        return cfa != null && (cfa == CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO
            || cfa == CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR);
    }

    /** Узость: фокус на ширину активной области матрицы; 0, если данных нет. */
    private static float narrowness(CameraCharacteristics c) {
        // Focal length over the width of the active sensor area; for example 4.7 mm over 6.4 mm
        // gives 0.73, and a lens twice as narrow gives about 1.47.
        float f = minFocal(c);
        SizeF ps = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (f <= 0 || ps == null || ps.getWidth() <= 0) return 0;
        double w = ps.getWidth();
        android.util.Size px = c.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        android.graphics.Rect act = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Scales the physical width down to the active pixel region, so the narrowness is taken
        // over the area that actually captures.
        if (px != null && act != null && px.getWidth() > 0) w = w * act.width() / px.getWidth();
        return (float) (f / w);
    }

    /** Список объективов обеих сторон с подписями кратности относительно основного. */
    private List<Lens> enumerateLenses() {
        // First collects every usable camera id, plus an extra wide entry where the zoom range
        // goes below 1; it then labels each lens against its side's main lens.
        List<Lens> raw = new ArrayList<>();
        try {
            String[] ids = cameraManager.getCameraIdList();
            Log.i(TAG, "объективы: getCameraIdList = " + Arrays.toString(ids)
                + ", разрешение камеры " + hasCameraPerm());
            for (String id : ids) {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                int[] caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                boolean bc = false; boolean logical = false;
                if (caps != null) for (int cp : caps) {
                    if (cp == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) bc = true;
                    if (cp == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) logical = true;
                }
                Range<Float> zr = c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                boolean mono = isMono(c);
                Log.i(TAG, "объективы: id " + id + " сторона " + facing
                    + " фокус " + minFocal(c) + " мм, матрица " + c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                    + ", узость " + narrowness(c) + ", зум " + zr + ", BACKWARD_COMPATIBLE " + bc
                    + (mono ? ", ЧЁРНО-БЕЛАЯ/ИК" : "")
                    + (logical ? ", логическая из " + c.getPhysicalCameraIds() : ""));
                // Skips cameras with unknown facing, external cameras and cameras that lack
                // BACKWARD_COMPATIBLE, which cannot run ordinary capture requests.
                if (facing == null || facing == CameraCharacteristics.LENS_FACING_EXTERNAL || !bc) continue;
                if (mono) continue;          // ч/б матрица — в работу не берём
                boolean physColor = true;
                // For a logical multi-camera, a monochrome physical sensor behind it rules out
                // offering the zoom-below-1 wide entry.
                if (logical) {
                    for (String p : c.getPhysicalCameraIds()) try {
                        CameraCharacteristics pc = cameraManager.getCameraCharacteristics(p);
                        boolean pm = isMono(pc);
                        if (pm) physColor = false;
                        Log.i(TAG, "объективы:   физическая " + p + " фокус " + minFocal(pc)
                            + ", матрица " + pc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                            + (pm ? ", ЧЁРНО-БЕЛАЯ/ИК" : ""));
                    } catch (Exception e) {
                        Log.i(TAG, "объективы:   физическая " + p + " недоступна: " + e.getMessage());
                    }
                }
                Lens l = new Lens();
                l.key = id; l.camId = id; l.front = facing == CameraCharacteristics.LENS_FACING_FRONT;
                l.narrowness = narrowness(c); raw.add(l);
                // A camera whose zoom range starts below 0.95 gets a second entry keyed
                // "id@ratio"; it opens the same camera at that zoom, and its narrowness is scaled
                // by the zoom, for example 0.73 × 0.6 ≈ 0.44.
                if (zr != null && zr.getLower() < 0.95f) {   // есть зум меньше 1 — кладём широким объективом
                    if (!physColor) {
                        Log.i(TAG, "объективы: id " + id + " — зум < 1 через чёрно-белый датчик, ширик не предлагаем");
                    } else {
                    Lens z = new Lens();
                    z.camId = id; z.front = l.front; z.zoom = zr.getLower();
                    z.key = id + "@" + z.zoom; z.narrowness = l.narrowness * zr.getLower(); raw.add(z);
                    }
                }
            }
            // id вне списка: пробуем прочитать — только для лога
            for (int i = 0; i < 10; i++) {
                String id = String.valueOf(i);
                if (Arrays.asList(ids).contains(id)) continue;
                try {
                    CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                    Log.i(TAG, "объективы: скрытая id " + id + " читается: сторона "
                        + c.get(CameraCharacteristics.LENS_FACING) + ", фокус "
                        + Arrays.toString(c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)));
                } catch (Exception e) {
                    Log.i(TAG, "объективы: скрытая id " + id + " недоступна: " + e.getClass().getSimpleName() + " " + e.getMessage());
                }
            }
        } catch (Exception e) { Log.e(TAG, "объективы", e); }
        List<Lens> out = new ArrayList<>();
        // Front lenses are processed first, so they come before back lenses in the result.
        for (boolean f : new boolean[]{true, false}) {
            // База стороны — линза без зума; остальные считаем от её узости
            Lens main = null;
            // The base of a side is the first entry with no zoom; if there is none, every lens on
            // that side is labelled by its zoom.
            for (Lens l : raw) if (l.front == f && l.zoom == 1f) { main = l; break; }
            List<Lens> part = new ArrayList<>();
            for (Lens l : raw) {
                if (l.front != f) continue;
                if (l == main) l.ratio = 1f;
                else if (main != null && main.narrowness > 0 && l.narrowness > 0) l.ratio = l.narrowness / main.narrowness;
                else l.ratio = l.zoom;
                l.label = ratioLabel(l.ratio);
                // A second lens that also rounds to "1×" is hidden, and later lenses with a label
                // already shown are dropped as duplicates.
                if (l != main && "1×".equals(l.label)) continue;   // второй «1×» не показываем
                boolean dup = false;
                for (Lens p : part) if (p.label.equals(l.label)) dup = true;
                if (!dup) part.add(l);
            }
            // Sorted by ratio within the side, so the wide lens comes before 1× and tele lenses.
            part.sort((a, b) -> Float.compare(a.ratio, b.ratio));
            out.addAll(part);
        }
        StringBuilder sb = new StringBuilder("объективы: итог");
        for (Lens l : out) sb.append(' ').append(l.front ? "front" : "back").append(':').append(l.key).append('=').append(l.label);
        Log.i(TAG, sb.toString());
        return out;
    }

    // --- боке ---
    private boolean bokehAvailable;
    private String bokehInfo = "";
    private String extInfo = "";
    private volatile String segInfo = "";
    private volatile String camInfo = "";        // что реально отдаёт камера сейчас
    /**
     * -1 means the last inspected frame result had no extended scene mode value.
     */
    private volatile int sceneModeResult = -1;   // из результатов кадра, не из наших заявок

    private boolean bokehWanted;
    /**
     * The extension path blurs in the camera at a different buffer size and surface, so switching
     * into or out of it reopens the camera; otherwise only the compositor's blur is toggled.
     */
    public void setBokeh(boolean on) {
        bokehWanted = on;
        if (extBokeh || extRunning) {
            if (device != null) gl.beginSwitch(front);   // другой тракт: другой размер, другая поверхность
            camHandler.post(() -> { closeCamera(); openCamera(); });
        } else {
            gl.setBokeh(on);                             // без переоткрытия камеры
        }
        sendMeta(); report();
    }

    // ---------- зум удержанием ----------

    public void zoomHold(int dir) {    // -1 назад · +1 вперёд · 0 отпустили
        // Removing pending ticks before the first run stops two tick chains from running at once
        // when presses overlap.
        camHandler.post(() -> { zoomDir = dir; camHandler.removeCallbacks(zoomTick);
            if (dir != 0) zoomTick.run(); });
    }
    /**
     * Resets to the wide end if this lens opens below 1×, otherwise to 1×.
     */
    public void zoomReset() { camHandler.post(() -> { zoomDir = 0; zoom = zoomMin < 1f ? zoomMin : 1f; applyZoom(); }); }
    /**
     * A regular session gets a full rebuilt request; an extension session is updated only when it
     * accepts CONTROL_ZOOM_RATIO, and otherwise the zoom is kept but not applied.
     */
    private void applyZoom() {
        try {
            if (session != null && device != null) {
                session.setRepeatingRequest(buildRequest().build(), repeatCb, camHandler);   // обычный: повтор
            } else if (extSession != null && extZoom && device != null) {
                // расширение: зум — новым repeating-запросом
                CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                b.addTarget(previewSurface);
                b.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom);
                extSession.setRepeatingRequest(b.build(), camHandler::post,
                    new CameraExtensionSession.ExtensionCaptureCallback() {});
            }
        } catch (Exception e) { Log.w(TAG, "zoom", e); }
    }

    /**
     * Each close is guarded on its own, so a failure closing one session still clears the other.
     */
    private void closeSessions() {
        try { if (session != null) session.close(); } catch (Exception ignored) {}
        session = null;
        try { if (extSession != null) extSession.close(); } catch (Exception ignored) {}
        extSession = null; extRunning = false;
    }

    // ---------------- камера ----------------

    /** Запустить кодер и камеру. */
    public void start() { camHandler.post(() -> { if (codec == null) startEncoder(); if (device == null) openCamera(); }); }

    /** Закрыть камеру и остановить кодер. */
    public void pause() { camHandler.post(() -> { closeCamera(); stopEncoder(); }); }

    /**
     * Returns the first camera on the wanted side, else the first camera with a known facing, else
     * null.
     */
    private String pickCamera(boolean wantFront) throws CameraAccessException {
        String fallback = null;
        for (String id : cameraManager.getCameraIdList()) {
            CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
            Integer f = c.get(CameraCharacteristics.LENS_FACING);
            if (f == null) continue;
            boolean isFront = f == CameraCharacteristics.LENS_FACING_FRONT;
            if (isFront == wantFront) return id;
            if (fallback == null) fallback = id;
        }
        return fallback;
    }

    /**
     * Called from start(), reopen() and the compositor's ready callback; it returns early until
     * both the compositor and the encoder surface are ready.
     */
    private void openCamera() {
        if (!glReady || encoderSurface == null) return;
        openCamera2();
    }

    /** Выбрать объектив, прочитать возможности камеры и открыть её. */
    private void openCamera2() {
        try {
            // Makes sure the lens list exists; a stored lens on the wrong side is replaced by that
            // side's main lens.
            lensList();
            Lens want = lens;                             // выбранный из списка или основной стороны
            if (want == null || want.front != front) want = mainLens(front);
            lens = want;
            float baseZoom = want == null ? 1f : want.zoom;
            cameraId = want != null ? want.camId : pickCamera(front);
            // With no lenses and no camera with a known facing, it reports an error and never
            // opens.
            if (cameraId == null) { cameraError = "камеру не знайдено"; report(); return; }
            CameraCharacteristics c = cameraManager.getCameraCharacteristics(cameraId);
            Integer so = c.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing orientation is taken as 90 degrees.
            sensorOrientation = so == null ? 90 : so;
            Integer ts = c.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
            tsRealtime = ts != null && ts == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME;
            // боке
            android.hardware.camera2.params.Capability[] caps =
                c.get(CameraCharacteristics.CONTROL_AVAILABLE_EXTENDED_SCENE_MODE_CAPABILITIES);
            // Human-readable list of the extended scene modes and their maximum streaming sizes,
            // sent to the station as diagnostics.
            StringBuilder bi = new StringBuilder("camera " + cameraId + ":");
            if (caps != null) for (var x : caps)
                bi.append(' ').append(x.getMode()).append('@').append(x.getMaxStreamingSize());
            bokehInfo = bi.append(caps == null ? " нет списка" : "").toString();
            // Боке через расширение камеры: размер источника — 16:9 поближе к 1280 по ширине.
            extBokeh = false; extSize = null;
            try {
                CameraExtensionCharacteristics ec = cameraManager.getCameraExtensionCharacteristics(cameraId);
                List<Integer> ex = ec.getSupportedExtensions();
                extInfo = "расширения " + ex;
                if (ex.contains(CameraExtensionCharacteristics.EXTENSION_BOKEH)) {
                    List<android.util.Size> sz = ec.getExtensionSupportedSizes(
                        CameraExtensionCharacteristics.EXTENSION_BOKEH, SurfaceTexture.class);
                    extInfo += " боке " + sz;
                    android.util.Size best = null;
                    // Keeps sizes within w/8 of 16:9 and no wider than 1920, preferring the width
                    // nearest 1280; 1280×720 passes with 0 < 160, while 1440×1080 fails with 4320
                    // ≥ 180.
                    for (var s : sz) if (Math.abs(s.getWidth() * 9 - s.getHeight() * 16) < s.getWidth() / 8
                        && s.getWidth() <= 1920 && (best == null || Math.abs(s.getWidth() - W) < Math.abs(best.getWidth() - W)))
                        best = s;
                    // If no size is near 16:9, the first supported size is used, so extBokeh is
                    // true whenever any size exists.
                    if (best == null && !sz.isEmpty()) best = sz.get(0);
                    extSize = best;
                    extBokeh = best != null;
                }
            } catch (Exception e) { extInfo = "расширения: " + e.getMessage(); }
            bokehInfo += " | " + extInfo;
            if (extBokeh) bokehAvailable = true;
            fps = pickFps(c);
            Range<Float> zr = c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            // A lens entry that opens below 1× starts at its own zoom, clamped to the camera's
            // lower limit; other lenses never go below 1×. For example, with a range of 0.6–10,
            // the wide entry gets 0.6 and the main entry gets 1.
            float lo = zr == null ? 1f : (baseZoom < 1f
                ? Math.max(zr.getLower(), baseZoom) : Math.max(zr.getLower(), 1f));
            zoomMin = lo;
            // The top of the hold-zoom range is capped at 10× even when the camera allows more.
            zoomMax = zr == null ? 1f : Math.min(zr.getUpper(), 10f);
            zoom = zoomMin;
            extZoom = false;
            try {
                if (extBokeh) extZoom = cameraManager.getCameraExtensionCharacteristics(cameraId)
                    .getAvailableCaptureRequestKeys(CameraExtensionCharacteristics.EXTENSION_BOKEH)
                    .contains(CaptureRequest.CONTROL_ZOOM_RATIO);
            } catch (Exception ignored) {}
            // The wide entry only exists through a zoom below 1, so an extension that ignores the
            // zoom ratio would show the wrong field of view; bokeh through the extension is then
            // turned off.
            if (zoomMin < 1f && extBokeh && !extZoom) {   // широкий через зум, а расширение зум не принимает
                extBokeh = false;
                bokehInfo += " | ширик через зум: боке OnePlus недоступно";
            }
            Log.i(TAG, "объектив " + (want == null ? "?" : want.key + " " + want.label) + ": камера " + cameraId + ", зум " + zoomMin + "…" + zoomMax + ", боке OnePlus " + extBokeh);
            // State callbacks run on the camera thread; an error or disconnect clears device only
            // if it is still the current one, so a late callback from a replaced device does not
            // drop the new device.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice d) { device = d; cameraError = ""; createSession(); }
                @Override public void onDisconnected(CameraDevice d) {
                    d.close(); if (device == d) device = null; cameraError = "камеру забрав інший застосунок"; report(); }
                @Override public void onError(CameraDevice d, int e) {
                    d.close(); if (device == d) device = null; cameraError = "помилка камери " + e; report(); }
            }, camHandler);
        } catch (Exception e) {
            cameraError = "камера: " + e.getMessage(); Log.e(TAG, "openCamera", e); report();
        }
    }

    private int fps = 30;

    /**
     * Returns 30 in every case; the loop over the target ranges does not change the result.
     */
    private int pickFps(CameraCharacteristics c) {
        // всегда 30
        Range<Integer>[] ranges = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null) for (Range<Integer> r : ranges) if (r.getLower() == 30 && r.getUpper() == 30) return 30;
        return 30;
    }

    /**
     * Called once the device is open; it picks the extension session when bokeh is wanted and the
     * camera supports it, otherwise a regular session at the stream size.
     */
    private void createSession() {
        // боке через расширение, если его хотят и оно есть
        if (bokehWanted && extBokeh) {
            createExtSession();
            return;
        }
        extRunning = false;
        gl.setCameraBufferSize(W, H);
        gl.setBokeh(bokehWanted);
        try {
            previewSurface = gl.cameraSurface();
            List<OutputConfiguration> outs = new ArrayList<>();
            outs.add(new OutputConfiguration(previewSurface));
            SessionConfiguration sc = new SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR, outs, camHandler::post,
                    new CameraCaptureSession.StateCallback() {
                        // Session callbacks are posted to the camera thread, like the camera's own.
                        @Override public void onConfigured(CameraCaptureSession s) {
                            session = s; startRepeating();
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession s) {
                            cameraError = "камера не налаштувалась"; report();
                        }
                    });
            // The initial request is passed as session parameters, so the session can be
            // configured for the same frame rate and modes the repeating request will use.
            sc.setSessionParameters(buildRequest().build());
            device.createCaptureSession(sc);
        } catch (Exception e) { cameraError = "сесія камери: " + e.getMessage(); Log.e(TAG, "createSession", e); report(); }
    }

    /** Сессия расширения боке; при неудаче — обычная сессия. */
    private void createExtSession() {
        try {
            // The extension does the blurring, so the compositor's own blur is turned off to avoid
            // blurring twice.
            gl.setBokeh(false);     // размывает расширение, не композитор
            // extSize is non-null here, because extBokeh is set only when a size was found.
            gl.setCameraBufferSize(extSize.getWidth(), extSize.getHeight());
            previewSurface = gl.cameraSurface();
            List<OutputConfiguration> outs = new ArrayList<>();
            outs.add(new OutputConfiguration(previewSurface));
            android.hardware.camera2.params.ExtensionSessionConfiguration cfg =
                new android.hardware.camera2.params.ExtensionSessionConfiguration(
                    CameraExtensionCharacteristics.EXTENSION_BOKEH, outs, camHandler::post,
                    new CameraExtensionSession.StateCallback() {
                        @Override public void onConfigured(CameraExtensionSession s) {
                            extSession = s;
                            try {
                                CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                b.addTarget(previewSurface);
                                if (extZoom) b.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom);
                                s.setRepeatingRequest(b.build(), camHandler::post,
                                    new CameraExtensionSession.ExtensionCaptureCallback() {});
                                // The compositor ends its switch transition only once frames can
                                // flow; a key frame is requested so viewers can start from the new
                                // picture at once.
                                gl.switchReady();
                                extRunning = true; cameraError = "";
                                requestKeyframe();
                                sendMeta();
                                report();
                            } catch (Exception e) { cameraError = "боке OnePlus: " + e.getMessage(); report(); }
                        }
                        // On failure it turns off extension bokeh for this camera and retries with
                        // a regular session, which then uses the compositor's blur if bokeh is
                        // wanted.
                        @Override public void onConfigureFailed(CameraExtensionSession s) {
                            cameraError = "боке OnePlus не запустилось — обычная камера";
                            extBokeh = false;
                            camHandler.post(() -> createSession());
                        }
                    });
            device.createExtensionSession(cfg);
        } catch (Exception e) {
            cameraError = "боке OnePlus: " + e.getMessage();
            extBokeh = false;
            Log.e(TAG, "createExtSession", e);
            // Runs the fallback synchronously here; the failed-configure callback above posts it
            // instead.
            createSession();
        }
    }

    /**
     * Uses the record template with a fixed frame rate, no stabilisation and continuous video
     * focus; the extended scene mode is disabled so any blur comes from the compositor.
     */
    private CaptureRequest.Builder buildRequest() throws CameraAccessException {
        CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        b.addTarget(previewSurface);
        b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(fps, fps));
        b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        b.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        b.set(CaptureRequest.CONTROL_EXTENDED_SCENE_MODE, CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_DISABLED);
        // Sets the zoom ratio only when the camera has a real zoom range; otherwise the key is
        // left out.
        if (zoomMax > zoomMin) b.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom);
        return b;
    }

    /**
     * Also the regular path's signal that the camera is live: it ends the compositor switch,
     * requests a key frame and publishes the new metadata and state.
     */
    private void startRepeating() {
        if (session == null || device == null) return;
        try {
            session.setRepeatingRequest(buildRequest().build(), repeatCb, camHandler);
            gl.switchReady();
            requestKeyframe();
            sendMeta();
            report();
        } catch (Exception e) { cameraError = "запит камери: " + e.getMessage(); Log.e(TAG, "startRepeating", e); report(); }
    }

    // Смотрим результат кадра (а не заявку): какой датчик и зум реально работают, какой режим сцены стоит.
    private final CameraCaptureSession.CaptureCallback repeatCb = new CameraCaptureSession.CaptureCallback() {
        private int n;
        // n starts at 0, so the first result is inspected, then every 15th: twice a second at 30
        // fps.
        @Override public void onCaptureCompleted(CameraCaptureSession s,
                CaptureRequest r, TotalCaptureResult res) {
            // смотрим каждый 15-й кадр
            if (n++ % 15 != 0) return;
            String phys = null;
            try {
                 // Not every camera reports the active physical sensor, so a failing read leaves
                 // phys as null.
                 phys = res.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID);
            } catch (Exception ignored) {}
            Float zr = res.get(CaptureResult.CONTROL_ZOOM_RATIO);
            String ci = "камера " + cameraId + (phys != null ? " (датчик " + phys + ")" : "")
                + ", зум " + zr;
            if (!ci.equals(camInfo)) { camInfo = ci; Log.i(TAG, "кадр: " + ci); }
            Integer m = res.get(CaptureResult.CONTROL_EXTENDED_SCENE_MODE);
            int v = m == null ? -1 : m;
            // A change in the scene mode the camera actually reports is pushed to the station as
            // metadata.
            if (v != sceneModeResult) { sceneModeResult = v; sendMeta(); report(); }
        }
    };

    // ---------------- кодер ----------------

    private void startEncoder() {
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            try {
                MediaFormat bf = baseFormat();
                // Baseline profile at level 3.1 is tried first; if configure rejects it, the codec
                // is reset, as a codec must be before it can be configured again, and configured
                // without a profile.
                bf.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                bf.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
                codec.configure(bf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception bl) {
                Log.w(TAG, "Baseline не принят, профиль по умолчанию", bl);
                codec.reset();
                codec.configure(baseFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            // The input surface must be created after configure and before start.
            encoderSurface = codec.createInputSurface();
            gl.setEncoderSurface(encoderSurface);
            codec.start();
            encoding = true;
            drainThread = new Thread(this::drainLoop, "singcam-encoder");
            drainThread.setPriority(Thread.MAX_PRIORITY);
            drainThread.start();
        } catch (Exception e) {
            cameraError = "кодер: " + e.getMessage(); Log.e(TAG, "startEncoder", e); report();
        }
    }

    /**
     * Built fresh for each configure attempt, so the Baseline keys set on the first attempt do not
     * carry into the fallback.
     */
    private MediaFormat baseFormat() {
        MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H);
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        f.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        f.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // A key frame every 2 seconds bounds how long a new or resynced receiver waits, besides
        // the key frames requested explicitly.
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        f.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        f.setInteger(MediaFormat.KEY_LATENCY, 1);
        f.setInteger(MediaFormat.KEY_PRIORITY, 0);
        // No B-frames, so frames come out in capture order and each packet's capture time matches
        // its presentation time.
        f.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
        f.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1);   // SPS/PPS перед каждым ключевым кадром
        f.setInteger(MediaFormat.KEY_OPERATING_RATE, 30);
        return f;
    }

    /**
     * Cleared by stopEncoder to end drainLoop, which checks it on every pass.
     */
    private volatile boolean encoding;

    private void stopEncoder() {
        // The drain thread is given up to 500 ms to notice the flag before the codec is stopped
        // and released.
        encoding = false;
        if (drainThread != null) try { drainThread.join(500); } catch (InterruptedException ignored) {}
        drainThread = null;
        if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} codec.release(); }
        codec = null;
        gl.setEncoderSurface(null);
        if (encoderSurface != null) encoderSurface.release();
        encoderSurface = null;
    }

    /**
     * dequeueOutputBuffer waits 20 ms at most, so the loop sees encoding go false promptly;
     * negative indices (try again, format or buffer change) are simply skipped.
     */
    private void drainLoop() {
        // Один поток читает выход кодера и раздаёт пакеты — в поток к станции и в веб.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (encoding) {
            int idx;
            try { idx = codec.dequeueOutputBuffer(info, 20_000); }
            catch (Exception e) { return; }
            if (idx < 0) continue;
            try {
                ByteBuffer b = codec.getOutputBuffer(idx);
                // The finally block also runs on this continue, so an empty buffer is still
                // returned to the codec.
                if (b == null || info.size <= 0) continue;
                // The bytes are copied out because the codec buffer is given back in finally
                // before the packet is sent.
                byte[] data = new byte[info.size];
                b.position(info.offset);
                b.get(data, 0, info.size);
                boolean cfg = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                int flags = (cfg ? F_CONFIG : 0) | (key ? F_KEY : 0);
                if (cfg) lastConfig = data;
                // Config data has no capture time and is sent with 0.
                long cap = cfg ? 0 : captureWallUs(info.presentationTimeUs);
                offer(new Pkt(flags, cap, data));
                WebUploader w = web;
                if (w != null) w.offer(flags, cap, data);
            } finally { codec.releaseOutputBuffer(idx, false); }
        }
    }

    // ---------- время захвата ----------
    private long captureWallUs(long ptsUs) {
        // pts кодера → время по часам телефона; шкалу (nanoTime или elapsedRealtime) берём ту, что ближе к pts
        long monoUs = System.nanoTime() / 1_000;
        long elapsedUs = SystemClock.elapsedRealtimeNanos() / 1_000;
        long drawUs = Math.abs(monoUs - ptsUs) <= Math.abs(elapsedUs - ptsUs) ? monoUs : elapsedUs;
        return System.currentTimeMillis() * 1_000 - (drawUs - ptsUs);
    }

    private String appVersion() {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    /** Попросить кодер выдать ключевой кадр. */
    public void requestKeyframe() {
        MediaCodec c = codec; if (c == null) return;
        try {
            Bundle p = new Bundle();
            p.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            c.setParameters(p);
        } catch (Exception ignored) {}
    }

    /**
     * Runs on the drain thread; packets are discarded while not streaming, and while the station
     * is paused only config data passes.
     */
    private void offer(Pkt p) {
        if (!streaming) return;
        if (stationPaused && (p.flags & F_CONFIG) == 0) return;   // станция на паузе — шлём только параметры
        if ((p.flags & F_CONFIG) == 0 && waitKey && (p.flags & F_KEY) == 0) {
            // до ключевого кадра станции не с чего начать декодирование
            return;
        }
        if ((p.flags & F_KEY) != 0) waitKey = false;
        // When the network falls behind, the whole backlog is dropped and sending restarts at the
        // next key frame; drops counts these overflow events, not the packets.
        if (!queue.offer(p)) {
            queue.clear();
            drops++;                       // очередь переполнена: сеть не успевает
            waitKey = true;                // дальше — с нового ключевого кадра
            requestKeyframe();
        }
    }

    /**
     * Metadata goes straight into the queue without the key-frame wait; if the queue is full, the
     * message is silently dropped.
     */
    private void sendMeta() {
        if (!streaming) return;
        try {
            JSONObject m = new JSONObject();
            m.put("rot", streamRotation());
            m.put("facing", front ? "front" : "back");
            m.put("lens", lensLabel());
            m.put("bokeh", bokehAvailable && bokehWanted);
            m.put("bokehAvail", bokehAvailable);
            m.put("bokehWanted", bokehWanted);
            m.put("bokehInfo", bokehInfo);
            m.put("gl", gl.info());
            m.put("bokehActive", bokehWanted && extRunning);
            m.put("bokehOem", extRunning);
            m.put("sceneMode", sceneModeResult);   // режим сцены из результатов кадра
            // Values are gathered when the message is built; a meta packet carries capture time 0.
            queue.offer(new Pkt(F_META, 0, m.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ignored) {}
    }

    /** Попрощаться со станцией, пока соединение живо. */
    public void sendBye(String why) {
        // Clears queued frames and waits up to 150 ms (15 × 10 ms) for the net thread to write the
        // message, so that closing the socket after it cannot cut it off.
        if (!streaming || socket == null) return;
        try {
            JSONObject m = new JSONObject(); m.put("bye", why);
            queue.clear();   // старые кадры уже не нужны
            Pkt bye = new Pkt(F_META, 0, m.toString().getBytes(StandardCharsets.UTF_8));
            queue.offer(bye);
            for (int i = 0; i < 15 && written != bye; i++) SystemClock.sleep(10);   // даём сетевому потоку отправить
        } catch (Exception ignored) {}
    }

    // ---------------- поток к станции ----------------

    public void startStream(JSONObject t) {
        cameraError = "";
        try {
            ticket = t.optString("ticket", "");
            port = t.optInt("port", 4750);
            hosts.clear();
            hosts.add("127.0.0.1");        // сначала USB (localhost)
            JSONArray hs = t.optJSONArray("hosts");
            if (hs != null) for (int i = 0; i < hs.length(); i++) hosts.add(hs.getString(i));
        } catch (Exception e) { Log.e(TAG, "startStream", e); }
        if (streaming) return;                       // цикл уже идёт — новые данные возьмёт при подключении
        // Прежний цикл после stop ещё может ждать в poll: дождёмся его, иначе он закроет сокет нового.
        Thread old = netThread; if (old != null) try { old.join(); } catch (InterruptedException ignored) {}
        streaming = true;
        netThread = new Thread(this::netLoop, "singcam-net");
        netThread.setPriority(Thread.MAX_PRIORITY);
        netThread.start();
    }

    /**
     * Closing the socket makes the network loop's socket == s check fail or makes its blocked
     * write throw, and clearing streaming stops it from reconnecting.
     */
    public void stopStream() {
        streaming = false;
        closeSocket();
        queue.clear();
        netState = "off"; link = "";
        report();
    }

    public boolean isStreaming() { return streaming; }

    /**
     * Swaps the field to null before closing, so the network loop sees the change and the socket
     * is closed only once.
     */
    private void closeSocket() {
        Socket s = socket; socket = null;
        if (s != null) try { s.close(); } catch (Exception ignored) {}
    }

    /**
     * Returns null on any failure; localhost gets a 400 ms connect timeout and Wi-Fi hosts get
     * 1500 ms.
     */
    private Socket connect(String host) {
        Socket s = new Socket();
        try {
            // Only non-local hosts are bound to the Wi-Fi network; the USB path goes through
            // localhost.
            if (!"127.0.0.1".equals(host)) bindToWifi(s);
            s.setTcpNoDelay(true);
            s.setSendBufferSize(256 * 1024);
            s.connect(new InetSocketAddress(host, port), "127.0.0.1".equals(host) ? 400 : 1500);
            return s;
        } catch (Exception e) {
            try { s.close(); } catch (Exception ignored) {}
            return null;
        }
    }

    /** Привязать сокет к Wi-Fi в обход VPN. */
    private void bindToWifi(Socket s) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Binds to the first network that is Wi-Fi and not a VPN; if there is none, the socket
            // keeps the default routing.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    n.bindSocket(s);
                    return;
                }
            }
        } catch (Exception e) { Log.w(TAG, "Wi-Fi мимо VPN не вышло", e); }
    }

    /**
     * Each round tries the hosts in order and keeps the first that accepts the handshake; it waits
     * 1 s when none answers and 300 ms after a dropped connection.
     */
    private void netLoop() {
        while (streaming) {
            Socket s = null; String used = "";
            netState = "connecting"; report();
            // Iterates over a copy because startStream may rewrite hosts from another thread.
            for (String h : new ArrayList<>(hosts)) {      // по очереди — кто первый принял
                s = connect(h);
                if (s == null) continue;
                used = h;
                if (handshake(s)) break;
                try { s.close(); } catch (Exception ignored) {}
                s = null;
            }
            if (s == null) {
                netState = "no-station"; report();
                SystemClock.sleep(1000);
                continue;
            }
            socket = s;
            link = "127.0.0.1".equals(used) ? "usb" : "wifi";
            // A new connection starts clean: no pause, waiting for a key frame, an empty queue,
            // and a fresh key frame requested.
            netState = "live"; stationPaused = false; waitKey = true; queue.clear();
            requestKeyframe();
            sendMeta();
            report();
            // The reader is the one handshake() just created, so command lines that arrived with
            // the reply are not lost.
            startControlReader(reader);
            try {
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                byte[] cfg = lastConfig;
                // The station needs the codec parameters before any frame, and the encoder does
                // not repeat its config packet by itself.
                if (cfg != null) writePkt(out, new Pkt(F_CONFIG, 0, cfg));
                // Leaves when streaming stops or when closeSocket replaced the shared socket; the
                // 500 ms poll bounds how long that takes.
                while (streaming && socket == s) {
                    Pkt p = queue.poll(500, TimeUnit.MILLISECONDS);
                    if (p == null) continue;
                    writePkt(out, p);
                }
            } catch (Exception e) {
                Log.w(TAG, "связь оборвалась", e);
            }
            closeSocket();
            link = "";
            if (streaming) { netState = "reconnecting"; report(); SystemClock.sleep(300); }
        }
    }

    /**
     * Set by handshake on the network thread and handed to the control reader for the same
     * connection.
     */
    private BufferedReader reader;   // ответ станции и её команды — из одного буфера: команда могла прийти вместе с ответом

    /**
     * Sends one JSON hello line and waits up to 3 s for a JSON reply line; the timeout is then set
     * back to 0 so the control reader can block indefinitely.
     */
    private boolean handshake(Socket s) {
        try {
            JSONObject hello = new JSONObject();
            hello.put("hello", "singcam/1");
            hello.put("ticket", ticket);
            hello.put("w", W); hello.put("h", H); hello.put("fps", fps);
            hello.put("rot", streamRotation());
            hello.put("facing", front ? "front" : "back");
            hello.put("lens", lensLabel());
            hello.put("bokeh", bokehAvailable && bokehWanted);
            hello.put("model", android.os.Build.MODEL);
            hello.put("app", "singcam/" + appVersion());
            OutputStream o = s.getOutputStream();
            o.write((hello.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            o.flush();
            s.setSoTimeout(3000);
            BufferedReader r = reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = r.readLine();
            s.setSoTimeout(0);
            if (line == null) return false;
            JSONObject ans = new JSONObject(line);
            if (ans.optBoolean("ok")) return true;
            cameraError = ans.optString("message", "станція не прийняла");
            // A busy station ends the streaming loop, so this phone stops retrying until
            // startStream is called again.
            if (ans.optBoolean("busy")) streaming = false;   // станция занята — перестаём стучаться
            return false;
        } catch (Exception e) { return false; }
    }

    /** Команды станции к камере. */
    private void startControlReader(BufferedReader r) {
        Thread t = new Thread(() -> {
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    JSONObject m = new JSONObject(line);
                    String cmd = m.optString("cmd");
                    if ("keyframe".equals(cmd)) requestKeyframe();
                    else if ("ping".equals(cmd)) {
                        JSONObject pong = new JSONObject();
                        pong.put("pong", m.optDouble("t"));
                        pong.put("phone", System.currentTimeMillis());
                        queue.offer(new Pkt(F_META, 0, pong.toString().getBytes(StandardCharsets.UTF_8)));
                    } else if ("bokeh".equals(cmd)) setBokeh(m.optBoolean("on", true));
                    else if ("facing".equals(cmd)) setFront("front".equals(m.optString("facing")));
                    else if ("orient".equals(cmd)) setOrientOverride(m.optInt("rot", -1), m.optInt("flip", -1));
                    else if ("pause".equals(cmd)) stationPaused = true;
                    else if ("resume".equals(cmd)) { stationPaused = false; waitKey = true; requestKeyframe(); }
                    else if ("yield".equals(cmd)) { stopStream(); cameraError = "Екран залу зараз у: " + m.optString("by", "інший телефон"); report(); return; }
                    // setBokeh and setFront run on this control thread, and the listener is called
                    // afterwards for those two commands.
                    if (controlListener != null && ("bokeh".equals(cmd) || "facing".equals(cmd))) controlListener.run();
                }
            } catch (Exception ignored) {}   // управление оборвалось — кадры идут дальше
        }, "singcam-ctl");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Header of 20 bytes, big-endian as ByteBuffer writes by default: "SCF1", int flags, long
     * capture µs, int payload length, then the payload.
     */
    private void writePkt(DataOutputStream out, Pkt p) throws Exception {
        byte[] hdr = new byte[20];
        ByteBuffer bb = ByteBuffer.wrap(hdr);
        bb.put((byte) 'S').put((byte) 'C').put((byte) 'F').put((byte) '1');
        bb.putInt(p.flags); bb.putLong(p.capUs); bb.putInt(p.data.length);
        out.write(hdr);
        out.write(p.data);
        out.flush();
        // Updated only after flush returns, so sendBye knows the bytes reached the socket.
        written = p;
        sentBytes += p.data.length + 20;
        if ((p.flags & (F_META | F_CONFIG)) == 0) sentFrames++;
    }

    // ---------------- веб ----------------

    public void webStart(JSONObject t) {
        try {
            JSONObject meta = new JSONObject();
            if (t.has("clock_off_ms") && !t.isNull("clock_off_ms")) meta.put("clock_off_ms", t.getDouble("clock_off_ms"));
            meta.put("model", android.os.Build.MODEL);
            meta.put("w", W); meta.put("h", H); meta.put("fps", fps);
            meta.put("app", "singcam/" + appVersion());
            WebUploader w = new WebUploader(t.getString("url"), t.getString("sid"), t.getString("token"), meta);
            // Параметры кодека — сразу, как и новому соединению со станцией: кодер выдаёт их лишь раз.
            byte[] cfg = lastConfig; if (cfg != null) w.offer(F_CONFIG, 0, cfg);
            WebUploader old = web;
            web = w;
            if (old != null) old.end();
            requestKeyframe();      // веб начинает с ключевого кадра
        } catch (Exception e) { Log.w(TAG, "webStart", e); }
    }

    /**
     * Clears the field first, so the drain thread stops offering to this uploader.
     */
    public void webStop() {
        WebUploader w = web; web = null;
        if (w != null) w.end();
    }

    // ---------------- состояние ----------------

    public JSONObject state() {
        JSONObject j = new JSONObject();
        try {
            WebUploader wu = web;
            j.put("web", wu != null ? wu.info() : JSONObject.NULL);
            long now = SystemClock.elapsedRealtime();
            double dt = lastAt == 0 ? 0 : (now - lastAt) / 1000.0;
            j.put("net", netState);
            j.put("link", link);
            j.put("streaming", streaming);
            j.put("front", front);
            j.put("lens", lensKey());
            JSONArray la = new JSONArray();
            for (Lens l : lensList()) la.put(l.json());
            j.put("lenses", la);
            j.put("camInfo", camInfo);
            // Rounded to one decimal, so 1.123 is shown as 1.1.
            j.put("zoom", Math.round(zoom * 10) / 10.0);
            j.put("zoomMax", zoomMax);
            j.put("bokehAvailable", bokehAvailable);
            j.put("bokeh", bokehAvailable && bokehWanted);
            j.put("bokehInfo", bokehInfo);
            j.put("gl", gl.info() + " · кадров " + gl.frames());
            j.put("bokehActive", bokehWanted && extRunning);
            j.put("bokehOem", extRunning);
            j.put("rot", streamRotation());
            j.put("error", cameraError);
            j.put("drops", drops);
            if (dt > 0.2) {   // скорость — за промежуток с прошлого замера
                j.put("kbps", Math.round((sentBytes - lastBytes) * 8 / 1000.0 / dt));
                j.put("fps", Math.round((sentFrames - lastFrames) / dt * 10) / 10.0);
                lastBytes = sentBytes; lastFrames = sentFrames; lastAt = now;
            } else if (lastAt == 0) { lastAt = now; lastBytes = sentBytes; lastFrames = sentFrames; }
        } catch (Exception ignored) {}
        return j;
    }

    /**
     * Builds a fresh state and passes it to the listener on whatever thread called report().
     */
    private void report() { if (listener != null) listener.onState(state()); }

    /** Вызывается после команд станции «bokeh» и «facing». */
    public volatile Runnable controlListener;

    /**
     * Stops the network first, then closes the camera and encoder on the camera thread before that
     * thread quits.
     */
    public void release() {
        stopStream();
        gl.release();
        camHandler.post(() -> { closeCamera(); stopEncoder(); camThread.quitSafely(); });
    }

    /**
     * Sessions are closed before the device; the device field is cleared either way.
     */
    private void closeCamera() {
        closeSessions();
        if (device != null) device.close();
        device = null;
    }

    /**
     * One selectable lens: a camera id opened at a given zoom, with its narrowness and its ratio
     * against the side's main lens.
     */
    static final class Lens {
        String camId;
        float narrowness;
        boolean front;
        /**
         * The camera id, or "id@zoom" for a wide entry reached by zooming below 1.
         */
        String key;
        String label;
        float zoom = 1f;
        float ratio = 1f;

        JSONObject json() throws Exception {
            JSONObject o = new JSONObject();
            o.put("key", key);
            o.put("facing", front ? "front" : "back");
            o.put("label", label);
            // Marks lenses below 0.95× as wide for the UI.
            o.put("wide", ratio < 0.95f);
            return o;
        }
    }
}
