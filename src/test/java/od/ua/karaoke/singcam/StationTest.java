/*
 * Robolectric tests of streaming to a station over TCP: the hello and its answer, packet order,
 * commands from the station, the bokeh flag, bye messages, the order in which hosts are tried,
 * refusals, and dropping frames when the station reads too slowly. The Station test server records
 * what it receives as text lines in a queue that Hall.next reads. Two tests instead accept on a
 * raw ServerSocket and parse the 20-byte packet header themselves. Every test starts with camera 0
 * open.
 */
package od.ua.karaoke.singcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.Station;

@RunWith(RobolectricTestRunner.class)
public class StationTest {
    private Station st;
    private Hall h;

    @Before public void hall() throws Exception {
        Phone.setUp();
        st = new Station("127.0.0.1", 0, "T", false);
        h = new Hall((String) null);
        Hall.until("camera open", () -> h.state().getString("bokehInfo").startsWith("camera 0:"));
    }

    /**
     * The station is closed before the activities.
     */
    @After public void close() throws Exception { st.close(); Hall.closeAll(); }

    private void start(String ticket, String hosts) throws Exception {
        // hosts is a JSON array of extra addresses tried after loopback.
        h.call("start", "{\"ticket\":\"" + ticket + "\",\"port\":" + st.port() + ",\"hosts\":" + hosts + "}");
    }

    private void stop() throws Exception { h.call("stop", null); }

    /** The next video or config packet the station got: its flags and leading text. */
    private String video() throws Exception {
        for (;;) {
            String p = Hall.next(st.seen, "packet");
            // Meta packets (flags=4) are skipped. "packet flags=1 cap=… len=… key 2" becomes
            // "flags=1 key 2".
            if (!p.startsWith("packet flags=4 ")) return p.replaceAll("packet (flags=\\d) cap=\\d+ len=\\d+ ", "$1 ");
        }
    }

    /** A command, then a ping: once the pong is back, the command has been carried out. */
    private void command(String json) throws Exception {
        st.send(json);
        st.send("{\"cmd\":\"ping\",\"t\":7}");
        // Replies come back in order, so seeing the pong with t=7 means every earlier command has
        // been handled.
        Hall.next(st.seen, "\"pong\":7");
    }

    @Test public void streamsToStationAndObeysItsCommands() throws Exception {
        Phone.frames(1);                                  // кодер уже выдал параметры
        Hall.idle(300);
        start("T", "[]");
        String hello = Hall.next(st.seen, "hello ");
        assertTrue(hello, hello.contains("\"ticket\":\"T\"") && hello.contains("\"app\":\"singcam\\/1.4\""));
        // The config packet (flags=2) comes first and then meta (flags=4), before any video.
        assertTrue("config primed first", Hall.next(st.seen, "packet").startsWith("packet flags=2 cap=0 len=6 config"));
        assertTrue("then meta", Hall.next(st.seen, "packet").startsWith("packet flags=4 cap=0 len="));
        // Over loopback the link is reported as "usb".
        Hall.until("live", () -> "live".equals(h.state().getString("net")) && "usb".equals(h.state().getString("link")));
        Phone.frames(3);
        // The first frame sent after going live is a key frame; frame 1, produced before start, is
        // not sent.
        assertEquals("flags=1 key 2", video());
        assertEquals("flags=0 delta 3", video());
        assertEquals("flags=0 delta 4", video());
        command("{\"cmd\":\"keyframe\"}");
        Phone.frames(1);
        // After the keyframe command, the next frame (5) comes out as a key frame.
        assertEquals("flags=1 key 5", video());
        command("{\"cmd\":\"pause\"}");
        command("{\"cmd\":\"orient\",\"rot\":1,\"flip\":1}");
        Phone.frames(2);
        command("{\"cmd\":\"resume\"}");
        Phone.frames(2);
        // Frames 6 and 7 came while paused and are not sent; streaming resumes at frame 8 with a
        // key frame.
        assertEquals("paused frames never sent", "flags=1 key 8", video());
        assertEquals("flags=0 delta 9", video());
        st.send("{\"cmd\":\"facing\",\"facing\":\"front\"}");
        // The new facing is echoed back to the station, then shown in state and saved.
        Hall.next(st.seen, "\"facing\":\"front\"");
        assertTrue(h.state().getBoolean("front"));
        Hall.until("saved", () -> h.prefs().getBoolean("front", false));
        st.send("{\"cmd\":\"yield\",\"by\":\"Оля\"}");
        Hall.next(st.seen, "closed");
        // A yield closes the connection, stops streaming and shows the station's message as the
        // error.
        Hall.until("yielded", () -> "Екран залу зараз у: Оля".equals(h.state().getString("error")));
        assertFalse(h.state().getBoolean("streaming"));
    }

