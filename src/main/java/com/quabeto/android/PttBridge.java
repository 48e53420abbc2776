package com.quabeto.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objek native yang dipanggil halaman lewat window.__pttAndroid (dibungkus bridge.js jadi
 * window.pttNative). Hidup sepanjang proses bersama WebShell dan gelembung mininya, jadi juga jadi
 * Listener gelembung itu.
 */
final class PttBridge implements MiniOverlay.Listener {
    private static final int ID_BELL = 2;

    private final PttApp app;
    final Cfg cfg;
    final WebShell shell;
    final MiniOverlay mini;
    /** MainActivity yang sedang jadi Host WebShell; null kalau nggak ada. */
    MainActivity act;
    /** JavascriptInterface dipanggil di thread latar; yang menyentuh tampilan dioper ke sini. */
    private final Handler main = new Handler(Looper.getMainLooper());
    private AudioFocusRequest focus;

    PttBridge(PttApp app) {
        this.app = app;
        cfg = new Cfg(app);
        shell = new WebShell(app, this);
        mini = new MiniOverlay(app, cfg, this);
    }

    /** Simpan alamat server lalu muat; alamat kosong mengembalikan salinan di dalam APK. */
    @JavascriptInterface
    public void setServer(String url) {
        String alamat = url == null ? "" : url.trim();
        cfg.setServer(alamat);
        main.post(() -> shell.load(alamat));
    }

    @JavascriptInterface
    public void checkUpdate(int id) {
        Updater.check(app, shell.loadedBase(), versi(), (ok, json) -> shell.resolve(id, ok, json));
    }

    @JavascriptInterface
    public void installUpdate(int id) {
        Updater.install(app, shell.loadedBase(), versi(),
                (received, total) -> shell.emit("updateProgress",
                        "{\"received\":" + received + ",\"total\":" + total + "}"),
                (ok, json) -> shell.resolve(id, ok, json));
    }

    @JavascriptInterface
    public void bell(String text) {
        Notification n = StatusService.notification(app, PttApp.CH_BELL)
                .setContentTitle("PTT")
                .setContentText(text)
                .setCategory(Notification.CATEGORY_CALL)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(ID_BELL, n);
    }

    /** Fokus audio sementara selama bicara atau mendengar; off melepasnya lagi. */
    @JavascriptInterface
    public void audioFocus(boolean on) {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (on) {
                focus = ApiHelper.audioFocusBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build();
                am.requestAudioFocus(focus);
            } else if (focus != null) {
                am.abandonAudioFocusRequest(focus);
                focus = null;
            }
        } else if (on) {
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            am.abandonAudioFocus(null);
        }
    }

    /** Buka atau tutup gelembung mini; tanpa izin overlay, layar izinnya yang dibuka. */
    @JavascriptInterface
    public void mini(boolean open) {
        main.post(() -> {
            if (!open) {
                mini.close();
            } else if (Settings.canDrawOverlays(app)) {
                mini.open();
            } else {
                app.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + app.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    @JavascriptInterface
    public void miniState(String json) {
        main.post(() -> mini.push(json));
    }

    @Override
    public void onReady() {
        shell.emit("miniReady", null);
    }

    @Override
    public void onAction(String act, String val) {
        JSONObject o = new JSONObject();
        try {
            o.put("act", act).put("val", val);
        } catch (JSONException ignored) {
            // Hanya untuk kunci null, dan kuncinya tetap.
        }
        shell.emit("miniAction", o.toString());
    }

    @Override
    public void onCmd(String json) {
        shell.emit("miniCmd", json);
    }

    /** Dengan konfirmasi, MainActivity maju ke depan dan bertanya dulu; tanpa itu langsung keluar. */
    @Override
    public void onExit(boolean confirm) {
        if (!confirm) {
            exit();
            return;
        }
        app.startActivity(new Intent(app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.EXTRA_KELUAR, true));
    }

    /** Keluar beneran: gelembung ditutup, layanan status berhenti, WebShell dibuang. */
    void exit() {
        mini.close();
        app.stopService(new Intent(app, StatusService.class));
        shell.destroy();
        app.bridge = null;
        if (act != null) {
            MainActivity a = act;
            act = null;
            a.finishAndRemoveTask();
        }
    }

    private String versi() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
