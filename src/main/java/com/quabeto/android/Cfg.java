package com.quabeto.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Pengaturan yang disimpan di SharedPreferences: alamat server, dan letak serta mode daftar
 * gelembung mini.
 */
final class Cfg {
    private final SharedPreferences prefs;

    Cfg(Context ctx) {
        prefs = ctx.getSharedPreferences("ptt", Context.MODE_PRIVATE);
    }

    /** Alamat server PTT; kosong kalau belum diisi. */
    String server() {
        return prefs.getString("server", "");
    }

    void setServer(String url) {
        prefs.edit().putString("server", url).apply();
    }

    void set(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    boolean miniList() {
        return prefs.getBoolean("miniList", false);
    }

    /** Integer.MIN_VALUE kalau letak gelembung belum pernah disimpan. */
    int miniX() {
        return prefs.getInt("miniX", Integer.MIN_VALUE);
    }

    int miniY() {
        return prefs.getInt("miniY", Integer.MIN_VALUE);
    }

    void setMiniPos(int x, int y) {
        prefs.edit().putInt("miniX", x).putInt("miniY", y).apply();
    }
}
