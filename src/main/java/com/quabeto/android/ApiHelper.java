/*
 * Static pass-through wrappers for Android calls that need a newer platform level: lock-screen and
 * screen-on flags on MainActivity, notification channel creation, foreground service start, and
 * audio focus request builders.
 */
package com.quabeto.android;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFocusRequest;

/**
 * Pemanggilan API yang butuh level Android tertentu, dikumpulkan di satu tempat.
 */
public final class ApiHelper {
    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private ApiHelper() {
    }

    public static void noop() {}

    public static void setShowWhenLocked(MainActivity a, boolean on) {
        a.setShowWhenLocked(on);
    }

    public static void setTurnScreenOn(MainActivity a, boolean on) {
        a.setTurnScreenOn(on);
    }

    /**
     * Callers must check the platform level first, as PttApp.onCreate does by returning early
     * below Android O.
     */
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static ComponentName startService(MainActivity a, Intent svc) {
        return a.startForegroundService(svc);
    }

    public static AudioFocusRequest.Builder audioFocusBuilder(int gain) {
        return new AudioFocusRequest.Builder(gain);
    }
}
