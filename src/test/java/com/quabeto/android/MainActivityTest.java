/*
 * Robolectric tests of the first start and the main screen's WebView wiring: notification
 * channels, which address is loaded at start and after the page changes it, fallback when the
 * server cannot be reached, microphone permission, JavaScript dialogs, custom views, link and SSL
 * handling, and script traffic between native code and the page. Results are read from loaded(),
 * the latest dialog or toast, and the last evaluated script.
 */
package com.quabeto.android;

import static com.quabeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and the main screen; `mvn -B test -Dtest=MainActivityTest` starts the app here. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SERVER = "http://127.0.0.1:8080";

    @Test
    public void startMakesChannelsAndShowsBundledPage() {
        start();
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        NotificationChannel status = nm.getNotificationChannel(PttApp.CH_STATUS);
        assertEquals(NotificationManager.IMPORTANCE_LOW, status.getImportance());
        assertNull(status.getSound());
        NotificationChannel bell = nm.getNotificationChannel(PttApp.CH_BELL);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, bell.getImportance());
        assertArrayEquals(new long[] { 0, 220, 130, 220, 130, 220 }, bell.getVibrationPattern());
        // With no saved server, the first page loaded is the bundled index page.
        assertEquals("https://appassets.androidplatform.net/assets/web/index.html", loaded());
    }

    @Test
    public void startLoadsSavedAddress() {
        // Saved before start(), so the new bridge's first load uses it.
        new Cfg(app()).setServer(SERVER);
        start();
        assertEquals(SERVER, loaded());
    }

    @Test
    public void pageSetsServerAddress() {
        start();
        // The surrounding spaces exercise the trim; the load is posted to the main thread, so the
        // checks follow idle().
        page().setServer(" " + SERVER + " ");
        idle();
        assertEquals(SERVER, new Cfg(app()).server());
        assertEquals(SERVER, loaded());
        // An empty address is stored as empty and sends the shell to WebShell.FALLBACK_URL.
        page().setServer("");
        idle();
        assertEquals("", new Cfg(app()).server());
        assertEquals(WebShell.FALLBACK_URL, loaded());
    }

    @Test
    public void unreachableServerFallsBackAndResumeTriesAgain() {
        new Cfg(app()).setServer(SERVER);
        ActivityController<MainActivity> c = start();
        // Simulates the WebView failing to connect to the saved server; once the posted work runs,
        // the shell is on its fallback URL.
        shadowOf(web()).getWebViewClient().onReceivedError(web(), request(SERVER, true),
                new WebResourceError() {
                    @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                    @Override public CharSequence getDescription() { return "ERR_CONNECTION_REFUSED"; }
                });
        idle();
        assertEquals(WebShell.FALLBACK_URL, loaded());
        // onResume sees onFallback() together with the non-empty saved address and loads the
        // server again.
        c.pause().resume();
        assertEquals(SERVER, loaded());
    }

    @Test
    public void microphoneGrantedWhenHeldElseAsked() {
        MainActivity a = start().get();
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        String[] granted = new String[1];
        PermissionRequest mic = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(SERVER); }
            @Override public String[] getResources() { return new String[] { RESOURCE_AUDIO_CAPTURE }; }
            @Override public void grant(String[] r) { granted[0] = r[0]; }
            @Override public void deny() { granted[0] = "denied"; }
        };
        // Without RECORD_AUDIO held, the page's request is denied and the Android permission is
        // requested from the activity; once it is granted, the same request gets the audio-capture
        // resource.
        chrome.onPermissionRequest(mic);
        idle();
        assertEquals("denied", granted[0]);
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);

        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chrome.onPermissionRequest(mic);
        idle();
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted[0]);
    }

    @Test
    public void alertAndConfirmAnswerThroughTheDialog() {
        start();
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        JsResult alert = new JsResult(r -> { });
        chrome.onJsAlert(web(), SERVER, "Halo", alert);
        // The JsResult is answered from the button listener, which click() presses before running
        // queued work.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(r -> { });
        chrome.onJsConfirm(web(), SERVER, "Yakin?", confirm);
        assertEquals("Yakin?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        JsResult dismissed = new JsResult(r -> { });
        chrome.onJsConfirm(web(), SERVER, "Lagi?", dismissed);
        // Cancelling the dialog, as Back would, must cancel the JsResult through the cancel
        // listener.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(shadowOf(dismissed).wasCancelled());
    }

    @Test
    public void customViewLinksAndSslErrors() {
        MainActivity a = start().get();
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        View video = new View(a);
        boolean[] hidden = new boolean[1];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // The custom view shares the WebView's parent, the activity's root layout; hiding removes
        // it and runs the callback.
        assertSame(web().getParent(), video.getParent());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);

        page().setServer(SERVER);
        idle();
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // Once the server is set, links under its address stay in the WebView, while other
        // addresses return true and are handed to an ACTION_VIEW activity.
        assertFalse(client.shouldOverrideUrlLoading(web(), request(SERVER + "/kanal", true)));
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://contoh.id/x", true)));
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://contoh.id/x", view.getDataString());
        // Look-alikes that only begin with the server's or the bundled pages' address are foreign too.
        assertTrue(client.shouldOverrideUrlLoading(web(), request(SERVER + "@contoh.id/x", true)));
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://appassets.androidplatform.net.contoh.id/", true)));

        boolean[] cancelled = new boolean[1];
        // An SSL error with an untrusted certificate must end in cancel rather than proceeding.
        client.onReceivedSslError(web(), new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, SERVER));
        assertTrue(cancelled[0]);
    }

    @Test
    public void nativeReachesThePage() throws Exception {
        start();
        // Starting a page load injects bridge.js, which defines window.pttNative for the page.
        shadowOf(web()).getWebViewClient().onPageStarted(web(), SERVER, null);
        assertEquals(WebShell.readAsset(app(), "js/bridge.js"), shadowOf(web()).getLastEvaluatedJavascript());
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("window.pttNative ="));

        // The payload holds a quote, a backslash, a newline and U+2028; the generated call must
        // contain neither raw line break yet still carry the payload unchanged as a string
        // argument.
        String json = "{\"m\":\"a\\\"b\\\\c\nd\u2028e\"}";
        app().bridge.shell.resolve(7, false, json);
        idle();
        String js = shadowOf(web()).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("window.__pttResolve && window.__pttResolve(7,false,\""));
        assertFalse(js.contains("\n") || js.contains("\u2028"));
        assertEquals(json, args(js).getString(2));

        // emit passes the same payload as the second argument, after the event name.
        app().bridge.shell.emit("x", json);
        idle();
        assertEquals(json, args(shadowOf(web()).getLastEvaluatedJavascript()).getString(1));

        // The page lacks window.pttNative: the user is told it runs in "mode HP".
        shadowOf(web()).getWebViewClient().onPageFinished(web(), SERVER);
        // The check script's callback receives the string false, standing for a page without the
        // native object.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("mode HP"));
    }

    /**
     * Presses a button on the latest dialog, then runs the work its listener may have posted.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }
}