    @Test public void bokehFromPageAndStationIsSavedAndShown() throws Exception {
        assertTrue(h.state().getBoolean("bokehAvailable"));
        // Bokeh starts on and available, and the GL info reports it.
        assertTrue(h.state().getString("gl").contains("боке вкл"));
        h.call("setBokeh", "false");
        assertFalse(h.prefs().getBoolean("bokeh", true));
        assertFalse(h.state().getBoolean("bokeh"));
        assertTrue(h.state().getString("gl").contains("боке выкл"));
        start("T", "[]");
        // The first meta packet after start carries the saved bokeh=false.
        assertTrue(Hall.next(st.seen, "packet flags=4").contains("\"bokeh\":false"));
        st.send("{\"cmd\":\"bokeh\",\"on\":true}");
        // The station's bokeh command is echoed, then saved and shown.
        Hall.next(st.seen, "\"bokeh\":true");
        Hall.until("saved", () -> h.prefs().getBoolean("bokeh", false));
        assertTrue(h.state().getBoolean("bokeh"));
    }

    @Test public void stopExitAndPauseSayByeToTheStation() throws Exception {
        start("T", "[]");
        Hall.until("live", () -> "live".equals(h.state().getString("net")));
        stop();
        // The bye goes out as a meta packet; len=14 is the length of the JSON {"bye":"stop"}.
        Hall.next(st.seen, "packet flags=4 cap=0 len=14 {\"bye\":\"stop\"}");
        Hall.next(st.seen, "closed");
        assertEquals("off", h.state().getString("net"));

        start("T", "[]");                                 // сразу после stop
        Hall.until("live", () -> "live".equals(h.state().getString("net")));
        Hall.idle(600);                                   // прежний цикл ждёт в poll до 0,5 с
        h.ac.pause();
        // Reads every line up to the pause bye; seeing no "closed" first shows the earlier stop
        // did not close the new connection.
        for (String l; !(l = Hall.next(st.seen, "")).equals("packet flags=4 cap=0 len=15 {\"bye\":\"pause\"}"); )
            assertNotEquals("the new connection stays", "closed", l);
        h.ac.resume();
        h.call("exit", null);
        Hall.next(st.seen, "packet flags=4 cap=0 len=14 {\"bye\":\"exit\"}");
        Hall.next(st.seen, "closed");
        // Exit says bye, closes the socket and finishes the activity.
        assertTrue(h.ac.get().isFinishing());
    }

