package com.almevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.almevia.p16s.cm.GameActivity;
import com.belsano.helper.NBUtilResource;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

/** Starts the game as the program does: the SDK server stand-in, then GameActivity, until the SDK is initialised. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @BeforeClass
    public static void startServer() {
        SdkServer.start();
    }

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        waitFor(() -> ((PlatformHelper) MyPlatform.sPlatformHelper).isInited);
    }

    /** Closes what the test left open, while its looper still runs. */
    @After
    public void closeDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds, as answers from the SDK's background thread arrive. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What a log tag received, oldest first. */
    public static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /** The view with that id in the newest showing dialog that has it. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String idName) {
        int id = NBUtilResource.getIdByName(activity, "id", idName);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return (T) dialogs.get(i).findViewById(id);
            }
        }
        return null;
    }

    /** Clicks a dialog's view and waits for what it started to finish. */
    public void click(String idName, BooleanSupplier until) {
        View v = view(idName);
        assertTrue(idName + " not shown", v != null && v.isShown());
        v.performClick();
        waitFor(until);
    }

    /** Logs in by the login form's quick register, as a new player would; the game's callback is Obj:Login. */
    public void quickLogin() throws Exception {
        MyPlatform.PlatformLogin("{\"callback\":\"Obj:Login\"}");
        click("qregBtn", () -> logs("Unity").size() == 1);
    }

    /** A server on the SDK server's address that gives every call the same answer; stop the SDK server first. */
    public static HttpsServer answerAll(String json) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", ex -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    /** Makes an account on the SDK server. */
    public static void register(String username, String password) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://sdk.example/passport/user/register").openConnection();
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(("username=" + username + "&password=" + password + "&password_repeat=" + password)
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":200"));
    }
}
