/*
 * Registers the app's two notification channels once at process start, and only on Android O and
 * later. The status channel is low-importance and silent, while the bell channel is
 * high-importance, vibrates and plays the default notification sound as a ringtone.
 */
package com.quabeto.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Kanal-kanal notifikasi, dibikin sekali waktu aplikasi mulai: kanal status koneksi yang senyap dan
 * kanal bell/panggilan masuk.
 */
public class PttApp extends Application {
    public static final String CH_STATUS = "ptt-status";
    public static final String CH_BELL = "ptt-bell";

    /** Objek native halaman beserta WebShell-nya: satu untuk seluruh proses, dibikin MainActivity. */
    PttBridge bridge;

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels only exist from Android O, so older devices skip all of the setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);

        // Without a NotificationManager no channel can be registered, so setup quietly stops here.
        if (nm == null) {
            return;
        }

        NotificationChannel status = ApiHelper.createChannel(
            CH_STATUS, "Status PTT", NotificationManager.IMPORTANCE_LOW);
        status.setDescription(
            "Tanda PTT lagi nyambung. Nggak berbunyi — tapi kalau dimatikan, Android boleh "
            + "menutup koneksinya dan panggilan masuk nggak nyampe.");
        status.setShowBadge(false);
        // A null sound keeps status updates silent.
        status.setSound(null, null);
        nm.createNotificationChannel(status);

        NotificationChannel bell = ApiHelper.createChannel(
            CH_BELL, "Bell & panggilan masuk", NotificationManager.IMPORTANCE_HIGH);
        bell.setDescription("Bunyi waktu ada yang membunyikan bell atau memanggil kamu.");
        bell.enableVibration(true);
        // Timings are off/on pairs in milliseconds: no delay, then three 220 ms buzzes separated
        // by 130 ms pauses, 920 ms in total.
        bell.setVibrationPattern(new long[] { 0, 220, 130, 220, 130, 220 });
        bell.setBypassDnd(false);
        bell.setSound(defaultBellSound(),
            new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build());
        // The ids are the same on every launch, so later launches re-register the existing
        // channels rather than adding new ones.
        nm.createNotificationChannel(bell);
    }

    static Uri defaultBellSound() {
        return Settings.System.DEFAULT_NOTIFICATION_URI;
    }
}
