/*
 * Drives the login dialogs a new player sees, against the SDK server that GameTest starts, through
 * their buttons and fields. A test opens a form with MyPlatform.PlatformLogin or a related bridge
 * call, types into views found by id in the newest showing dialog, and clicks. It then waits until
 * the result shows as a toast, a changed view or a line under the Unity tag, where each game
 * callback lands. Passport's saved users and passwords are read afterwards to check what a login
 * or a register stored. Tests that stop the SDK server restart it in finally, because the rest of
 * the class needs it running.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.almevia.GameTest;
import com.almevia.MyPlatform;
import com.almevia.PlatformHelper;
import com.almevia.p16s.cm.GameActivity;
import com.sun.net.httpserver.HttpsServer;

import java.security.Permission;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

public class PassportTest extends GameTest {

    /**
     * Accounts stay on the server for the whole class, so each test needs a name no earlier test
     * registered. For example, nanoTime % 1000000 = 123456 with counter 0 gives player123456x0,
     * and the counter keeps two names made at the same moment apart.
     */
    private static int sNames = 0;

    private static String newName() {
        return "player" + System.nanoTime() % 1000000 + "x" + sNames++;
    }

    private void type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
    }

    private String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    private void login(String callback) throws Exception {
        MyPlatform.PlatformLogin("{\"callback\":\"" + callback + "\"}");
    }

    /**
     * The shadow's latest toast is cleared first so that an equal toast left from an earlier step
     * cannot end the wait at once.
     */
    private void toastAfterClick(String idName, String toast) {
        ShadowToast.reset();
        click(idName, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginWithPassword() throws Exception {
        String name = newName();
        register(name, "secret1");
        login("Obj:Method");
        assertEquals("v3.6.3", text("version"));
        type("username", name);
        type("password", "secret1");
        click("loginBtn", () -> logs("Unity").size() == 1);
        // Replacing the whole callback line with the captured digits pulls out login_id. The next
        // asserts then pin the exact order of the callback's fields.
        String uid = logs("Unity").get(0).replaceAll(".*\"login_id\":\"(\\d+)\".*", "$1");
        assertTrue(logs("Unity").get(0).startsWith("Obj.Method {\"code\":1,\"login_id\":\"" + uid
                + "\",\"login_session\":\""));
        assertTrue(logs("Unity").get(0).endsWith("\",\"login_type\":\"cm\",\"msg\":\"success\"}"));
        // A successful login saves the account and its password as the first user in Passport and
        // closes the form, so loginBtn is no longer found.
        assertEquals(name, Passport.getInstance().getUsers().getFirst());
        assertEquals("secret1", Passport.getInstance().getPwd(name));
        assertNull(view("loginBtn"));
    }

    @Test
    public void loginRefusals() throws Exception {
        String name = newName();
        register(name, "right");
        // The form fills the username from the newest saved user, so only the password is typed.
        // The wrong password's refusal must clear the saved one.
        Passport.getInstance().addUser(name, "right", true);
        login("Obj:Method");
        type("password", "wrong");
        toastAfterClick("loginBtn", "密码错误");
        assertEquals("", Passport.getInstance().getPwd(name));
        // With the SDK server stopped, the same click gives the numbered failure toast instead of
        // a refusal.
        SdkServer.stop();
        try {
            toastAfterClick("loginBtn", "登录失败，请稍候再试(999)");
            // before the SDK is initialised no login is taken, and the game is told
            closeDialogs();
            // A GameActivity started while the server is down fails its init and logs that under
            // NB. A login then shows no form, and the game's callback gets code 0, which is the
            // only Unity line this test expects.
            Robolectric.buildActivity(GameActivity.class).setup();
            waitFor(() -> logs("NB").stream().anyMatch(l -> l.startsWith("初始化失败")));
            login("Obj:Method");
            assertNull(view("qregBtn"));
        } finally {
            SdkServer.start();
        }
        assertEquals(Arrays.asList("Obj.Method {\"code\":0,\"msg\":\"SDK未初始化\"}"), logs("Unity"));
    }

    @Test
    public void quickRegister() throws Exception {
        quickLogin();
        String name = Passport.getInstance().getUsers().getFirst();
        // Quick register makes a name of u followed by digits and an 8-character password, and
        // calls back with code 1.
        assertTrue(name, name.matches("u\\d+"));
        assertEquals(8, Passport.getInstance().getPwd(name).length());
        assertTrue(logs("Unity").get(0).startsWith("Obj.Login {\"code\":1,"));
    }

    @Test
    public void registerAndItsRefusals() throws Exception {
        String taken = newName();
        register(taken, "pw");
        login("Obj:Method");
        // regBtn opens the register form from the login form, and backBtn goes back. On the
        // register form, regBtn submits.
        click("regBtn", () -> view("password_repeat") != null);
        click("backBtn", () -> view("loginBtn") != null);
        click("regBtn", () -> view("password_repeat") != null);
        String name = newName();
        type("username", name);
        type("password", "pw1");
        type("password_repeat", "pw2");
        // A refusal keeps the register form open, so the fields can be corrected and sent again.
        toastAfterClick("regBtn", "两次输入的密码不一致");
        type("username", taken);
        type("password_repeat", "pw1");
        toastAfterClick("regBtn", "用户名已存在");
        type("username", name);
        click("regBtn", () -> logs("Unity").size() == 1);
        // Passport holds this account alone, so the refused attempts saved nothing.
        assertEquals(Arrays.asList(name), Passport.getInstance().getUsers());
        assertEquals("pw1", Passport.getInstance().getPwd(name));
    }

    @Test
    public void changePassword() throws Exception {
        String name = newName();
        register(name, "old");
        login("Obj:Method");
        type("username", name);
        type("password", "bad");
        // editPwdBtn opens the change-password form and carries the typed username across, with
        // the typed password as the old one.
        click("editPwdBtn", () -> view("password_old") != null);
        assertEquals(name, text("username"));
        assertEquals("bad", text("password_old"));
        type("password", "new");
        type("password_repeat", "new");
        // A wrong old password is refused. The right one returns to the login form with the new
        // password filled in, and a login with it then works.
        toastAfterClick("editPwdBtn", "密码错误");
        type("password_old", "old");
        toastAfterClick("editPwdBtn", "密码修改成功");
        assertEquals(name, text("username"));
        assertEquals("new", text("password"));
        assertNull(view("password_old"));
        click("loginBtn", () -> logs("Unity").size() == 1);
    }

    @Test
    public void autoLogin() throws Exception {
        quickLogin();
        String name = Passport.getInstance().getUsers().getFirst();
        // A second GameActivity initialises the SDK again. With a saved account, the login call
        // shows the auto-login view with switchUsername and logs in by itself after a wait.
        Robolectric.buildActivity(GameActivity.class).setup();
        waitFor(() -> ((PlatformHelper) MyPlatform.sPlatformHelper).isInited);
        login("Obj:Auto");
        assertEquals(name, text("username"));
        assertTrue(view("switchUsername") != null);
        waitFor(() -> logs("Unity").size() == 2);
        assertTrue(logs("Unity").get(1).startsWith("Obj.Auto {\"code\":1,"));
        // the player switches account during the wait: the login form, and no auto login
        login("Obj:Auto");
        click("switchUsername", () -> view("loginBtn") != null);
        Thread.sleep(1700);
        waitFor(() -> true);
        assertEquals(2, logs("Unity").size());
        assertEquals(name, text("username"));
    }

    @Test
    public void autoLoginFails() throws Exception {
        quickLogin();
        SdkServer.stop();
        try {
            // a success answer without the account's data logs nobody in
            HttpsServer noData = answerAll("{\"code\":200,\"msg\":\"无数据\"}");
            try {
                login("Obj:Auto");
                waitFor(() -> "无数据".equals(ShadowToast.getTextOfLatestToast()));
            } finally {
                noData.stop(0);
            }
            assertTrue(view("loginBtn").isShown());
            // With nothing listening, auto login fails with the numbered toast and again falls
            // back, so the game hears nothing beyond the quick login's callback.
            login("Obj:Auto");
            waitFor(() -> "自动登录失败(999)".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            SdkServer.start();
        }
        assertTrue(view("loginBtn").isShown());
        assertEquals(1, logs("Unity").size());
    }

    @Test
    public void savedAccountsAndPasswordToggle() throws Exception {
        login("Obj:Method");
        // With no saved users, the more-users button is hidden but keeps its space.
        assertEquals(View.INVISIBLE, view("moreUserBtn").getVisibility());
        Passport.getInstance().addUser("first", "p1", true);
        Passport.getInstance().addUser("second", "p2", true);
        login("Obj:Method");
        // The newest saved user fills the form and heads the drop-down list. Picking the second
        // row fills the older account and its password and closes the list.
        assertEquals("second", text("username"));
        click("moreUserBtn", () -> true);
        ScrollView more = view("moreUserLayout");
        assertTrue(more.isShown());
        LinearLayout list = (LinearLayout) more.getChildAt(0);
        assertEquals("second", ((Button) list.getChildAt(0)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals("first", text("username"));
        assertEquals("p1", text("password"));
        assertFalse(more.isShown());
        EditText password = view("password");
        click("pwdToggleBtn", () -> true);
        // Under Android's InputType, 145 is text with visible password and 129 is text with hidden
        // password, so each click flips between them.
        assertEquals(145, password.getInputType());
        click("pwdToggleBtn", () -> true);
        assertEquals(129, password.getInputType());
    }

    @Test
    public void minorsPage() throws Exception {
        login("Obj:Method");
        click("minorsBtn", () -> true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://sdk.example/parent", intent.getDataString());
        // An empty parent url removes the minors button from the layout. With the url set, the
        // button opens that url through ACTION_VIEW.
        NB.getInstance().mParentUrl = "";
        login("Obj:Method");
        assertEquals(View.GONE, view("minorsBtn").getVisibility());
    }

    @Test
    public void switchAccount() throws Exception {
        quickLogin();
        // Switching account reopens the login form, and the next login answers the new callback,
        // Obj.Switched.
        MyPlatform.PlatformSwitchAccount("{\"callback\":\"Obj:Switched\"}");
        assertTrue(view("loginBtn").isShown());
        click("qregBtn", () -> logs("Unity").size() == 2);
        assertTrue(logs("Unity").get(1).startsWith("Obj.Switched {\"code\":1,"));
    }

    @Test
    public void exitAsksFirst() {
        // The exit path is taken only when the config asks for it. The negative button must leave
        // the activity running.
        assertEquals("1", MyPlatform.getGameConfig("NeedSdkExit"));
        MyPlatform.PlatformDoSdkExit(null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !ask.isShowing());
        assertFalse(activity.isFinishing());
        MyPlatform.PlatformDoSdkExit(null);
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, including the setSecurityManager call in
            // finally that puts the old manager back.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The positive button ends in System.exit(0). Throwing here turns that into an
                // exception the test catches, so the test JVM keeps running.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The wait can end only by the exit exception or by timing out.
            waitFor(() -> false);
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The activity is finished before exit is called.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void roleInfo() throws Exception {
        quickLogin();
        String uid = logs("Unity").get(0).replaceAll(".*\"login_id\":\"(\\d+)\".*", "$1");
        // %d is the role level. It is 1 for create and the first submit, and 2 for the second
        // submit.
        String role = "{\"server_id\":\"s1\",\"server_name\":\"一服\",\"role_id\":7,\"role_level\":%d,"
                + "\"role_vip\":\"0\",\"role_name\":\"hero\",\"role_create_ts\":\"1700000000\"}";
        MyPlatform.PlatformCreateUinfo(String.format(role, 1));
        MyPlatform.PlatformSubmitUinfo(String.format(role, 1));
        MyPlatform.PlatformSubmitUinfo(String.format(role, 2));
        // Each of the three calls posts to the SDK server and logs the answer under NB. Waiting
        // for three code 200 lines means every submission has finished before the checks.
        waitFor(() -> logs("NB").stream().filter(l -> l.contains("\"code\":200")).count() == 3);
        for (String type : new String[] {"CREATE_ROLE", "ENTER_GAME", "ROLE_LEVELUP"}) {
            assertTrue(type, logs("NB").stream().anyMatch(l -> l.startsWith("角色信息已提交 " + type)
                    && l.contains("\"type\":\"" + type + "\"")));
        }
        // subList(1, 4) skips the init line at index 0. Create, the first submit and the
        // higher-level submit map to createRole, enterGame and updateLevel.
        assertEquals(Arrays.asList("createRole " + uid + " s1 7 1", "enterGame " + uid + " s1 7 1 0 hero",
                "updateLevel " + uid + " s1 7 2"), logs("JediData").subList(1, 4));
        // The analytics tag gets the account as server_id joined to role_id, the server name and
        // the last level.
        assertTrue(logs("TalkingData").containsAll(Arrays.asList("account s1_7", "server 一服", "level 2")));
    }
}
