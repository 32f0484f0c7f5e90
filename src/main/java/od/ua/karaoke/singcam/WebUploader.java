package od.ua.karaoke.singcam;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Packs the encoded stream into chunks that run from one key frame to the next,
 * each record framed as SCF1 {flags, us, len}, and POSTs them in order to
 * {base}{sid}/{n}?t={token}. At most three chunks wait for upload; beyond that
 * a chunk is dropped. A failed chunk is retried once. The codec config is put
 * at the start of every chunk.
 */
final class WebUploader {
    static final int F_KEY = 1, F_CONFIG = 2, F_META = 4, F_AUDIO = 8;
    private static final String TAG = "SingCamWeb";
    private static final int MAX_INFLIGHT = 3;

    private final String base, query;             // base = server + sid + "/"
    private final byte[] meta;
    private final ExecutorService ex = Executors.newSingleThreadExecutor();
    private final AtomicInteger inflight = new AtomicInteger();
    private final ByteArrayOutputStream chunk = new ByteArrayOutputStream(1 << 20);
    private int seq;
    private byte[] config;
    private boolean started, hasFrame, ended;
    private volatile long drops, errors, sentBytes, sentChunks;
    private volatile String lastError = "";

    WebUploader(String base, String sid, String token, JSONObject meta) throws Exception {
        this.base = base + sid + "/";
        this.query = "?t=" + URLEncoder.encode(token, "UTF-8");
        this.meta = meta.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Приймає кадр або конфіг кодека; шматок починається лише з ключового кадру. */
    synchronized void offer(int flags, long us, byte[] data) {
        if (ended) return;
        if ((flags & F_CONFIG) != 0) { config = data; return; }
        boolean key = (flags & F_KEY) != 0;
        if (!started) { if (!key) return; started = true; put(F_META, 0, meta); }
        if (key && hasFrame) flush();
        if (!hasFrame && config != null) put(F_CONFIG, 0, config);   // перед першим кадром шматка, навіть коли перед ним meta
        put(flags & (F_KEY | F_AUDIO), us, data);
        if ((flags & F_AUDIO) == 0) hasFrame = true;
    }

    private void put(int flags, long us, byte[] data) {
        ByteBuffer h = ByteBuffer.allocate(20);
        h.put((byte) 'S').put((byte) 'C').put((byte) 'F').put((byte) '1');
        h.putInt(flags).putLong(us).putInt(data.length);
        chunk.write(h.array(), 0, 20);
        chunk.write(data, 0, data.length);
    }

    private void flush() {
        byte[] body = chunk.toByteArray();
        chunk.reset();
        hasFrame = false;
        if (inflight.get() >= MAX_INFLIGHT) { drops++; return; }  // лінія не встигає — шматок пропускаємо
        int s = seq++;
        inflight.incrementAndGet();
        ex.execute(() -> {
            try {
                if (post(String.valueOf(s), body)) return;
                // один повтор
                if (post(String.valueOf(s), body)) return;
                errors++;
            } finally { inflight.decrementAndGet(); }
        });
    }

    /** Кінець запису: хвіст і запит end. Повторний виклик нічого не робить. */
    synchronized void end() {
        if (ended) return;
        if (hasFrame) flush();
        ended = true;
        ex.execute(() -> post("end", new byte[0]));
        ex.shutdown();
    }

    private boolean post(String what, byte[] body) {
        boolean ok = false;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + what + query).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream o = c.getOutputStream()) { o.write(body); }
            int code = c.getResponseCode();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (in != null) while (in.read() >= 0) { }
            }
            if (code >= 400) { lastError = "сервер " + code; return false; }
            ok = true; sentBytes += body.length; sentChunks++; lastError = "";
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName();
            Log.w(TAG, "кусок " + what + ": " + e);
        } finally {
            if (c != null) c.disconnect();
        }
        return ok;
    }

    /** Стан вивантаження. */
    JSONObject info() {
        JSONObject j = new JSONObject();
        try {
            j.put("on", !ended);
            j.put("chunks", sentChunks);
            j.put("mb", Math.round(sentBytes / 100000.0) / 10.0);
            j.put("queued", inflight.get());
            j.put("drops", drops);
            j.put("errors", errors);
            j.put("error", lastError);
        } catch (Exception ignored) { }
        return j;
    }
}
