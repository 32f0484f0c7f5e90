package od.ua.karaoke.singcam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import stubs.Page;
import stubs.Phone;

/** The app on the phone stand-in, as the tests drive it: the page's bridge calls, state, waiting. */
final class Hall {
    private static final List<ActivityController<MainActivity>> open = new ArrayList<>();
    final ActivityController<MainActivity> ac;
    final Page page;

    Hall(String link) {
        this(Phone.launch(MainActivity.class, link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
    }

    Hall(ActivityController<MainActivity> ac) {
        this.ac = ac;
        open.add(ac);
        page = Shadow.extract(Phone.find(ac.get().getWindow().getDecorView(), WebView.class));
    }

    /** Closes every activity the test started, so that none streams on into the next test. */
    static void closeAll() {
        for (ActivityController<MainActivity> a : open) if (!a.get().isDestroyed()) a.pause().stop().destroy();
        open.clear();
    }

    Object call(String name, String arg) throws Exception { return page.call(name, arg); }

    JSONObject state() throws Exception { return new JSONObject((String) call("state", null)); }

    SharedPreferences prefs() { return ac.get().getSharedPreferences("singcam", 0); }

    /** Real time passes and the main looper's clock follows it. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 20) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void until(String what, Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 400; i++) { if (c.call()) return; idle(20); }
        fail("timed out: " + what);
    }

    /** The next line a stand-in server saw that holds text; lines before it are skipped. */
    static String next(BlockingQueue<String> seen, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            String l = seen.poll(20, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (l != null && l.contains(text)) return l;
        }
        fail("never saw " + text);
        return null;
    }
}
