package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import od.ua.karaoke.singcam.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: SingCam's MainActivity on the phone stand-in (Robolectric), driven by the page
 * stand-in. Reads one call per line from standard input and makes it on the SingCamApp bridge
 * (version, state, start <json>, stop, flip, setFacing <side>, setLens <key>, setBokeh <bool>,
 * webStart <json>, webStop, exit) or on the phone (key <code>, hold <code> <ms>, frames <n>,
 * wait <ms>); prints the page address loaded, each call's return value and every script the app
 * runs on the page. The main looper's clock follows real time.
 *
 *   mvn -q test-compile exec:java -Dexec.args='djsingcam://open?u=<page address>'
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long TICK_MS = 20;
    private Page page;
    private int shown;

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("singcam.link", args[0]);
        Result r = new JUnitCore().run(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone.setUp();
        String link = System.getProperty("singcam.link", "");
        Intent i = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> ac = Phone.launch(MainActivity.class, i);
        page = Shadow.extract(Phone.find(ac.get().getWindow().getDecorView(), WebView.class));
        System.out.println("page " + page.getLastLoadedUrl());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try { for (String l; (l = r.readLine()) != null; ) lines.add(l); } catch (Exception ignored) { }
            lines.add("exit");
        }, "page-input");
        reader.setDaemon(true);
        reader.start();
        for (boolean on = true; on; ) {
            String l = lines.poll(TICK_MS, TimeUnit.MILLISECONDS);
            tick();
            if (l != null && !l.isBlank()) on = command(ac, l.trim());
        }
        ac.pause().stop().destroy();
        waitMs(300);
    }

    /** One line of input; false once the page has called exit. */
    private boolean command(ActivityController<MainActivity> ac, String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : null;
        try {
            switch (w[0]) {
                case "key": key(ac, Integer.parseInt(arg), KeyEvent.ACTION_DOWN); key(ac, Integer.parseInt(arg), KeyEvent.ACTION_UP); break;
                case "hold": {
                    String[] a = arg.split("\\s+");
                    key(ac, Integer.parseInt(a[0]), KeyEvent.ACTION_DOWN);
                    waitMs(Long.parseLong(a[1]));
                    key(ac, Integer.parseInt(a[0]), KeyEvent.ACTION_UP);
                    break;
                }
                case "frames": Phone.frames(Integer.parseInt(arg)); break;
                case "wait": waitMs(Long.parseLong(arg)); break;
                default: {
                    Object r = page.call(w[0], arg);
                    if (r != null) System.out.println("= " + r);
                    tick();
                    return !"exit".equals(w[0]);
                }
            }
        } catch (Exception e) { System.out.println("! " + line + ": " + e); }
        return true;
    }

    private void key(ActivityController<MainActivity> ac, int code, int action) {
        boolean used = ac.get().dispatchKeyEvent(Phone.key(action, code, 0));
        if (!used) System.out.println("key " + code + " went to the system");
    }

    private void waitMs(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += TICK_MS) { Thread.sleep(TICK_MS); tick(); }
    }

    /** The main looper's clock moves on by one tick; new scripts on the page are printed. */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
        for (; shown < page.scripts.size(); shown++) System.out.println("script " + page.scripts.get(shown));
    }
}
