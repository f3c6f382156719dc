/*
 * Robolectric checks of the update path through MyPlatform.doPackageUpdate, using GameTest's
 * activity and waitFor. A local HTTP server serves a fake apk to check the download, the installer
 * intent and removal of the file when the game activity is created again. Non-apk modes must open
 * the URL in a viewer. force 1 must leave the dialog non-cancelable with no skip button.
 */
package com.almevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.almevia.p16s.cm.GameActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppUpdateTest extends GameTest {

    /**
     * The JSON is built by string concatenation, so the URL must not contain quotes; the dialog is
     * read back from Robolectric's latest shown AlertDialog.
     */
    private AlertDialog update(String url, int mode, int force) {
        MyPlatform.doPackageUpdate("{\"url\":\"" + url + "\",\"mode\":" + mode + ",\"force\":" + force + "}");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent accept(AlertDialog dialog) {
        // The wait is needed because the apk path starts its activity only after a background
        // download posts back to the UI thread.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void apkIsDownloadedInstalledAndRemovedAtNextStart() throws Exception {
        byte[] apk = "new package".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port; the body is plain text bytes, only compared
        // byte for byte.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            // Mode 1 is expected to lead to download and install rather than a viewer.
            Intent install = accept(update("http://localhost:" + server.getAddress().getPort() + "/game.apk", 1, 0));
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            File file = new File(install.getData().getPath());
            assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            // Creating the game activity again is expected to remove the downloaded package.
            Robolectric.buildActivity(GameActivity.class).setup();
            assertFalse(file.exists());
        } finally {
            // Stopped in finally so that the server's port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void webAndOtherModesOpenTheBrowser() {
        // Modes 2 and 3 are both expected to open the URL directly.
        for (int mode : new int[] {2, 3}) {
            Intent open = accept(update("https://p16scn.game.example/download", mode, 0));
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("https://p16scn.game.example/download", open.getDataString());
        }
    }

    @Test
    public void forcedUpdateCannotBeSkipped() {
        AlertDialog optional = update("https://p16scn.game.example/download", 2, 0);
        assertTrue(shadowOf(optional).isCancelable());
        assertEquals(View.VISIBLE, optional.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Pressing skip must close the dialog and start no activity.
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !optional.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        AlertDialog forced = update("https://p16scn.game.example/download", 2, 1);
        // With force 1 the dialog cannot be cancelled, and the negative button stays GONE because
        // it was never set.
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
