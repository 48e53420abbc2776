/*
 * Drives the page's update check and install calls on PttBridge inside a Robolectric-started app,
 * against a local PttServer. serve writes an installer file into a temporary folder, starts the
 * server on it and points the page at it. answer then runs the main looper until the page gets
 * __pttResolve for a request id and returns that call's arguments: id, ok flag and JSON payload.
 * The server takes the version from the file name's digits, so the name alone decides whether
 * 1.7.0 or 1.6.1 is offered.
 */
package com.quabeto.android;

import static com.quabeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PttServer;

/** Update check and install through the page's object, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the stand-in with that installer and sets its address as the page sets it. */
    private void serve(String name, byte[] apk) throws Exception {
        // Stops any earlier server so a test can switch installers midway with only one server
        // listening.
        stopServer();
        Path file = tmp.newFile(name).toPath();
        Files.write(file, apk);
        server = PttServer.start(0, file);
        // Port 0 lets the OS pick a free port, so the real one is read back from the bound
        // address.
        page().setServer("http://127.0.0.1:" + server.getAddress().getPort());
        // Drains the main looper so work queued by setServer runs before the test's next call.
        idle();
    }

    /** The arguments of the page's __pttResolve(id, ok, json). */
    private static JSONArray answer(int id) throws Exception {
        List<String> got = scripts(web(), "__pttResolve(" + id + ",");
        // scripts returns as soon as the resolve arrives, so the last script seen is that resolve.
        return args(got.get(got.size() - 1));
    }

    @Test
    public void checkComparesTheServersVersion() throws Exception {
        start();
        page().checkUpdate(1);
        // No server address is set yet, so the check resolves with ok false and an error message.
        JSONArray none = answer(1);
        assertFalse(none.getBoolean(1));
        assertEquals("alamat server belum diisi", new JSONObject(none.getString(2)).getString("message"));

        serve("PTT-1.7.0.apk", new byte[1234]);
        page().checkUpdate(2);
        JSONArray newer = answer(2);
        assertTrue(newer.getBoolean(1));
        JSONObject info = new JSONObject(newer.getString(2));
        assertEquals("1.7.0", info.getString("latest"));
        assertTrue(info.getBoolean("available"));
        assertEquals("PTT-1.7.0.apk", info.getString("name"));
        // The size is Files.size of the 1234 zero bytes written by serve.
        assertEquals(1234, info.getLong("size"));

        serve("PTT-1.6.1.apk", new byte[10]);
        page().checkUpdate(3);
        assertFalse(new JSONObject(answer(3).getString(2)).getBoolean("available"));
    }

    @Test
    public void installDownloadsAndOpensTheInstaller() throws Exception {
        start();
        byte[] apk = new byte[200_000];
        // A fixed seed gives the same bytes on every run, and non-zero content lets the byte
        // comparison catch a truncated or garbled download.
        new Random(7).nextBytes(apk);
        serve("PTT-1.7.0.apk", apk);
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        page().installUpdate(1);
        List<String> got = scripts(web(), "__pttResolve(1,");
        assertTrue(args(got.get(got.size() - 1)).getBoolean(1));
        // The script just before the resolve is the final progress call, whose second argument
        // holds received and total.
        JSONObject progress = new JSONObject(args(got.get(got.size() - 2)).getString(1));
        assertEquals(200_000, progress.getLong("received"));
        assertEquals(200_000, progress.getLong("total"));

        File file = new File(app().getCacheDir(), "update/PTT-1.7.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.quabeto.android.fileprovider/update/PTT-1.7.0.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void installNeedsThePermissionAndANewerVersion() throws Exception {
        start();
        serve("PTT-1.7.0.apk", new byte[100]);
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        page().installUpdate(1);
        JSONArray refused = answer(1);
        assertFalse(refused.getBoolean(1));
        assertTrue(refused.getString(2).contains("Install aplikasi tidak dikenal"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(app()).getNextStartedActivity().getAction());

        // Install permission is still refused here, yet the answer is the no-newer-version
        // message, so that check wins when both fail.
        serve("PTT-1.6.1.apk", new byte[100]);
        page().installUpdate(2);
        assertEquals("nggak ada versi baru di server",
                new JSONObject(answer(2).getString(2)).getString("message"));
    }
}
