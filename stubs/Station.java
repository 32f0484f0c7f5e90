package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the karaoke hall's station: listens on loopback, reads the camera's hello line,
 * answers {"ok":true} when the ticket matches (otherwise ok false with a message, or busy when
 * started busy), then reads SCF1 packets and reports each one; lines given to send() (typed on
 * standard input when run alone) go to the camera as commands.
 *
 *   java stubs/Station.java <port> <ticket> [busy]
 */
public class Station {
    private static final Pattern TICKET = Pattern.compile("\"ticket\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** What the station saw, one line each: hello, answer, packet, closed. */
    public final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private final ServerSocket server;
    private final String ticket;
    private final boolean busy;
    private volatile OutputStream camera;

    public Station(String host, int port, String ticket, boolean busy) throws IOException {
        server = new ServerSocket(port, 8, InetAddress.getByName(host));
        this.ticket = ticket;
        this.busy = busy;
        Thread t = new Thread(this::accept, "station");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    /** Sends a command line to the connected camera. */
    public void send(String line) throws IOException {
        OutputStream o = camera;
        if (o == null) throw new IOException("no camera connected");
        synchronized (o) { o.write((line + "\n").getBytes(StandardCharsets.UTF_8)); o.flush(); }
    }

    public void close() throws IOException { server.close(); }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) { serve(s); } catch (IOException e) { /* next camera */ }
        }
    }

    private void serve(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        String hello = line(in);
        if (hello == null) return;
        seen.add("hello " + hello);
        Matcher m = TICKET.matcher(hello);
        String answer = busy ? "{\"ok\":false,\"busy\":true,\"message\":\"станція зайнята\"}"
            : m.find() && m.group(1).replace("\\/", "/").equals(ticket) ? "{\"ok\":true}"
            : "{\"ok\":false,\"message\":\"невірний квиток\"}";
        OutputStream o = s.getOutputStream();
        o.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
        o.flush();
        seen.add("answer " + answer);
        if (!answer.contains("\"ok\":true")) return;
        camera = o;
        try {
            byte[] hdr = new byte[20];
            while (true) {
                in.readFully(hdr);
                ByteBuffer b = ByteBuffer.wrap(hdr);
                byte[] magic = new byte[4];
                b.get(magic);
                if (!"SCF1".equals(new String(magic, StandardCharsets.US_ASCII))) { seen.add("bad packet"); return; }
                int flags = b.getInt(); long cap = b.getLong(); int len = b.getInt();
                byte[] data = new byte[len];
                in.readFully(data);
                seen.add("packet flags=" + flags + " cap=" + cap + " len=" + len + " " + text(data, (flags & 4) != 0));
            }
        } catch (IOException e) {
            seen.add("closed");
        } finally { camera = null; }
    }

    /** Meta packets whole; for video and config, the leading text, if any. */
    private static String text(byte[] d, boolean meta) {
        int n = 0;
        while (n < d.length && (meta || n < 32) && d[n] != 0) n++;
        return new String(d, 0, n, StandardCharsets.UTF_8);
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') bytes.write(c);
        return c < 0 && bytes.size() == 0 ? null : bytes.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        Station st = new Station("127.0.0.1", Integer.parseInt(args[0]), args[1], args.length > 2 && "busy".equals(args[2]));
        System.out.println("station on 127.0.0.1:" + st.port());
        Thread printer = new Thread(() -> { try { while (true) System.out.println(st.seen.take()); } catch (InterruptedException e) { } });
        printer.setDaemon(true);
        printer.start();
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = r.readLine()) != null; ) {
            if (l.isBlank()) continue;
            try { st.send(l.trim()); System.out.println("sent " + l.trim()); } catch (IOException e) { System.out.println(e.getMessage()); }
        }
    }
}
