package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Range;
import android.util.SizeF;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for the phone under Robolectric: its cameras, its H.264 encoder, its camera-extension
 * service, the display that hands the TextureView its surface, the user who allows the camera,
 * and a remote control (an external input device). Not the app; the app runs on top of it.
 */
public final class Phone {
    private Phone() { }

    /** The remote control: an external keyboard-class device. */
    public static final InputDevice REMOTE = new InputDevice.Builder().setId(7).setName("remote")
        .setExternal(true).setSources(InputDevice.SOURCE_KEYBOARD).build();

    /**
     * The phone's hardware: its H.264 encoder, and its cameras: back main "0" (zoom down to 0.6),
     * front "1", back tele "2".
     */
    public static void setUp() {
        Encoder.last = null;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
            new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        CameraManager cm = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 5.6f, 7.0f, 0.6f, 10f, 90));
        shadowOf(cm).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 3.0f, 4.0f, 1f, 4f, 270));
        shadowOf(cm).addCamera("2", camera(CameraCharacteristics.LENS_FACING_BACK, 12.0f, 5.0f, 1f, 6f, 90));
    }

    /** A colour camera: facing, focal length (mm), sensor width (mm, 4:3), zoom range, sensor orientation. */
    public static CameraCharacteristics camera(int facing, float focal, float sensorW, float zoomLo, float zoomHi, int orientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            new int[]{ CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE });
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{ focal });
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(sensorW, sensorW * 3 / 4));
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(zoomLo, zoomHi));
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        return c;
    }

    /**
     * Launches the activity as the phone does: created, its TextureView given a surface by the
     * display, resumed; a CAMERA request is answered as a user tapping Allow would.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> ac = Robolectric.buildActivity(cls, intent).create();
        TextureView tv = find(ac.get().getWindow().getDecorView(), TextureView.class);
        if (tv != null) tv.setSurfaceTexture(new SurfaceTexture(0));
        ac.start().postCreate(null).resume().visible();
        allowCamera(ac.get());
        return ac;
    }

    /** The user taps Allow on the pending CAMERA request, if there is one. */
    public static void allowCamera(Activity a) {
        var req = shadowOf(a).getLastRequestedPermission();
        if (req == null || !List.of(req.requestedPermissions).contains(Manifest.permission.CAMERA)
            || a.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) return;
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int[] res = new int[req.requestedPermissions.length];
        for (int i = 0; i < res.length; i++)
            res[i] = a.checkSelfPermission(req.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, res);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return (V) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            V f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) return f;
        }
        return null;
    }

    /** A press or release on the remote: its own buttons send scan codes 241 and 380, the rest key codes. */
    public static KeyEvent key(int action, int code, int repeat) {
        boolean scan = code == 241 || code == 380;
        KeyEvent e = new KeyEvent(0, SystemClock.uptimeMillis(), action, scan ? KeyEvent.KEYCODE_UNKNOWN : code, repeat,
            0, REMOTE.getId(), scan ? code : 0);
        shadowOf(e).setDevice(REMOTE);
        return e;
    }

    /** n encoded frames from the phone's encoder (see {@link Encoder}). */
    public static void frames(int n) { Encoder.last.frames(n); }

    /**
     * The phone's H.264 encoder: an input surface for the compositor, and encoded frames that go
     * out through the app's own output loop. Its first output is the codec config; frames are
     * about the size that 4 Mbit/s at 30 fps gives and begin with text that says which frame they
     * are. A key frame comes first, then every 60 frames (2 s), and at the start of the next burst
     * of frames after a sync frame was requested.
     */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        static volatile Encoder last;
        @RealObject private MediaCodec codec;
        private volatile boolean keyWanted;
        private int count;

        @Implementation
        protected Surface createInputSurface() {
            last = this;
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void setParameters(Bundle b) {
            if (b != null && b.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) keyWanted = true;
        }

        synchronized void frames(int n) {
            if (count == 0) put("config", MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0);
            boolean wanted = keyWanted;
            keyWanted = false;
            for (int i = 0; i < n; i++, count++) {
                boolean key = count % 60 == 0 || (i == 0 && wanted);
                put((key ? "key " : "delta ") + (count + 1), key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, key ? 30_000 : 15_000);
            }
        }

        private void put(String what, int flags, int size) {
            int i;
            while ((i = codec.dequeueInputBuffer(10_000)) < 0) Thread.onSpinWait();
            ByteBuffer b = codec.getInputBuffer(i);
            byte[] text = what.getBytes(StandardCharsets.UTF_8);
            b.clear();
            b.put(text);
            for (int k = text.length; k < size; k++) b.put((byte) 0);
            codec.queueInputBuffer(i, 0, Math.max(size, text.length), System.nanoTime() / 1000, flags);
        }
    }

    /** The phone's clock: SystemClock.sleep really sleeps, as on a phone (Robolectric's only moves its clock). */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class Clock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            long end = System.nanoTime() + ms * 1_000_000;
            for (long left; (left = end - System.nanoTime()) > 0; )
                try { Thread.sleep(left / 1_000_000, (int) (left % 1_000_000)); } catch (InterruptedException ignored) { }
        }
    }

    /** The phone's camera-extension service: this phone has no extensions. */
    @Implements(CameraExtensionCharacteristics.class)
    public static class NoExtensions {
        @Implementation
        protected List<Integer> getSupportedExtensions() { return Collections.emptyList(); }
    }
}
