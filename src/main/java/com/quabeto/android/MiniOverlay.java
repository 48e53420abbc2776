package com.quabeto.android;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Mini player — gelembung kecil yang bisa digeser dan mengambang di atas layar lain sebagai jendela
 * overlay.
 *
 * Isinya WebView tersendiri yang memuat assets/mini/mini.html lewat WebViewAssetLoader. Objek ini hanya:
 * membuat WebView, mengatur letaknya di layar, menggeser gelembungnya dengan sentuh seret, tahu kapan
 * WebView-nya siap diisi, dan meneruskan tiap aksi tabel kontrolnya ke Listener.
 */
final class MiniOverlay {
    /**
     * Every callback runs on the main thread, because MiniBridge posts each call through the main
     * Handler before invoking it.
     */
    interface Listener {
        /** Tabel kontrolnya sudah siap menerima keadaan. */
        void onReady();

        /** Aksi dari tabel kontrol, berupa nama aksi dan nilainya. */
        void onAction(String act, String val);

        /** Perintah dari tabel kontrol. */
        void onCmd(String cmd);

        /** "Keluar" dipencet di gelembung. */
        void onExit(boolean confirm);
    }

    private static final String TAG = "PttMini";
    /** Halaman mini dimuat lewat origin https://appassets.androidplatform.net milik WebViewAssetLoader. */
    private static final String URL = "https://appassets.androidplatform.net/assets/mini/mini.html";
    /**
     * Must equal the path part of URL. Only this request is served from halamanMini; every other
     * request goes to the asset loader.
     */
    private static final String MINI_PATH = "/assets/mini/mini.html";
    /** Disisipkan sebelum </head>: stylesheet yang merampingkan gelembung. */
    private static final String TAG_GAYA = "<link rel=\"stylesheet\" href=\"/assets/css/mini-ramping.css\">\n";
    /** Skrip jembatan native (window.__pttMini). */
    private static final String TAG_JEMBATAN = "<script src=\"/assets/js/mini-bridge.js\"></script>\n";
    /** Tempat pasang jembatannya — disisipkan tepat sebelum tag ini. */
    private static final String TAG_UI = "<script src=\"mini-ui.js\"></script>";
    private static final String TAG_HEAD = "</head>";

    /** Muat mini.html, lalu sisipkan skrip jembatan dan stylesheet ramping. */
    private WebResourceResponse halamanMini() {
        // The bridge goes just before mini-ui.js so window.__pttMini exists when that script runs.
        // If that tag is missing, the bridge goes before every </body>. If neither tag is present,
        // the page is left unchanged.
        String html = WebShell.readAsset(ctx, "mini/mini.html");
        int posisiUi = html.indexOf(TAG_UI);
        String dasar;

        if (posisiUi < 0) {
            dasar = html.replace("</body>", TAG_JEMBATAN + "</body>");
        } else {
            dasar = html.substring(0, posisiUi) + TAG_JEMBATAN + html.substring(posisiUi);
        }
        if (posisiUi < 0) {
            Log.w(TAG, "mini.html nggak punya <script src=\"mini-ui.js\"> lagi");
        }

        // Search again in dasar rather than html, because inserting the bridge may have moved
        // every later offset.
        int posisiHead = dasar.indexOf(TAG_HEAD);
        if (posisiHead < 0) {
            Log.w(TAG, "mini.html nggak punya " + TAG_HEAD + " — gelembungnya kelebaran");
        } else {
            dasar = dasar.substring(0, posisiHead) + TAG_GAYA + dasar.substring(posisiHead);
        }

        // The bytes are encoded as UTF-8 to match the charset declared in the response.
        return new WebResourceResponse(
            "text/html",
            "utf-8",
            new ByteArrayInputStream(dasar.getBytes(StandardCharsets.UTF_8)));
    }

    // Ukuran dalam dp, diubah ke px lewat dp().
    private static final int WIDTH_DP = 180;
    private static final int HEIGHT_DP = 118;
    private static final int MAX_EXTRA_DP = 240;
    private static final int MARGIN_DP = 12;
    private static final int BAR_DP = 25;

    private final Context ctx;
    private final Cfg cfg;
    private final Listener listener;
    private final WindowManager wm;
    /**
     * JavascriptInterface methods are called on a WebView background thread, so MiniBridge posts
     * to this Handler before touching fields, the WindowManager or the listener.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final float density;

    private WebView web;
    private FrameLayout root;
    private WindowManager.LayoutParams lp;
    private boolean ready;
    /**
     * Holds only the latest state sent before the page signalled ready. Earlier ones are
     * overwritten.
     */
    private String pendingState;

