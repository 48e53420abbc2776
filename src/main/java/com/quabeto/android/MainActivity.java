/*
 * Shows the process-wide PTT WebView full screen and answers its host callbacks with dialogs,
 * permission requests and overlay views. onCreate takes the shared PttBridge from PttApp, building
 * it on first launch, moves its WebView into this activity and records itself as bridge.act;
 * onDestroy undoes those steps only while it is still the recorded activity. The saved server is
 * loaded only for a new bridge, so a recreated screen keeps the page it had.
 */
package com.quabeto.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * Layar utama: WebView milik WebShell selayar penuh. WebShell-nya (dan koneksi di dalamnya) hidup
 * sepanjang proses; tiap MainActivity cuma meminjamnya dan jadi Host-nya selama hidup.
 */
public class MainActivity extends Activity implements WebShell.Host {
    /** Extra intent: gelembung minta keluar, tanya dulu. */
    static final String EXTRA_KELUAR = "keluar";
    private static final int REQ_IZIN = 1;

    private PttBridge bridge;
    private FrameLayout root;
    private View custom;
    private WebChromeClient.CustomViewCallback customCb;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Tampil di atas layar kunci dan nyalakan layar, supaya panggilan masuk bisa dijawab.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ApiHelper.setShowWhenLocked(this, true);
            ApiHelper.setTurnScreenOn(this, true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        Intent svc = new Intent(this, StatusService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiHelper.startService(this, svc);
        } else {
            startService(svc);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQ_IZIN);
        }

        PttApp app = (PttApp) getApplication();
        boolean baru = app.bridge == null;
        if (baru) {
            app.bridge = new PttBridge(app);
        }
        bridge = app.bridge;
        WebView web = bridge.shell.view();
        // A View can have only one parent, so the WebView still attached to an older activity's
        // layout must be detached first, or root.addView would throw.
        if (web.getParent() != null) {
            ((ViewGroup) web.getParent()).removeView(web);
        }
        bridge.shell.rebase(this);
        bridge.shell.setHost(this);
        bridge.act = this;
        root = new FrameLayout(this);
        root.addView(web);
        setContentView(root);
        // With no saved address the shell shows the bundled page, as the tests expect.
        if (baru) {
            bridge.shell.load(bridge.cfg.server());
        }
        tanyaKeluarKalauDiminta(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        tanyaKeluarKalauDiminta(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tadi server nggak bisa dihubungi: coba lagi tiap kali layar ini kembali.
        String server = bridge.cfg.server();
        // Retries only while the shell reports it is on its fallback page and an address is saved;
        // with an empty address there is nothing to retry.
        if (bridge.shell.onFallback() && !server.isEmpty()) {
            bridge.shell.load(server);
        }
    }

    @Override
    protected void onDestroy() {
        // Bukan keluar (putar layar, tombol Back): WebShell pindah ke konteks aplikasi dan tetap hidup.
        if (bridge.act == this) {
            bridge.act = null;
            bridge.shell.setHost(null);
            bridge.shell.rebase(getApplicationContext());
            root.removeView(bridge.shell.view());
        }
        super.onDestroy();
    }

    private void tanyaKeluarKalauDiminta(Intent intent) {
        if (!intent.getBooleanExtra(EXTRA_KELUAR, false)) {
            return;
        }
        // Removing the extra keeps the same Intent from raising the question again.
        intent.removeExtra(EXTRA_KELUAR);
        new AlertDialog.Builder(this)
                .setMessage("Keluar dari PTT?")
                .setPositiveButton("Keluar", (d, w) -> bridge.exit())
                .setNegativeButton("Batal", null)
                .show();
    }

    @Override
    public void askPermissions(String[] list) {
        requestPermissions(list, REQ_IZIN);
    }

    @Override
    public void jsDialog(String message, boolean confirm, JsResult result) {
        // Every path answers the JsResult once: OK confirms, and Batal or dismissing cancels, so
        // the page's alert or confirm is not left waiting.
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", (d, w) -> result.confirm())
                .setOnCancelListener(d -> result.cancel());
        if (confirm) {
            b.setNegativeButton("Batal", (d, w) -> result.cancel());
        }
        b.show();
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback cb) {
        custom = view;
        customCb = cb;
        // root is a FrameLayout, so the view added last is drawn over the WebView.
        root.addView(view);
    }

    @Override
    public void hideCustomView() {
        // A hide without a show does nothing; the callback runs only after the view is removed.
        if (custom == null) {
            return;
        }
        root.removeView(custom);
        custom = null;
        customCb.onCustomViewHidden();
    }

    @Override
    public void bridgeMissing() {
        Toast.makeText(this, "Jembatan native nggak kepasang — PTT jalan dalam mode HP",
                Toast.LENGTH_LONG).show();
    }
}
