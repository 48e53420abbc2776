/*
 * Checks a server for a newer Android installer and, on request, downloads it into the app cache
 * and hands it to the system package installer. Both entry points do their work on a new
 * background thread. Each reads the installerAndroid object from the server's /health JSON and
 * takes the newest version from its version field, or else from the first x.y.z found in its name,
 * then compares that with the caller's version. Every result, success or failure, is delivered to
 * the caller's Done through the shared main-thread handler, and failures carry a JSON object
 * holding a message.
 */
package com.quabeto.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class Updater {

    private static final String TAG = "PttUpdate";

    /**
     * Gets ok plus a JSON string: the result payload on success, or {"message": ...} on failure.
     */
    interface Done {
        void run(boolean ok, String payloadJson);
    }

    /**
     * Gets received and total bytes. total is 0 when neither the server info nor the response gave
     * a size.
     */
    interface Progress {
        void run(long received, long total);
    }

    /**
     * Matches the first dotted triple of digits anywhere in the text, so "v2.10.3-beta" gives 2,
     * 10 and 3.
     */
    private static final Pattern VERSI = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    /**
     * Posts callbacks onto the main looper, so Done and Progress run where UI code may run.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Updater() {}

    /**
     * Every exception is caught and reported, so done is called once per call. When the server
     * offers no installer, latest is null, available is false and ok is still true.
     */
    static void check(Context ctx, String baseUrl, String versiSaatIni, Done done) {
        new Thread(() -> {
            try {
                JSONObject installer = fetchInfo(baseUrl);
                String latest = installer == null ? null : installer.optString("version", null);
                if (latest == null || latest.isEmpty()) {
                    latest = versionOf(installer == null ? "" : installer.optString("name", ""));
                }

                JSONObject payload = new JSONObject();
                payload.put("current", versiSaatIni);
                payload.put("latest", latest);
                // Numeric comparison: latest "1.7.0" against current "1.6.1" gives 1, so available
                // is true, while an equal version gives false.
                payload.put("available", latest != null && compare(latest, versiSaatIni) > 0);
                if (installer != null) {
                    payload.put("name", installer.optString("name", ""));
                    payload.put("size", installer.optLong("size", 0));
                }
                finish(done, true, payload.toString());
            } catch (Exception e) {
                finish(done, false, message(e));
            }
        }, "ptt-update-check").start();
    }

    /**
     * Downloads before checking the install permission, so a retry after granting it downloads
     * again, because download clears its folder first. ok in the final callback means only that
     * the installer screen was started, not that installation finished.
     */
    static void install(Context ctx, String baseUrl, String versiSaatIni,
                        Progress progress, Done done) {
        new Thread(() -> {
            try {
                JSONObject installer = fetchInfo(baseUrl);
                if (installer == null) {
                    throw new Exception("server belum menyediakan APK");
                }
                String latest = installer.optString("version", null);
                if (latest == null || latest.isEmpty()) {
                    latest = versionOf(installer.optString("name", ""));
                }
                // An equal version is refused as well; only a strictly newer one is downloaded.
                if (latest == null || compare(latest, versiSaatIni) <= 0) {
                    throw new Exception("nggak ada versi baru di server");
                }

                File apk = download(ctx, baseUrl, installer.optString("name", "PTT.apk"),
                        installer.optLong("size", 0), progress);

                // canRequestPackageInstalls exists only from Android O; earlier versions skip this
                // check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !ctx.getPackageManager().canRequestPackageInstalls()) {
                    MAIN.post(() -> openUnknownSources(ctx));
                    throw new Exception("izin \"Install aplikasi tidak dikenal\" belum dikasih "
                            + "— nyalakan buat PTT, lalu coba lagi");
                }

                JSONObject payload = new JSONObject();
                payload.put("version", latest);
                payload.put("manual", true);
                // Launches the installer and reports in one main-thread task, so done learns
                // whether the installer activity could be started.
                MAIN.post(() -> {
                    boolean ok = launchInstaller(ctx, apk);
                    done.run(ok, ok ? payload.toString() : message(new Exception("pemasang APK nggak bisa dibuka")));
                });
            } catch (Exception e) {
                finish(done, false, message(e));
            }
        }, "ptt-update-install").start();
    }


    /**
     * Returns null when installerAndroid is missing or JSON null, and throws on an empty address,
     * a non-200 status or a body that is not JSON.
     */
    private static JSONObject fetchInfo(String baseUrl) throws Exception {
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new Exception("alamat server belum diisi");
        }

        HttpURLConnection conn = open(baseUrl + "/health");
        conn.setConnectTimeout(8_000);
        conn.setReadTimeout(8_000);
        try {
            if (conn.getResponseCode() != 200) {
                throw new Exception("server balas HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
            }
            JSONObject health = new JSONObject(body.toString("UTF-8"));
            return health.isNull("installerAndroid")
                    ? null
                    : health.getJSONObject("installerAndroid");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Deletes the whole cache/update folder first, so at most one downloaded APK stays there. The
     * server name is used only for the local file; characters such as : and / become _, so
     * "PTT:1.7.apk" becomes "PTT_1.7.apk".
     */
    private static File download(Context ctx, String baseUrl, String name, long size,
                                 Progress progress) throws Exception {
        File dir = new File(ctx.getCacheDir(), "update");
        deleteTree(dir);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new Exception("folder unduhan nggak bisa dibikin");
        }
        File dest = new File(dir, name.replaceAll("[\\\\/:*?\"<>|]", "_"));

        HttpURLConnection conn = open(baseUrl + "/unduh?android=1");
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);

        try {
            if (conn.getResponseCode() != 200) {
                throw new Exception("server balas HTTP " + conn.getResponseCode());
            }

            // A positive Content-Length takes priority over the advertised size. If neither is
            // positive, total stays 0 and the length check below is skipped.
            long total = size;
            if (conn.getContentLength() > 0) {
                total = conn.getContentLength();
            }

            long got = 0;
            long lastPost = 0;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[32 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    got += n;
                    // Progress is posted only after more than 64 KiB since the last post. With
                    // full 32 KiB reads, the first post comes at 96 KiB, because 64 KiB is not
                    // more than 64 KiB.
                    if (got - lastPost > 64 * 1024) {
                        lastPost = got;
                        final long g = got;
                        final long t = total;
                        MAIN.post(() -> progress.run(g, t));
                    }
                }
            }

            // Catches a stream that ended early: got 500000 against a total of 900000 throws
            // instead of returning a partial APK.
            if (total > 0 && got != total) {
                throw new Exception("unduhan putus di tengah (" + got + "/" + total
                        + " byte)");
            }

            long finalGot = got;
            // The last report passes got as both values, so the UI reaches 100% even when the
            // total was unknown.
            MAIN.post(() -> progress.run(finalGot, finalGot));
            return dest;
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "PTT-Android/1.6.1");
        return conn;
    }

    /**
     * Builds a content URI through the FileProvider with authority packageName + ".fileprovider",
     * which must expose the cache/update folder. Any failure, including an unexposed path, is
     * logged and returns false. NEW_TASK lets a non-Activity context start it, and the read grant
     * lets the installer open the file.
     */
    private static boolean launchInstaller(Context ctx, File apk) {
        try {
            Uri uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", apk);

            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Pemasang APK nggak bisa dibuka: " + e);
            return false;
        }
    }

    /**
     * Best effort: a device without this settings screen only logs.
     */
    private static void openUnknownSources(Context ctx) {
        try {
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + ctx.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "Layar izin pemasangan nggak ada: " + e);
        }
    }


    /**
     * Compares each part as a number, so "1.10.0" is greater than "1.9.9". Text without a triple
     * counts as 0.0.0, and suffixes are ignored, so "1.2.3-rc" equals "1.2.3".
     */
    static int compare(String a, String b) {
        int[] pa = parse(a);
        int[] pb = parse(b);
        for (int i = 0; i < 3; i++) {
            if (pa[i] != pb[i]) {
                return pa[i] < pb[i] ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] parse(String v) {
        Matcher m = VERSI.matcher(v == null ? "" : v);
        if (!m.find()) {
            return new int[]{0, 0, 0};
        }
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3))};
    }

    /**
     * Returns the matched text, for example "1.7.0" from "PTT-1.7.0.apk", or null when there is
     * none.
     */
    private static String versionOf(String name) {
        Matcher m = VERSI.matcher(name == null ? "" : name);
        return m.find() ? m.group(0) : null;
    }


    /**
     * Deletes depth-first so each folder is empty before its own delete. A missing folder has no
     * children and does not exist, so it passes without logging.
     */
    private static void deleteTree(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        if (!dir.delete() && dir.exists()) {
            Log.w(TAG, "Nggak bisa menghapus " + dir);
        }
    }

    /**
     * Falls back to the exception's simple class name, for example SocketTimeoutException, when
     * there is no message.
     */
    private static String message(Exception e) {
        String m = e.getMessage();
        if (m == null || m.isEmpty()) {
            m = e.getClass().getSimpleName();
        }
        try {
            return new JSONObject().put("message", m).toString();
        } catch (Exception ignore) {
            return "{\"message\":\"gagal\"}";
        }
    }

    private static void finish(Done done, boolean ok, String json) {
        MAIN.post(() -> done.run(ok, json));
    }
}
