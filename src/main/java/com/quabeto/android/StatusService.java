package com.quabeto.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Layanan latar depan dengan notifikasi senyap "PTT tersambung": selama ini jalan, Android nggak
 * menutup koneksi PTT di dalam WebView walau MainActivity sudah nggak ada.
 */
public final class StatusService extends Service {
    private static final int ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(ID, notification(this, PttApp.CH_STATUS)
                .setContentTitle("PTT tersambung")
                .setOngoing(true)
                .build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Notifikasi di kanal itu yang kalau diketuk membuka MainActivity. */
    @SuppressWarnings("deprecation")
    static Notification.Builder notification(Context ctx, String channel) {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, channel)
                : new Notification.Builder(ctx);
        Intent buka = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return b.setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentIntent(PendingIntent.getActivity(ctx, 0, buka, PendingIntent.FLAG_IMMUTABLE));
    }
}
