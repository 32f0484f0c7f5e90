/*
 * Tests WebUploader, which posts recorded frames to a web server as chunks, against the Uploads
 * stub server. Each chunk runs from one key frame up to the next, and a stop sends a closing end
 * request. The tests also check that a refused chunk is retried once, that end is sent only once,
 * and that the number of chunks waiting for an answer is capped.
 */
package od.ua.karaoke.singcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.Uploads;

@RunWith(RobolectricTestRunner.class)
public class WebUploaderTest {
    /**
     * Port 0 gives the server any free port, which url() reads back; only the token TOK is
     * accepted.
     */
    private final Uploads up = new Uploads(0, "TOK");

    public WebUploaderTest() throws Exception { }

    @After public void close() { up.close(); Hall.closeAll(); }

    private String url() { return "http://127.0.0.1:" + up.port() + "/rec/"; }

    @Test public void recordingIsPostedKeyFrameToKeyFrameThenEnded() throws Exception {
        Phone.setUp();
        Hall h = new Hall((String) null);
        Hall.until("camera open", () -> h.state().getString("bokehInfo").startsWith("camera 0:"));
        Phone.frames(2);                                  // параметры кодека — ещё до записи
        h.call("webStart", "{\"url\":\"" + url() + "\",\"sid\":\"s1\",\"token\":\"TOK\",\"clock_off_ms\":12}");
        assertTrue(h.state().getJSONObject("web").getBoolean("on"));
        // The phone encoder makes a key frame every 60 frames, so the 64 frames fed in so far
        // split into two chunks at the second key frame.
        Phone.frames(62);
        Hall.idle(300);
        h.call("webStop", null);
        String first = Hall.next(up.seen, "chunk");
        assertTrue(first, first.startsWith("chunk sid=s1 n=0 records=60 flags=4,2,1,0,0,"));
        assertEquals("chunk sid=s1 n=1 records=5 flags=2,1,0,0,0", Hall.next(up.seen, "chunk"));
        assertEquals("end sid=s1", Hall.next(up.seen, "end"));
        assertTrue(h.state().isNull("web"));
    }

    /**
     * The frame content does not matter here; only the flags and the order of offers are checked.
     */
    private static final byte[] FRAME = new byte[100];

    @Test public void failedChunkRetriedOnceAndEndSentOnce() throws Exception {
        WebUploader w = new WebUploader(url(), "s2", "wrong", new JSONObject());
        w.offer(WebUploader.F_KEY, 1, FRAME);
        w.offer(0, 2, FRAME);
        w.offer(WebUploader.F_KEY, 3, FRAME);
        w.end();
        // The second end() and the offer after it must send nothing, which the empty poll after
        // the loop below confirms.
        w.end();
        w.offer(WebUploader.F_KEY, 4, FRAME);
        for (String p : new String[]{ "/rec/s2/0", "/rec/s2/0", "/rec/s2/1", "/rec/s2/1", "/rec/s2/end" })
            assertEquals("refused " + p + "?t=wrong", up.seen.poll(5, TimeUnit.SECONDS));
        assertNull(up.seen.poll(500, TimeUnit.MILLISECONDS));
        // There are two errors, one for each refused chunk; retries and the refused end do not add
        // to the count.
        assertEquals(2, w.info().getInt("errors"));
        assertEquals("сервер 403", w.info().getString("error"));
    }

    @Test public void chunksBeyondThreeInFlightAreDropped() throws Exception {
        // The socket is never accepted, so each request connects and then waits with no answer.
        try (ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            WebUploader w = new WebUploader("http://127.0.0.1:" + stalled.getLocalPort() + "/rec/", "s3", "TOK", new JSONObject());
            // Six key frames close five chunks, since the sixth chunk is still open; three of them
            // wait for an answer and the other two are dropped.
            for (int i = 0; i < 6; i++) w.offer(WebUploader.F_KEY, i, FRAME);
            assertEquals(3, w.info().getInt("queued"));
            assertEquals(2, w.info().getInt("drops"));
        }
    }
}
