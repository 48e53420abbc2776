/*
 * Robolectric tests of the mini bubble: opening it only with overlay permission, the bubble page
 * and its assets, state and controls passing between the bubble and the main page, resizing,
 * dragging and the remembered position, and exit from the bubble with and without confirmation.
 * The bubble is found as the TYPE_APPLICATION_OVERLAY window, and its page is imitated by calling
 * its __pttMini JavaScript interface directly.
 */
package com.quabeto.android;

import static com.quabeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The mini player bubble as the page opens it, and exit from it. */
@RunWith(RobolectricTestRunner.class)
public class MiniTest {
    private static final String ORIGIN = "https://appassets.androidplatform.net";

    /**
     * Overlay permission is granted before each test; the permission test withdraws it itself.
     */
    @Before
    public void allowOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The overlay window that holds the bubble, or null. */
    private static FrameLayout bubble() {
        // Scans every view the shadow window manager holds for the overlay window, so null means
        // the bubble is not open.
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (lp(v).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return (FrameLayout) v;
            }
        }
        return null;
    }

    private static WindowManager.LayoutParams lp(View v) {
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }

    private static WebView bubbleWeb() {
        // The bubble's WebView is the first child of the overlay frame.
        return (WebView) bubble().getChildAt(0);
    }

    private static void mini(boolean open) {
        page().mini(open);
        idle();
    }

    /** Calls window.__pttMini as the bubble's page does. */
    private static void bubbleCalls(String name, Object... args) throws Exception {
        // Matches by name alone, so the first method with that name is invoked and the arguments
        // must fit its parameters; setAccessible lets the call through even when the interface's
        // class is not public.
        Object mini = shadowOf(bubbleWeb()).getJavascriptInterface("__pttMini");
        for (Method m : mini.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(mini, args);
                idle();
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static int dp(int v) {
        // Converts dp to pixels with the display density, rounded to the nearest pixel.
        return Math.round(v * app().getResources().getDisplayMetrics().density);
    }

    private static MotionEvent touch(int action, float x, float y) {
        // A single-pointer event at (x, y) with zero times and no meta state.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void openShowsTheBubblePageOnlyWithPermission() throws Exception {
        start();
        // Without permission, opening shows no bubble and starts the overlay permission screen for
        // this package instead.
        ShadowSettings.setCanDrawOverlays(false);
        mini(true);
        assertNull(bubble());
        Intent ask = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:com.quabeto.android", ask.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        mini(true);
        WebView web = bubbleWeb();
        String url = ORIGIN + "/assets/mini/mini.html";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The bubble page is served through shouldInterceptRequest; its HTML must pull in the
        // bridge script, UI script and stylesheet, and each of those paths must resolve too.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true));
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<script src=\"/assets/js/mini-bridge.js\"></script>\n<script src=\"mini-ui.js\"></script>"));
        assertTrue(html.contains("<link rel=\"stylesheet\" href=\"/assets/css/mini-ramping.css\">\n</head>"));
        for (String part : new String[] { "/assets/js/mini-bridge.js", "/assets/mini/mini-ui.js", "/assets/css/mini-ramping.css" }) {
            assertNotNull(part, shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(ORIGIN + part, false)).getData());
        }

        mini(false);
        assertNull(bubble());
    }

    @Test
    public void stateWaitsForReadyAndControlsReachThePage() throws Exception {
        start();
        mini(true);
        // Both states arrive before the bubble is ready: nothing reaches the bubble until ready,
        // then only the latest, dua, is delivered and the main page gets miniReady.
        page().miniState("{\"status\":\"satu\"}");
        page().miniState("{\"status\":\"dua\"}");
        idle();
        WebView web = bubbleWeb();
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        bubbleCalls("ready");
        assertEquals("{\"status\":\"dua\"}", args(shadowOf(web).getLastEvaluatedJavascript()).getString(0));
        assertEquals("window.__pttEmit && window.__pttEmit(\"miniReady\",null)",
                shadowOf(web()).getLastEvaluatedJavascript());

        // Bubble actions reach the main page as miniAction with a JSON value holding act and val;
        // commands pass through unchanged as miniCmd.
        bubbleCalls("action", "pilih", "Kanal 2");
        JSONArray action = args(shadowOf(web()).getLastEvaluatedJavascript());
        assertEquals("miniAction", action.getString(0));
        JSONObject val = new JSONObject(action.getString(1));
        assertEquals("pilih", val.getString("act"));
        assertEquals("Kanal 2", val.getString("val"));

        bubbleCalls("cmd", "{\"cmd\":\"talk\"}");
        JSONArray cmd = args(shadowOf(web()).getLastEvaluatedJavascript());
        assertEquals("miniCmd", cmd.getString(0));
        assertEquals("{\"cmd\":\"talk\"}", cmd.getString(1));
    }

    @Test
    public void bubbleResizesMovesAndKeepsItsPlace() throws Exception {
        start();
        Cfg cfg = new Cfg(app());
        // A saved position far off the screen is not used as it stands: the asserted place is
        // measured from the screen's right edge.
        cfg.setMiniPos(-5000, 40);
        mini(true);
        DisplayMetrics screen = app().getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels - dp(180) - dp(12), lp(bubble()).x);
        assertEquals(dp(96), lp(bubble()).y);

        // Switching to the list layout is stored as miniList and changes the window height.
        bubbleCalls("layout", true, 300.6);
        assertTrue(cfg.miniList());
        assertEquals(dp(358), lp(bubble()).height);

        // A drag on the title bar as Android routes it when the WebView takes the touch: each
        // event is offered to onInterceptTouchEvent until that takes it, then to onTouchEvent.
        FrameLayout bubble = bubble();
        // Trace: down at (50, 10), moves to (40, 30) and (20, 60), up at (20, 60); the window ends
        // shifted by 20 - 50 = -30 in x and 60 - 10 = +50 in y, and after the release the saved
        // position matches.
        int x = lp(bubble).x;
        int y = lp(bubble).y;
        assertFalse(bubble.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 10)));
        assertTrue(bubble.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 30)));
        bubble.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 60));
        bubble.onTouchEvent(touch(MotionEvent.ACTION_UP, 20, 60));
        assertEquals(x - 30, cfg.miniX());
        assertEquals(y + 50, cfg.miniY());

        // Closing and reopening places the bubble at the saved position.
        mini(false);
        mini(true);
        assertEquals(x - 30, lp(bubble()).x);
        assertEquals(y + 50, lp(bubble()).y);
    }

    @Test
    public void exitFromTheBubble() throws Exception {
        ActivityController<MainActivity> c = start();
        mini(true);
        // exit with false leaves at once: bubble closed, StatusService stopped, activity
        // finishing.
        bubbleCalls("exit", false);
        assertNull(bubble());
        assertEquals(StatusService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(c.get().isFinishing());

        // exit() cleared app.bridge, so this start builds a new bridge and WebView.
        c = start();
        WebView web = web();
        mini(true);
        // exit with true keeps the bubble and starts MainActivity with the exit extra; delivering
        // that intent through newIntent raises the question, and confirming runs the full exit,
        // WebView destruction included.
        bubbleCalls("exit", true);
        assertNotNull(bubble());
        c.newIntent(shadowOf(app()).getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keluar dari PTT?", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(bubble());
        assertNotNull(shadowOf(app()).getNextStoppedService());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(c.get().isFinishing());
    }
}
