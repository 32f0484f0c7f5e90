package stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the website's page in the app's WebView: it keeps every script the app runs on
 * the page (state pushes, remote keys) and calls the SingCamApp bridge the way the page's own
 * scripts do.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    /** Scripts the app has run on the page, in order. */
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> cb) {
        super.evaluateJavascript(script, cb);
        scripts.add(script);
    }

    /** Calls a bridge method as the page does: name and its one argument, if any, as text. */
    public Object call(String name, String arg) throws Exception {
        Object bridge = getJavascriptInterface("SingCamApp");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != (arg == null ? 0 : 1)) continue;
            m.setAccessible(true);
            if (arg == null) return m.invoke(bridge);
            return m.invoke(bridge, m.getParameterTypes()[0] == boolean.class ? (Object) Boolean.parseBoolean(arg) : arg);
        }
        throw new NoSuchMethodException("SingCamApp." + name);
    }
}
