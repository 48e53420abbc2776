/*
 * Hosts the app's WebView UI. It loads either a configured server address or, when none is set or
 * that page fails to load, a copy bundled in the APK assets and served under the appassets origin.
 * A bridge object is exposed to pages as __pttAndroid, and bridge.js from the assets is injected
 * at document start for the asset origin and for the current server origin, or in onPageStarted on
 * WebViews without that feature. After each page finishes, the shell checks for window.pttNative
 * and tells the Host when it is missing. Native code answers the page through emit and resolve,
 * and the inner clients forward permission, dialog, fullscreen and navigation events to an
 * optional Host.
 */
package com.quabeto.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class WebShell {

    private static final String ASSET_ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Bundled start page, served by the asset loader under /assets/.
     */
    static final String FALLBACK_URL = ASSET_ORIGIN + "/assets/web/index.html";

    private static final String TAG = "PttWeb";

    /**
     * Empty string when the asset cannot be read; onPageStarted then injects nothing.
     */
    private final String bridgeJs;

    private final WebViewAssetLoader assets;

    private final WebView web;

    /**
     * Lets rebase swap the underlying context, so the same WebView can move to a new Activity
     * without being recreated.
     */
    private final MutableContextWrapper ctx;

    private Host host;

    /**
     * Last URL passed to load; empty until then. It decides which navigations count as the app's
     * own.
     */
    private String wanted = "";

    /**
     * Still holds the server address after a load error switches to the bundled copy, so it
     * records what was requested rather than what is shown.
     */
    private String loadedBase = null;

    /**
     * Set by load and by a main-frame load error; once true, further errors do not trigger another
     * fallback load.
     */
    private boolean usingFallback = false;
    /**
     * True only when document-start injection was registered for the asset origin. It selects
     * per-origin registration in load or injection in onPageStarted.
     */
    private boolean injected = false;
    /** bridge.js for the server's origin only; replaced when the address changes. */
    private ScriptHandler serverScript;

    WebShell(Context context, Object bridge) {
        ctx = new MutableContextWrapper(context);
        web = new WebView(ctx);

        assets = new WebViewAssetLoader.Builder()
                .setDomain("appassets.androidplatform.net")
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(context))
                .build();

        bridgeJs = readAsset(context, "js/bridge.js");
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setSupportMultipleWindows(false);

        // Keeps the layout at device width with zoom off and text at 100%, so the system font
        // scale does not resize the UI.
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setTextZoom(100);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        web.setBackgroundColor(0xFF0D1117);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Cookies are kept for the page itself, but third-party cookies are refused.
        cm.setAcceptThirdPartyCookies(web, false);

        // Registered before any load, so the first page already sees the object.
        web.addJavascriptInterface(bridge, "__pttAndroid");
        // Registered only for the asset origin here; the server origin is added per address in
        // load.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Set<String> origins = new HashSet<>();
            origins.add(ASSET_ORIGIN);
            try {
                WebViewCompat.addDocumentStartJavaScript(web, bridgeJs, origins);
                injected = true;
            } catch (Exception e) {
                Log.w(TAG, "addDocumentStartJavaScript ditolak: " + e);
            }
        }
        if (!injected) {
            Log.w(TAG, "WebView di HP ini nggak punya DOCUMENT_START_SCRIPT — pttNative dipasang di "
                    + "onPageStarted (app.js itu modul, jadi masih keburu)");
        }
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Callback());
    }

    WebView view() {
        return web;
    }

    void setHost(Host h) {
        host = h;
    }

    void rebase(Context context) {
        ctx.setBaseContext(context);
    }

    void load(String serverUrl) {
        usingFallback = serverUrl == null || serverUrl.isEmpty();
        String url = usingFallback ? FALLBACK_URL : serverUrl;
        wanted = url;
        loadedBase = usingFallback ? null : serverUrl;
        if (serverScript != null) {
            serverScript.remove();
            serverScript = null;
        }
        if (injected && !usingFallback) {
            try {
                serverScript = WebViewCompat.addDocumentStartJavaScript(web, bridgeJs,
                        Collections.singleton(origin(Uri.parse(serverUrl))));
            } catch (Exception e) {
                Log.w(TAG, "addDocumentStartJavaScript ditolak: " + e);
            }
        }
        web.loadUrl(url);
    }

    boolean onFallback() {
        return usingFallback;
    }

    String loadedBase() {
        return loadedBase;
    }

    /**
     * Posted to the view, so callers may use it from any thread; results are discarded and
     * failures are logged.
     */
    void eval(String js) {
        web.post(() -> {
            try {
                web.evaluateJavascript(js, null);
            } catch (Exception e) {
                Log.w(TAG, "evaluateJavascript gagal: " + e);
            }
        });
    }

    /**
     * The JSON goes in as a quoted string literal, which the page must parse. The && guard skips
     * the call until the page defines __pttEmit.
     */
    void emit(String event, String json) {
        eval("window.__pttEmit && window.__pttEmit(" + quote(event) + "," + (json == null ? "null" : quote(json)) + ")");
    }

    void resolve(int id, boolean ok, String json) {
        eval("window.__pttResolve && window.__pttResolve(" + id + "," + ok + "," + (json == null ? "null" : quote(json)) + ")");
    }

    private final class Callback extends WebChromeClient {

        @Override
        public void onPermissionRequest(PermissionRequest req) {
            // Grants only audio and video capture that the app already holds; any other resource
            // is left out. Missing app permissions are requested from the Host, but this request
            // is decided at once, so the page must ask again after they are granted.
            web.post(() -> {
                Context ctx = WebShell.this.ctx.getApplicationContext();
                List<String> boleh = new ArrayList<>();
                List<String> minta = new ArrayList<>();
                for (String resource : req.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        if (has(ctx, Manifest.permission.RECORD_AUDIO)) {
                            boleh.add(resource);
                        } else {
                            minta.add(Manifest.permission.RECORD_AUDIO);
                        }
                    } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        if (has(ctx, Manifest.permission.CAMERA)) {
                            boleh.add(resource);
                        } else {
                            minta.add(Manifest.permission.CAMERA);
                        }
                    }
                }
                if (!minta.isEmpty() && host != null) {
                    host.askPermissions(minta.toArray(new String[0]));
                }
                if (boleh.isEmpty()) {
                    req.deny();
                } else {
                    req.grant(boleh.toArray(new String[0]));
                }
            });
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (host != null) {
                host.showCustomView(view, callback);
            } else {
                callback.onCustomViewHidden();
            }
        }

        @Override
        public void onHideCustomView() {
            if (host != null) {
                host.hideCustomView();
            }
        }

        /**
         * Returning true stops WebView's own dialog. Without a Host, cancel ends the dialog, and a
         * confirm then gets false.
         */
        @Override
        public boolean onJsAlert(WebView v, String url, String message, JsResult result) {
            if (host != null) {
                host.jsDialog(message, false, result);
            } else {
                result.cancel();
            }
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView v, String url, String message, JsResult result) {
            if (host != null) {
                host.jsDialog(message, true, result);
            } else {
                result.cancel();
            }
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage m) {
            if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                Log.w(TAG, "js: " + m.message() + " @" + m.sourceId() + ":" + m.lineNumber());
            }
            return true;
        }

    }

    private final class Client extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            // Only requests on the asset domain get a response; others get null and go to the
            // network as usual.
            return assets.shouldInterceptRequest(req.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Without document-start scripts the bridge is injected as early as possible here.
            if (!injected && !bridgeJs.isEmpty()) {
                view.evaluateJavascript(bridgeJs, null);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            cekJembatan(view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri uri = req.getUrl();
            String url = uri.toString();
            // Own pages: the bundled ones, and those under the server's address on its host and port.
            boolean sendiri = url.startsWith(ASSET_ORIGIN + "/")
                    || (!wanted.isEmpty() && url.startsWith(wanted)
                    && origin(uri).equals(origin(Uri.parse(wanted))));
            if (sendiri) {
                return false;
            }
            // Subframe navigations elsewhere stay inside their frame.
            if (!req.isForMainFrame()) {
                return false;
            }
            // Main-frame links to other sites go to the system as ACTION_VIEW. true cancels the
            // in-WebView load even when no app handles the link.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(i);
            } catch (Exception e) {
                Log.w(TAG, "Nggak bisa membuka " + url + ": " + e);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            // Subresource errors are ignored. Once on the bundled copy, errors cause no further
            // reload.
            if (!req.isForMainFrame() || usingFallback) {
                return;
            }
            Log.w(TAG, "Server nggak bisa dihubungi (" + error.getDescription() + ") — pakai salinan cadangan di dalam APK");
            usingFallback = true;
            view.post(() -> view.loadUrl(FALLBACK_URL));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load; there is no override.
            Log.w(TAG, "Sertifikat server ditolak: " + error);
            handler.cancel();
        }
    }

    /** scheme://host[:port], as origin rules write an origin. */
    private static String origin(Uri u) {
        return u.getScheme() + "://" + u.getHost() + (u.getPort() < 0 ? "" : ":" + u.getPort());
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    private void cekJembatan(WebView view) {
        // evaluateJavascript returns JSON text, so a present bridge arrives as the string "true".
        view.evaluateJavascript("!!window.pttNative", hasil -> {
            if ("true".equals(hasil)) {
                return;
            }
            Log.e(TAG, "window.pttNative NGGAK kepasang — app bakal jalan dalam MODE HP. "
                    + "Biasanya tandanya WebView di HP ini terlalu tua buat DOCUMENT_START_SCRIPT. "
                    + "Update Android System WebView / Chrome.");
            if (host != null) {
                host.bridgeMissing();
            }
        });
    }

    /**
     * Returns "" after logging when the asset is missing or unreadable.
     */
    static String readAsset(Context ctx, String nama) {
        try (InputStream in = ctx.getAssets().open(nama)) {
            byte[] buf = new byte[in.available()];
            int read = in.read(buf);
            return new String(buf, 0, Math.max(read, 0), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Aset " + nama + " nggak kebaca: " + e);
            return "";
        }
    }

    /**
     * Errors during teardown are ignored, and the shell is unusable afterwards.
     */
    void destroy() {
        try {
            web.stopLoading();
            web.setWebChromeClient(null);
            web.destroy();
        } catch (Exception ignore) {
        }
    }

    private static boolean has(Context ctx, String perm) {
        return ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Services the shell needs from its owner. Every use checks for null first, so each one is
     * optional.
     */
    interface Host {
        void askPermissions(String[] list);

        void jsDialog(String message, boolean confirm, JsResult result);

        void showCustomView(View view, WebChromeClient.CustomViewCallback cb);

        void hideCustomView();

        void bridgeMissing();
    }
}
