package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the website's recording endpoint: on loopback it takes POST .../<sid>/<n>?t=<token>
 * and .../<sid>/end?t=<token>, refuses a wrong token with 403, reads the SCF1 records of each
 * chunk and reports sid, chunk number, record count and the records' flags.
 *
 *   java stubs/Uploads.java <port> <token>
 */
public class Uploads {
    /** What the server saw, one line each: chunk, end, refused. */
    public final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private final HttpServer server;
    private final String token;

    public Uploads(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void close() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        String[] path = x.getRequestURI().getPath().split("/");
        String query = x.getRequestURI().getRawQuery();
        int code;
        if (!"POST".equals(x.getRequestMethod()) || path.length < 3) code = 404;
        else if (!("t=" + token).equals(query)) { code = 403; seen.add("refused " + x.getRequestURI()); }
        else {
            code = 200;
            String sid = path[path.length - 2], what = path[path.length - 1];
            if ("end".equals(what)) seen.add("end sid=" + sid);
            else seen.add("chunk sid=" + sid + " n=" + what + " " + records(body));
        }
        x.sendResponseHeaders(code, -1);
        x.close();
    }

    /** Record count and flags of an SCF1 chunk. */
    private static String records(byte[] body) {
        ByteBuffer b = ByteBuffer.wrap(body);
        StringJoiner flags = new StringJoiner(",");
        int n = 0;
        while (b.remaining() >= 20) {
            byte[] magic = new byte[4];
            b.get(magic);
            if (!"SCF1".equals(new String(magic))) return "bad record " + n;
            flags.add(String.valueOf(b.getInt()));
            b.getLong();
            int len = b.getInt();
            if (len < 0 || len > b.remaining()) return "bad record " + n;
            b.position(b.position() + len);
            n++;
        }
        return "records=" + n + " flags=" + flags + (b.hasRemaining() ? " tail=" + b.remaining() : "");
    }

    public static void main(String[] args) throws Exception {
        Uploads u = new Uploads(Integer.parseInt(args[0]), args[1]);
        System.out.println("uploads on http://127.0.0.1:" + u.port() + "/");
        while (true) System.out.println(u.seen.take());
    }
}