    @Test public void loopbackFirstThenGivenHostsAndRefusals() throws Exception {
        st.close();
        st = new Station("127.0.0.1", 0, "other", false);
        Station wifi = new Station("127.0.0.2", st.port(), "T", false);
        start("T", "[\"127.0.0.2\"]");
        // Loopback is tried first and refuses "T", since this station expects "other".
        Hall.next(st.seen, "answer {\"ok\":false");
        Hall.next(wifi.seen, "answer {\"ok\":true}");
        Hall.until("over the given host", () -> "wifi".equals(h.state().getString("link")));
        stop();
        wifi.close();

        start("wrong", "[]");
        Hall.next(st.seen, "answer {\"ok\":false");
        Hall.until("station's message", () -> "невірний квиток".equals(h.state().getString("error")));
        // A wrong key shows the station's message but keeps streaming on, and the app sends hello
        // again.
        assertTrue(h.state().getBoolean("streaming"));
        Hall.next(st.seen, "hello ");                     // стучится снова
        stop();

        st.close();
        st = new Station("127.0.0.1", 0, "T", true);
        start("T", "[]");
        Hall.next(st.seen, "answer {\"ok\":false,\"busy\":true");
        // A busy answer ends streaming, and no further hello follows within 1.5 s.
        Hall.until("busy stops the retries", () -> !h.state().getBoolean("streaming"));
        Hall.idle(1500);
        assertNull("no second knock", st.seen.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test public void commandSentWithTheAnswerIsObeyed() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            h.call("start", "{\"ticket\":\"T\",\"port\":" + ss.getLocalPort() + "}");
            Socket s = ss.accept();
            DataInputStream d = new DataInputStream(s.getInputStream());
            // Skips the hello line up to its newline before answering.
            while (d.read() != '\n') { }
            // The answer and a ping arrive in one write, so the ping must be handled even though
            // it follows the answer directly.
            s.getOutputStream().write("{\"ok\":true}\n{\"cmd\":\"ping\",\"t\":5}\n".getBytes(StandardCharsets.UTF_8));
            s.setSoTimeout(3000);                         // без ответа на ping — SocketTimeoutException
            byte[] hdr = new byte[20];
            for (String m = ""; !m.contains("\"pong\":5"); ) {
                d.readFully(hdr);
                // The payload length is the int at header offset 16.
                byte[] data = new byte[java.nio.ByteBuffer.wrap(hdr).getInt(16)];
                d.readFully(data);
                m = new String(data, StandardCharsets.UTF_8);
            }
            s.close();
        }
    }

    @Test public void fullQueueDropsToTheNextKeyFrame() throws Exception {
        ServerSocket slow = new ServerSocket();
        // A small receive buffer, with the station not reading, makes the phone's writes back up.
        slow.setReceiveBufferSize(16 * 1024);
        slow.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        h.call("start", "{\"ticket\":\"T\",\"port\":" + slow.getLocalPort() + "}");
        Socket s = slow.accept();
        InputStream in = s.getInputStream();
        while (in.read() != '\n') { }
        s.getOutputStream().write("{\"ok\":true}\n".getBytes(StandardCharsets.UTF_8));
        s.setSoTimeout(1000);
        DataInputStream d = new DataInputStream(in);
        List<String> got = new ArrayList<>();
        frame(d);                                        // мета: очередь уже очищена, цикл записи идёт
        Phone.frames(1);
        for (String p; got.isEmpty(); ) if ((p = frame(d)) != null) got.add(p);   // кадр 1 дошёл
        Phone.frames(149);                               // станция не читает
        // Waits for the streamer's drop counter to count a dropped frame.
        Hall.until("dropped", () -> h.state().getLong("drops") > 0);
        // Frames 151 and 152 come after the drops.
        Phone.frames(2);
        try {
            for (;;) { String p = frame(d); if (p != null) got.add(p); }
        } catch (SocketTimeoutException end) { }
        int gaps = 0;
        for (int i = 1; i < got.size(); i++) {
            int prev = Integer.parseInt(got.get(i - 1).replaceAll("\\D", "")), n = Integer.parseInt(got.get(i).replaceAll("\\D", ""));
            // Each break in the frame numbers has to resume on a key frame.
            if (n != prev + 1) { gaps++; assertTrue("after a gap: " + got.get(i), got.get(i).startsWith("key")); }
        }
        assertTrue(got.toString(), gaps > 0);
        // Frame 151 is resent as a key frame after the drop, and 152 follows it as the last
        // packet.
        assertEquals("key 151", got.get(got.size() - 2));
        s.close(); slow.close();
    }

    /** The next packet on the socket: a video frame's leading text, or null for config and meta. */
    private static String frame(DataInputStream d) throws Exception {
        byte[] hdr = new byte[20];
        d.readFully(hdr);
        // Flags are read as the int at header offset 4.
        int flags = java.nio.ByteBuffer.wrap(hdr).getInt(4);
        byte[] data = new byte[java.nio.ByteBuffer.wrap(hdr).getInt(16)];
        d.readFully(data);
        // Masking with 6 catches config (2) and meta (4). For video, the first 12 payload bytes
        // are trimmed to text such as "key 151".
        return (flags & 6) == 0 ? new String(data, 0, 12, StandardCharsets.UTF_8).trim() : null;
    }
}
