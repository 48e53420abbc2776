package com.quabeto.android;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share: the app started as Android starts it, and the page's side of WebShell. */
final class TestSupport {
    private TestSupport() {
    }

    static PttApp app() {
        return (PttApp) RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView web() {
        return app().bridge.shell.view();
    }

    /** The object the page calls as window.__pttAndroid. */
    static PttBridge page() {
        return (PttBridge) shadowOf(web()).getJavascriptInterface("__pttAndroid");
    }

    static String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Runs the main looper, one task at a time, until a script holding {@code until} reached the
     * page; returns each script the page got on the way.
     */
    static List<String> scripts(WebView web, String until) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && (seen.isEmpty() || !js.equals(seen.get(seen.size() - 1)))) {
                seen.add(js);
            }
            if (js != null && js.contains(until)) {
                return seen;
            }
        }
        throw new AssertionError("the page never got " + until + "; it got " + seen);
    }

    /** The arguments of a "window.f && window.f(...)" script, read as the page reads them. */
    static JSONArray args(String script) throws Exception {
        int open = script.indexOf('(', script.indexOf("&&"));
        return new JSONArray("[" + script.substring(open + 1, script.lastIndexOf(')')) + "]");
    }
}
