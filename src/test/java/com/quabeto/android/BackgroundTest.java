/*
 * Robolectric tests of what keeps PTT running outside the main screen: the status foreground
 * service and lock-screen flags set in onCreate, the WebView surviving recreation and destruction
 * of MainActivity, the bell notification and transient audio focus. Each test starts the activity
 * with start() and then makes the page-facing calls through page().
 */
package com.quabeto.android;

import static com.quabeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

/** Staying connected in the background, the bell and the audio focus. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void startRunsStatusServiceAndShowsOverLockScreen() {
        MainActivity a = start().get();
        assertTrue(shadowOf(a).getShowWhenLocked());
        assertTrue(shadowOf(a).getTurnScreenOn());

        // Robolectric only records the started service, so the test builds it from that same
        // intent and runs onStartCommand itself to get the foreground notification.
        Intent svc = shadowOf(app()).getNextStartedService();
        assertEquals(StatusService.class.getName(), svc.getComponent().getClassName());
        StatusService s = Robolectric.buildService(StatusService.class, svc).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertFalse(shadowOf(s).isForegroundStopped());
        assertEquals(PttApp.CH_STATUS, n.getChannelId());
        assertEquals("PTT tersambung", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void webViewOutlivesTheActivity() {
        ActivityController<MainActivity> c = start();
        WebView web = web();
        web.loadUrl("about:blank");
        // The bridge already exists after recreate, so the same WebView must reappear in the new
        // window with its page unchanged rather than reloaded.
        c.recreate();
        assertSame(web, web());
        assertSame(c.get().getWindow().getDecorView(), web.getRootView());
        assertEquals("about:blank", loaded());

        // With no activity left, the WebView is detached, its MutableContextWrapper points back at
        // the application, and it is not destroyed.
        c.pause().stop().destroy();
        assertNull(web.getParent());
        assertSame(app(), ((MutableContextWrapper) web.getContext()).getBaseContext());
        assertFalse(shadowOf(web).wasDestroyCalled());
        // Without a host, a page alert must still be answered, here by cancelling the JsResult
        // instead of leaving it pending.
        JsResult alert = new JsResult(r -> { });
        shadowOf(web).getWebChromeClient().onJsAlert(web, "", "Halo", alert);
        assertTrue(shadowOf(alert).wasCancelled());
    }

    @Test
    public void bellPostsACallNotification() {
        start();
        page().bell("Budi membunyikan bell");
        Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(PttApp.CH_BELL, n.getChannelId());
        assertEquals("Budi membunyikan bell", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void audioFocusIsTakenAndGivenBack() {
        start();
        page().audioFocus(true);
        ShadowAudioManager am = shadowOf(app().getSystemService(AudioManager.class));
        // The request-object path is checked: abandoning must pass back the very AudioFocusRequest
        // that was requested.
        AudioFocusRequest focus = am.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.getFocusGain());
        page().audioFocus(false);
        assertSame(focus, am.getLastAbandonedAudioFocusRequest());
    }
}
