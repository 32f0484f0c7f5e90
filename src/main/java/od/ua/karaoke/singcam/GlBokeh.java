/*
 * Takes camera frames, which arrive as an external OES texture through a SurfaceTexture, and draws
 * them onto the encoder's W×H window surface and onto a letterboxed preview surface, with an
 * optional fragment-shader background blur. start() brings up a dedicated handler thread, an EGL
 * context with a 1×1 pbuffer, the two shader programs and the camera texture. After that, each
 * frame-available callback runs drawFrame on that thread, which latches the frame, rebuilds the
 * turn matrix and draws into whichever surfaces are attached. The encoder and preview setters run
 * synchronously on the GL thread through sync. Orientation, facing, bokeh and switch flags are
 * volatile fields written from other threads and read at the next frame. release() tears
 * everything down on the GL thread and then quits it.
 */
package od.ua.karaoke.singcam;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * OpenGL-композитор: кадр камеры (внешняя OES-текстура) → кодер W×H и обзор.
 * Кадр рисуется с матрицей SurfaceTexture, доворачивается назад на поворот экрана,
 * фронталка зеркалится; размытие фона — проход фрагментного шейдера: центр, где стоит
 * певец, резкий, края размыты, переход мягкий. Вся работа с GL — на своём потоке.
 */
public class GlBokeh {
    private static final String TAG = "SingCamGL";

    /** ok — работает ли своё размытие фона; info — коротко о нём. */
    public interface Listener { void onReady(boolean ok, String info); }

    /**
     * uTurn is applied to the quad's texture coordinate before uST, so the rotation and mirror
     * happen around the centre of the unit square before the camera transform. vPos keeps the
     * untouched coordinate, so the blur mask stays centred on the output frame whatever the sensor
     * orientation.
     */
    private static final String VERT =
        "uniform mat4 uST; uniform mat4 uTurn;\n"
        + "attribute vec4 aPos; attribute vec4 aTex;\n"
        + "varying vec2 vTex; varying vec2 vPos;\n"
        + "void main() { gl_Position = aPos; vTex = (uST * uTurn * aTex).xy; vPos = aTex.xy; }\n";
    // BLUR — размытие краёв спиралью из 16 выборок; радиус растёт от центра к краям.
    private static final String FRAG =
        "#extension GL_OES_EGL_image_external : require\n"
        + "precision mediump float;\n"
        + "uniform samplerExternalOES sTex; uniform vec2 uStep;\n"
        + "varying vec2 vTex; varying vec2 vPos;\n"
        + "void main() {\n"
        + "  vec4 c = texture2D(sTex, vTex);\n"
        + "#ifdef BLUR\n"
        + "  float m = smoothstep(0.16, 0.42, length((vPos - 0.5) * vec2(1.0, 0.75)));\n"
        + "  if (m > 0.0) {\n"
        + "    vec4 s = vec4(0.0);\n"
        + "    for (int i = 0; i < 16; i++) {\n"
        + "      float a = float(i) * 2.39996; float r = sqrt(float(i) + 0.5) * 3.0 * m;\n"
        + "      s += texture2D(sTex, vTex + vec2(cos(a), sin(a)) * r * uStep);\n"
        + "    }\n"
        + "    c = mix(c, s / 16.0, m);\n"
        + "  }\n"
        + "#endif\n"
        + "  gl_FragColor = c;\n"
        + "}\n";
    // Полноэкранный прямоугольник: x, y, u, v.
    private static final float[] QUAD = { -1, -1, 0, 0,  1, -1, 1, 0,  -1, 1, 0, 1,  1, 1, 1, 1 };

    /**
     * Encoder frame size. It is also the camera's default buffer size and the divisor for uStep,
     * so blur offsets are measured in encoder texels.
     */
    private final int W, H;
    private final Listener listener;
    /**
     * Every EGL/GL call and the frame callback run on this thread; sync compares against its
     * looper to run inline rather than wait on itself.
     */
    private final HandlerThread thread = new HandlerThread("singcam-gl");
    /**
     * Stays null until start(); while it is null, sync and release return without doing anything.
     */
    private Handler handler;