    MiniOverlay(Context ctx, Cfg cfg, Listener listener) {
        this.ctx = ctx;
        this.cfg = cfg;
        this.listener = listener;
        this.wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        this.density = ctx.getResources().getDisplayMetrics().density;
    }

    boolean isOpen() {
        return root != null;
    }

    /**
     * At density 2.75, for example, 180 dp rounds to 495 px.
     */
    private int dp(int v) {
        return Math.round(v * density);
    }

    void open() {
        if (root != null) {
            return;
        }

        web = new WebView(ctx);
        WebSettings s = web.getSettings();

        s.setJavaScriptEnabled(true);
        s.setTextZoom(100);  // ukur dalam dp; jangan ikut pengaturan "Ukuran Teks" di Android
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        web.setBackgroundColor(0xFF0D1117);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setLongClickable(false);                  // jangan ada menu teks di WebView
        web.setHapticFeedbackEnabled(false);          // ketuk gelembung nggak getar

        WebViewAssetLoader ld = new WebViewAssetLoader.Builder()
            .setDomain("appassets.androidplatform.net")  // origin https://
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(ctx))
            .build();

        // The name must match window.__pttMini in mini-bridge.js. It is registered before loadUrl
        // so the first page load already sees it.
        web.addJavascriptInterface(new MiniBridge(), "__pttMini");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
                if (MINI_PATH.equals(request.getUrl().getPath())) {
                    return halamanMini();
                }
                // Returns null for paths with no handler, which lets the WebView load them itself.
                return ld.shouldInterceptRequest(request.getUrl());
            }
        });

        root = new DragFrame(ctx);
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // TYPE_PHONE is not accepted for overlays from API 26 on, so TYPE_APPLICATION_OVERLAY is
        // used there.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;

        lp = new WindowManager.LayoutParams(dp(WIDTH_DP), dp(HEIGHT_DP), type,
            // Nggak ambil fokus keyboard; boleh digeser sampai melewati tepi layar.
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT);

        // With TOP|START, lp.x and lp.y are offsets from the top-left corner, which placement and
        // the drag math assume.
        lp.gravity = Gravity.TOP | Gravity.START;
        int[] pos = placement();
        lp.x = pos[0];
        lp.y = pos[1];

        // addView throws when the overlay cannot be shown. State is rolled back so isOpen stays
        // false and open can be tried again.
        try {
            wm.addView(root, lp);
        } catch (Exception e) {
            Log.w(TAG, "Gelembung nggak bisa ditampilkan: " + e);
            root = null;
            web.destroy();
            web = null;
            return;
        }
        web.loadUrl(URL);
    }

    /** Posisi terakhir kalau masih nyaman dilihat; kalau nggak, tempel ke tepi kanan atas. */
    private int[] placement() {
        int layarW = ctx.getResources().getDisplayMetrics().widthPixels;
        int layarH = ctx.getResources().getDisplayMetrics().heightPixels;
        int px = dp(WIDTH_DP);
        int py = dp(HEIGHT_DP);
        int x = cfg.miniX();
        int y = cfg.miniY();
        boolean nyaman = x != Integer.MIN_VALUE && y != Integer.MIN_VALUE
            && x >= -px / 2 && y >= 0
            && x <= layarW - px / 2 && y <= layarH - py / 2;

        if (!nyaman) {
            x = layarW - px - dp(MARGIN_DP);
            y = dp(96);
        }
        return new int[] { x, y };
    }

    void close() {
        if (root == null) {
            return;
        }
        // The view may already be detached. Cleanup below runs either way, and ready is reset so
        // the next open waits for the page again.
        try {
            wm.removeView(root);
        } catch (Exception ignored) {
            // Sudah dilepas — tak masalah.
        }
        root = null;
        ready = false;
        pendingState = null;
        if (web != null) {
            web.destroy();
            web = null;
        }
    }

    /** Kirim gambaran keadaan baru ke tampilan gelembungnya; ditahan sampai WebView-nya siap. */
    void push(String json) {
        // Before open or after close, the state is dropped.
        if (web == null) {
            return;
        }
        if (!ready) {
            pendingState = json;
            return;
        }
        String q = WebShell.quote(json);
        // The guard makes this a no-op while the page has not yet defined window.__miniState.
        web.evaluateJavascript("window.__miniState && window.__miniState(" + q + ")", null);
    }

    /** Jembatan yang dipanggil tabel kontrol lewat window.__pttMini. */
    private final class MiniBridge {
        /** The WebView this bridge was made for; its ready is ignored once that one is closed. */
        private final WebView milik = web;

        @JavascriptInterface
        public void ready() {
            main.post(() -> {
                if (milik != web) {
                    return;
                }
                // ready is set before onReady, so pushes made by the listener go straight to the
                // page. Any held state is sent after that.
                ready = true;
                listener.onReady();
                if (pendingState != null) {
                    String s = pendingState;
                    pendingState = null;
                    push(s);
                }
            });
        }

        @JavascriptInterface
        public void cmd(String json) {
            main.post(() -> listener.onCmd(json));
        }

        @JavascriptInterface
        public void action(String act, String val) {
            main.post(() -> listener.onAction(act, val));
        }

        @JavascriptInterface
        public boolean initialList() {
            // Not posted: the result has to be returned synchronously on the bridge thread.
            return cfg.miniList();
        }

        /**
         * Simpan mode daftar dan samakan tinggi jendela overlaynya: tinggi dasar ditambah extraDp
         * (dibatasi 0..MAX_EXTRA_DP).
         */
        @JavascriptInterface
        public void layout(boolean miniList, double extraDp) {
            main.post(() -> {
                // The list mode is saved even when the overlay is already closed.
                cfg.set("miniList", miniList);
                if (root == null || lp == null) {
                    return;
                }
                // The value is clamped before the cast. For example, 300.6 becomes 240 and -5
                // becomes 0, so the height is at most dp(358).
                int tambah = (int) Math.max(0, Math.min(MAX_EXTRA_DP, Math.round(extraDp)));
                int tinggi = dp(HEIGHT_DP + tambah);
                // Unchanged heights skip the window update.
                if (tinggi == lp.height) {
                    return;
                }
                lp.height = tinggi;
                try {
                    wm.updateViewLayout(root, lp);
                } catch (Exception e) {
                    Log.w(TAG, "resize gelembung gagal: " + e);
                }
            });
        }

        /** Perintah "Keluar" dari menu gelembungnya, diteruskan ke Listener. */
        @JavascriptInterface
        public void exit(boolean confirm) {
            main.post(() -> listener.onExit(confirm));
        }
    }

    /**
     * Bungkus WebView supaya gelembungnya bisa diseret lewat bar judul di bagian atas; sentuhan lain
     * tetap diteruskan ke WebView.
     */
    private final class DragFrame extends FrameLayout {
        private final int slop;
        private boolean onBar;
        private float downX;
        private float downY;
        private int startX;
        private int startY;
        private boolean dragging;

        DragFrame(Context ctx) {
            super(ctx);
            this.slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    dragging = false;
                    // Bar judul di atas jadi pegangan seretnya.
                    onBar = e.getY() <= dp(BAR_DP);
                    if (onBar) {
                        // Raw screen coordinates are used because the window itself moves during a
                        // drag, which would shift view-relative coordinates.
                        downX = e.getRawX();
                        downY = e.getRawY();
                        startX = lp.x;
                        startY = lp.y;
                    }
                    return false;  // ketukan biasa tetap sampai ke WebView
                }

                case MotionEvent.ACTION_MOVE: {
                    if (dragging || !onBar) {
                        return false;
                    }
                    float dx = e.getRawX() - downX;
                    float dy = e.getRawY() - downY;
                    // Intercepting only past the touch slop keeps taps on the bar working.
                    // Returning true sends ACTION_CANCEL to the WebView and routes the rest of the
                    // gesture to onTouchEvent.
                    if (Math.hypot(dx, dy) > slop) {
                        dragging = true;
                        return true;
                    }
                    return false;
                }

                default:
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (dragging && lp != null && root != null) {
                        // The position is the start plus the total finger travel, e.g. start 504
                        // plus 30 px of travel gives 534.
                        lp.x = startX + Math.round(e.getRawX() - downX);
                        lp.y = startY + Math.round(e.getRawY() - downY);
                        try {
                            wm.updateViewLayout(root, lp);
                        } catch (Exception ignored) {
                            // Overlay sudah dilepas — abaikan.
                        }
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The position is saved only after a real drag, on either lifting the finger
                    // or a cancelled gesture.
                    if (dragging && lp != null) {
                        cfg.setMiniPos(lp.x, lp.y);
                    }
                    dragging = false;
                    onBar = false;
                    return true;

                default:
                    return true;
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