    // --- EGL и GL (только на потоке GL) ---
    private EGLDisplay dpy = EGL14.EGL_NO_DISPLAY;
    private EGLContext ctxGl = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    /**
     * pbuf is made current between draws, so the context always has a surface even with no encoder
     * or preview. enc and prev are EGL_NO_SURFACE when not attached, and drawFrame skips them
     * then.
     */
    private EGLSurface pbuf = EGL14.EGL_NO_SURFACE, enc = EGL14.EGL_NO_SURFACE, prev = EGL14.EGL_NO_SURFACE;
    /**
     * Program and texture names; 0 in plain or blur means that program failed to build.
     */
    private int plain, blur, tex;
    private FloatBuffer quad;
    /**
     * Column-major 4×4 arrays handed straight to glUniformMatrix4fv: st is refilled from the
     * SurfaceTexture each frame, turn by turnMatrix.
     */
    private final float[] st = new float[16], turn = new float[16];
    private SurfaceTexture camTex, prevTex;
    private volatile Surface camSurface;
    /**
     * Preview size in pixels; while either is 0 the preview is not drawn.
     */
    private int pw, ph;
    /**
     * error stays empty unless init fails; info() then reports only the error.
     */
    private volatile String glVersion = "?", error = "";

    // --- что рисовать (пишут другие потоки) ---
    private volatile boolean bokeh, front, pendingFront, switching;
    /**
     * -1 in either override means the automatic value: displayRot for rotation, front for the
     * mirror.
     */
    private volatile int displayRot, rotOverride = -1, flipOverride = -1;
    /**
     * Counts only frames actually drawn; frames skipped during a switch are not counted.
     */
    private volatile long frames;

    /**
     * Only stores the arguments; nothing touches GL until start().
     */
    public GlBokeh(Context ctx, int w, int h, Listener listener) { W = w; H = h; this.listener = listener; }

    /** Поднять поток GL, EGL, текстуру камеры; затем ready. */
    public void start(Runnable ready) {
        // The thread must be started before getLooper(), which waits for the looper to exist.
        thread.start();
        handler = new Handler(thread.getLooper());
        // Init runs as the first message on the GL thread, so the context becomes current on the
        // same thread that later draws.
        handler.post(() -> {
            boolean ok = false; String info;
            try {
                initEgl();
                plain = program(FRAG);
                // A failed plain program is fatal, while a failed blur program only turns bokeh
                // off (ok=false) and the camera still goes ahead.
                if (plain == 0) throw new RuntimeException("шейдер кадра не собрался");
                blur = program("#define BLUR\n" + FRAG);
                ok = blur != 0;
                info = ok ? "размытие фона шейдером, центр резкий" : "шейдер размытия не собрался";
                int[] t = new int[1];
                GLES20.glGenTextures(1, t, 0); tex = t[0];
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // Clamping keeps blur samples taken near an edge from wrapping around to the
                // opposite side of the frame.
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                camTex = new SurfaceTexture(tex);
                // The camera produces W×H frames unless setCameraBufferSize changes this later.
                camTex.setDefaultBufferSize(W, H);
                // Кадры камеры приходят на поток GL.
                camTex.setOnFrameAvailableListener(s -> drawFrame(), handler);
                // Published only after the texture is fully set up; cameraSurface() returns null
                // before this point.
                camSurface = new Surface(camTex);
                // glVertexAttribPointer needs a direct, native-order buffer: 16 floats × 4 bytes =
                // 64 bytes.
                quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                quad.put(QUAD).position(0);
            } catch (Exception e) {
                // On failure the listener hears false and ready is never run, so the caller does
                // not go on to open the camera.
                error = e.getMessage(); info = "GL: " + error; Log.e(TAG, "init", e);
                listener.onReady(false, info);
                return;                                  // без композитора камеру не открываем
            }
            // On success the listener is told first, then ready runs, still on the GL thread.
            listener.onReady(ok, info);
            ready.run();
        });
    }

    private void initEgl() {
        dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] v = new int[2];
        // eglInitialize writes the major and minor version into v[0] and v[1].
        if (dpy == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(dpy, v, 0, v, 1)) throw new RuntimeException("EGL не поднялся");
        // GLES 2 и запись в поверхность кодера.
        int[] attr = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE };
        EGLConfig[] cfg = new EGLConfig[1]; int[] n = new int[1];
        // Asks for at most one matching config; n[0] is the number found.
        if (!EGL14.eglChooseConfig(dpy, attr, 0, cfg, 0, 1, n, 0) || n[0] < 1) throw new RuntimeException("нет конфигурации EGL");
        config = cfg[0];
        ctxGl = EGL14.eglCreateContext(dpy, config, EGL14.EGL_NO_CONTEXT, new int[]{ EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        if (ctxGl == null || ctxGl == EGL14.EGL_NO_CONTEXT) throw new RuntimeException("нет контекста GLES 2");
        // The 1×1 pbuffer lets the context be made current before any window surface exists.
        pbuf = EGL14.eglCreatePbufferSurface(dpy, config, new int[]{ EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
        EGL14.eglMakeCurrent(dpy, pbuf, pbuf, ctxGl);
        // glGetString needs a current context, so the version is read only after eglMakeCurrent.
        String ver = GLES20.glGetString(GLES20.GL_VERSION);
        if (ver != null) glVersion = ver;
    }

    /**
     * Returns the compiled shader, or 0 after logging the info log and deleting the object;
     * callers treat 0 as failure.
     */
    private static int shader(int type, String src) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, src);
        GLES20.glCompileShader(s);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] != 0) return s;
        Log.w(TAG, "шейдер: " + GLES20.glGetShaderInfoLog(s));
        GLES20.glDeleteShader(s);
        return 0;
    }

    /** Программа кадра; 0, если не собралась. */
    private static int program(String frag) {
        // The vertex shader is compiled again for each program, and a 0 from either shader aborts
        // the build.
        int vs = shader(GLES20.GL_VERTEX_SHADER, VERT), fs = shader(GLES20.GL_FRAGMENT_SHADER, frag);
        if (vs == 0 || fs == 0) return 0;
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vs); GLES20.glAttachShader(p, fs);
        GLES20.glLinkProgram(p);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
        if (ok[0] != 0) return p;
        Log.w(TAG, "программа: " + GLES20.glGetProgramInfoLog(p));
        GLES20.glDeleteProgram(p);
        return 0;
    }

    /** Выполнить на потоке GL и дождаться. */
    private void sync(Runnable r) {
        // On the GL thread itself the task runs inline, because posting it and waiting would block
        // the very looper that has to run it.
        if (Looper.myLooper() == thread.getLooper()) { r.run(); return; }
        CountDownLatch done = new CountDownLatch(1);
        // With no handler, or a post refused by a looper that has quit, r is never run and the
        // call returns at once.
        if (handler == null || !handler.post(() -> { try { r.run(); } finally { done.countDown(); } })) return;
        // Waits at most two seconds; after a timeout or an interrupt it returns even though r may
        // still be pending.
        try { done.await(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
    }

    private EGLSurface window(Object w) {
        // A null target, or no display, yields EGL_NO_SURFACE, which drawFrame reads as "not
        // attached".
        if (w == null || dpy == EGL14.EGL_NO_DISPLAY) return EGL14.EGL_NO_SURFACE;
        try {
            EGLSurface s = EGL14.eglCreateWindowSurface(dpy, config, w, new int[]{ EGL14.EGL_NONE }, 0);
            return s == null ? EGL14.EGL_NO_SURFACE : s;
        } catch (Exception e) { Log.w(TAG, "окно", e); return EGL14.EGL_NO_SURFACE; }
    }

    /**
     * Ignores EGL_NO_SURFACE, so callers can drop a surface without checking it first.
     */
    private void drop(EGLSurface s) { if (s != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, s); }

    /** Поверхность, в которую рисует сессия камеры. */
    public Surface cameraSurface() { return camSurface; }

    /** Размер буфера камеры: W×H в обычной сессии, размер расширения — на пути боке OEM. */
    public void setCameraBufferSize(int w, int h) { SurfaceTexture t = camTex; if (t != null) t.setDefaultBufferSize(w, h); }

    /** Вход кодера; null — отпустить (до того, как кодер освободит поверхность). */
    public void setEncoderSurface(Surface s) { sync(() -> { drop(enc); enc = window(s); }); }

    /** Поверхность обзора и её размер. */
    public void setPreview(SurfaceTexture t, int w, int h) {
        sync(() -> {
            // Only a different SurfaceTexture rebuilds the window surface; calling again with the
            // same one just updates the size.
            if (t != prevTex) { drop(prev); prev = window(t); prevTex = t; }
            pw = w; ph = h;
        });
    }

    /** Поворот экрана в четвертях оборота. */
    public void setDisplayRotation(int quarterTurns) { displayRot = quarterTurns; }

    /** Ручной разворот: rot — четверти оборота, flip — зеркало; -1 — автоматически. */
    public void setOrientOverride(int rot, int flip) { rotOverride = rot; flipOverride = flip; }

    /**
     * Sets pendingFront as well, so a later switchReady cannot restore an older facing.
     */
    public void setFront(boolean f) { front = f; pendingFront = f; }

    /** Смена камеры: держим последнюю картинку до switchReady(). */
    public void beginSwitch(boolean f) { pendingFront = f; switching = true; }

    /**
     * Commits the facing chosen in beginSwitch and lets drawFrame draw again.
     */
    public void switchReady() { front = pendingFront; switching = false; }

    /**
     * Takes effect at the next frame; it has no visible effect if the blur program failed to
     * build.
     */
    public void setBokeh(boolean on) { bokeh = on; }

    public String info() {
        if (!error.isEmpty()) return "GL: " + error;
        // For a 1280×720 encoder with bokeh requested and built, this gives "GL <version> ·
        // 1280×720 · боке вкл".
        return "GL " + glVersion + " · " + W + "×" + H + " · боке " + (bokeh && blur != 0 ? "вкл" : "выкл");
    }

    public long frames() { return frames; }

    /** Новый кадр камеры: в кодер (со временем кадра камеры) и в обзор. */
    private void drawFrame() {
        // Exceptions are logged and swallowed, so one bad frame does not end the GL thread.
        try {
            // The previous draw left a window surface current, so the pbuffer is made current
            // again before latching.
            EGL14.eglMakeCurrent(dpy, pbuf, pbuf, ctxGl);
            // The frame is latched even during a switch, so every queued camera frame is consumed.
            camTex.updateTexImage();
            if (switching) return;                       // кадры закрываемой камеры не рисуем
            camTex.getTransformMatrix(st);
            turnMatrix();
            if (enc != EGL14.EGL_NO_SURFACE) {
                draw(enc, 0, 0, W, H);
                // Stamps the encoder frame with the camera's capture time (SurfaceTexture
                // timestamp) rather than draw time; it must come before the swap.
                EGLExt.eglPresentationTimeANDROID(dpy, enc, camTex.getTimestamp());
                EGL14.eglSwapBuffers(dpy, enc);
            }
            if (prev != EGL14.EGL_NO_SURFACE && pw > 0 && ph > 0) {
                // вписываем W×H в обзор, по краям чёрное
                float k = Math.min(pw / (float) W, ph / (float) H);
                // Example: W×H 1280×720 into a 1080×1920 preview gives k = min(0.84375, 2.667) =
                // 0.84375, so vw = 1080 and vh = round(607.5) = 608, placed at x 0, y 656.
                int vw = Math.round(W * k), vh = Math.round(H * k);
                draw(prev, (pw - vw) / 2, (ph - vh) / 2, vw, vh);
                EGL14.eglSwapBuffers(dpy, prev);
            }
            // Counted only after both outputs have been handled.
            frames++;
        } catch (Exception e) { Log.w(TAG, "кадр", e); }
    }

    /** Разворот координат текстуры вокруг центра: назад на поворот экрана, зеркало для фронталки. */
    private void turnMatrix() {
        int q = rotOverride >= 0 ? rotOverride : displayRot;
        boolean mirror = flipOverride >= 0 ? flipOverride == 1 : front;
        // Reduces -q into 0..3 even though Java's % can be negative: q=1 gives a=3, q=3 gives a=1,
        // q=5 gives a=3.
        int a = ((-q % 4) + 4) % 4;                      // -q четвертей
        int cos = a == 0 ? 1 : a == 2 ? -1 : 0, sin = a == 1 ? 1 : a == 3 ? -1 : 0, mx = mirror ? -1 : 1;
        // The 2×2 matrix is the rotation by a quarter turns times a mirror in u (mx scales the
        // first column), so mirroring happens before turning.
        float a00 = cos * mx, a01 = -sin, a10 = sin * mx, a11 = cos;
        java.util.Arrays.fill(turn, 0);
        // Column-major layout: column 0 is (a00, a10), column 1 is (a01, a11), and z and w pass
        // through unchanged.
        turn[0] = a00; turn[1] = a10; turn[4] = a01; turn[5] = a11; turn[10] = 1; turn[15] = 1;
        // The translation is chosen so (0.5, 0.5) stays fixed. Example: q=1 without mirror gives
        // a00=0, a01=1, a10=-1, a11=0 and translation (0, 1), so (u,v) maps to (v, 1-u).
        turn[12] = 0.5f - 0.5f * (a00 + a01); turn[13] = 0.5f - 0.5f * (a10 + a11);
    }

    private void draw(EGLSurface s, int x, int y, int w, int h) {
        // Each target surface is made current with the one shared context before drawing.
        EGL14.eglMakeCurrent(dpy, s, s, ctxGl);
        GLES20.glClearColor(0, 0, 0, 1);
        // glClear is not limited by the viewport, so the whole surface turns black; the area
        // outside the viewport stays as letterbox bars.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(x, y, w, h);
        // The blur program is used only when bokeh is on and the blur program built; otherwise the
        // plain one is used.
        int p = bokeh && blur != 0 ? blur : plain;
        GLES20.glUseProgram(p);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(p, "sTex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(p, "uST"), 1, false, st, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(p, "uTurn"), 1, false, turn, 0);
        // One texel of the W×H frame. In the shader, m rises from 0 at distance 0.16 from the
        // centre to 1 at 0.42 (y is scaled by 0.75, so the ellipse is taller). Sample i sits at
        // radius sqrt(i+0.5)·3·m texels, so at m=1 the last of the 16 samples is about 11.8 texels
        // out.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(p, "uStep"), 1f / W, 1f / H);
        int aPos = GLES20.glGetAttribLocation(p, "aPos"), aTex = GLES20.glGetAttribLocation(p, "aTex");
        quad.position(0);
        // Interleaved vertices with a 16-byte stride: x,y start at float 0 and u,v at float 2,
        // which is set by the position() call before each pointer.
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(aPos);
        quad.position(2);
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(aTex);
        // Four vertices as a triangle strip form two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Освободить окна, текстуру и EGL, завершить поток. */
    public void release() {
        // Without start() there is nothing to free, and the thread is not quit either.
        if (handler == null) return;
        // Teardown is posted rather than synced. quitSafely below still delivers messages that are
        // already due, so it runs before the looper stops.
        handler.post(() -> {
            // Window surfaces go first, and then the camera Surface and SurfaceTexture that feed
            // the texture.
            drop(enc); drop(prev); enc = prev = EGL14.EGL_NO_SURFACE;
            if (camSurface != null) camSurface.release();
            if (camTex != null) camTex.release();
            camSurface = null; camTex = null;
            if (dpy != EGL14.EGL_NO_DISPLAY) {
                if (tex != 0) GLES20.glDeleteTextures(1, new int[]{ tex }, 0);
                if (plain != 0) GLES20.glDeleteProgram(plain);
                if (blur != 0) GLES20.glDeleteProgram(blur);
                // The context is unbound before the pbuffer and the context itself are destroyed.
                EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                drop(pbuf);
                if (ctxGl != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, ctxGl);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(dpy);
            }
            dpy = EGL14.EGL_NO_DISPLAY;
        });
        thread.quitSafely();
    }
}
