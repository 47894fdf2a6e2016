/*
 * Signs in through LoginActivity's form and checks the static Global fields, the user row that
 * SystemDAO stores, and the page each path opens. Most tests call submit, which puts the database
 * helper and DcnGlobalVar values in place before the activity is built, clicks the button and
 * returns at once, so each check first waits for the result that arrives later. The static Global
 * fields carry state between the steps of one test. freshStart clears only that in-memory state,
 * so a user row stored by an earlier sign-in with the auto box checked can drive the next sign-in.
 * Alongside the form, the tests cover the result codes that bring the user back from the web
 * pages, a session that has expired, and the notification entry JumpToActivity.
 */
package com.dorteren.cn31360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorteren.cn31360.sql.MySqliteHelper;
import com.dorteren.cn31360.sql.SystemDAO;
import com.dorteren.commpv1.DcnParams.DcnGlobalVar;
import com.google.gson.JsonObject;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity, the notification entry (JumpToActivity) and signing in again on an expired session. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    /**
     * Fills in the login, password and auto box and clicks buttonInfo, then returns without
     * waiting, so the caller must poll for the page, dialog or toast that follows.
     */
    private LoginActivity submit(String login, String password, boolean auto) {
        // The helper and the DcnGlobalVar values are set before buildActivity, so the activity
        // finds them in place when setup runs its lifecycle.
        Global.myDBHelper = new MySqliteHelper(RuntimeEnvironment.getApplication(), "crm.db", null, 1);
        DcnGlobalVar.setAndroidId(Global.getAndroid_Id(RuntimeEnvironment.getApplication()));
        DcnGlobalVar.setAppId(Global.appId);
        DcnGlobalVar.setKey(Global.key);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.editTextUserId)).setText(login);
        ((TextView) a.findViewById(R.id.editTextPassword)).setText(password);
        ((CheckBox) a.findViewById(R.id.checkBox1)).setChecked(auto);
        // The click only starts the sign-in, whose answer comes back asynchronously; that is why
        // every test waits after calling submit.
        a.findViewById(R.id.buttonInfo).performClick();
        return a;
    }

    /** Forgets the signed-in state in memory, as a fresh start of the app would. */
    private static void freshStart() {
        // Only memory is reset; the database is left as it is, so a user row stored with the auto
        // flag stays available to the next sign-in.
        Global.userLogin = 0;
        Global.sessionId = "";
        Global.iUserID = 0;
        Global.userLoginInfo = new Global.UserLoginInfo();
        Global.status = Global.ClientStatus.csOffline;
    }

    private static ShadowActivity.IntentForResult awaitForResult(Activity a) {
        // A one-element array, because the waitFor lambda cannot assign to a local variable.
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        waitFor("a page for result", () -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        // the page is in the plain started list too: take it off, so that later waits see only new starts
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
        return r[0];
    }

    @Test
    public void rightPasswordOpensIndexAndStoresUserWithAutoFlag() {
        assertEquals(IndexActivity.class.getName(), signIn().getComponent().getClassName());
        assertEquals(1, Global.userLogin);
        assertEquals(1, Global.iUserID);
        assertTrue(SystemDAO.isExist(RuntimeEnvironment.getApplication()));
        assertFalse("unchecked box: no auto sign-in", SystemDAO.autoLogin(RuntimeEnvironment.getApplication()));

        // The second sign-in checks the auto box, whereas the first left it unchecked, as the
        // assertion message above says.
        freshStart();
        LoginActivity a = submit("zhangsan", "123456", true);
        assertEquals(IndexActivity.class.getName(), awaitStarted(a).getComponent().getClassName());
        // Cleared so that the login, password and auto values checked next come from autoLogin
        // reading the stored row, not from the sign-in just done.
        Global.userLoginInfo = new Global.UserLoginInfo();
        assertTrue(SystemDAO.autoLogin(RuntimeEnvironment.getApplication()));
        assertEquals("zhangsan", Global.userLoginInfo.getUserLoginName());
        assertEquals("123456", Global.userLoginInfo.getPassword());
        assertEquals(1, Global.userLoginInfo.getAuto());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity a = submit("zhangsan", "654321", true);
        waitFor("the message", () -> {
            // ProgressDialog is itself an AlertDialog, so it is ruled out; otherwise the wait
            // could end on the progress dialog instead of the message.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        assertEquals("用户名密码验证失败，请重新输入！",
                message());
        assertNull(nextStarted(a));
        assertEquals(0, Global.userLogin);
        // A refused password leaves no user row behind.
        assertFalse(SystemDAO.isExist(a));

        // the server refuses the device: no session is kept, no sign-in is tried
        ServerSocket fake = answering(REFUSED);
        // Points the client at the local socket from answering, so the second submit reaches that
        // socket instead of the usual server.
        Global.serverAddr = addr(fake) + "api?";
        freshStart();
        Global.isSysLogin = false;
        submit("zhangsan", "123456", true);
        waitFor("the toast", () -> "网络不给力".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", Global.sessionId);
        fake.close();
    }

    @Test
    public void inactiveAndCompanylessUsersGetTheirPagesAndSignInAgainOn9001() {
        // Each submit here leaves the auto box unchecked.
        LoginActivity inactive = submit("sunqi", "123456", false);
        ShadowActivity.IntentForResult page = awaitForResult(inactive);
        // sunqi is sent to the activation page with request code 2002; the page's address carries
        // the session id of this sign-in.
        assertEquals(2002, page.requestCode);
        assertEquals(DetailActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals(Global.webAddr + "Wx/UserActive.aspx?App=1&uk=" + Global.sessionId,
                page.intent.getStringExtra("webUrl"));
        // Delivers a cancelled result for request 2002, as if the user had left the page without
        // activating; the app answers with a toast.
        shadowOf(inactive).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        assertEquals("请激活账号", ShadowToast.getTextOfLatestToast());

        LoginActivity login = submit("zhouba", "123456", false);
        page = awaitForResult(login);
        assertEquals(2001, page.requestCode);
        assertEquals(Global.webAddr + "CRM/Mobile/OrgCreate.aspx?App=1&uk=" + Global.sessionId,
                page.intent.getStringExtra("webUrl"));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, page.intent).setup().get();
        // The server's row for zhouba gets org 2 before the page reports back, so the repeat
        // sign-in finds a company and stores 2 in iOrgID.
        for (JsonObject u : server.rows("users")) {
            if (u.get("cLogin").getAsString().equals("zhouba")) {
                u.getAsJsonArray("orgs").add(2);
            }
        }
        // Per the result-code table in WebPageTest, "true" with "OrgCreate" finishes the page with
        // 9001. That code is handed to the login activity on the next line.
        bridge(detail).clnGoClient("true", "OrgCreate");
        shadowOf(login).receiveResult(page.intent, shadowOf(detail).getResultCode(), null);
        assertEquals(IndexActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertEquals(2, Global.iOrgID);
    }

    /**
     * The bridge object that the page's script reaches under the name "android".
     */
    private static DetailActivity.JavaScripdtObject bridge(DetailActivity a) {
        return (DetailActivity.JavaScripdtObject) shadowOf(a.mWebView).getJavascriptInterface("android");
    }

    @Test
    public void expiredSessionSignsInAgainWithStoredUser() {
        signIn();
        // A session id that the server will not accept, together with userLogin 0, makes the next
        // screen that needs a session sign in again.
        Global.sessionId = "999999";
        Global.userLogin = 0;
        Robolectric.buildActivity(TaskListActivity.class).setup();
        waitFor("signed in again", () -> Global.userLogin == 1);
        assertFalse(Global.sessionId.equals("999999"));

        // Kept so the second repeat sign-in can be shown to have produced a new session id.
        String before = Global.sessionId;
        Global.userLogin = 0;
        // Code -102 returns false and starts a repeat sign-in with the stored user; code 0 returns
        // true and starts nothing.
        assertFalse(CheckError.handleSvrErrorCode(RuntimeEnvironment.getApplication(), -102, ""));
        waitFor("signed in again", () -> Global.userLogin == 1);
        assertFalse(Global.sessionId.equals(before));
        assertTrue(CheckError.handleSvrErrorCode(RuntimeEnvironment.getApplication(), 0, ""));
    }

    @Test
    public void notificationEntrySignedInForwardsItsIntent() {
        signIn();
        // When the user is already signed in, the tiptype extra is passed on unchanged to
        // IndexActivity.
        Intent tip = new Intent(RuntimeEnvironment.getApplication(), JumpToActivity.class).putExtra("tiptype", 2);
        Intent next = awaitStarted(Robolectric.buildActivity(JumpToActivity.class, tip).setup().get());
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("tiptype", -1));
    }

    @Test
    public void notificationEntrySignedOutRunsTheSignInChain() {
        Intent tip = new Intent(RuntimeEnvironment.getApplication(), JumpToActivity.class).putExtra("tiptype", 3);
        Intent next = awaitStarted(Robolectric.buildActivity(JumpToActivity.class, tip).setup().get());
        // With no stored user, the entry can only send the user to the login form.
        assertEquals("no stored user", LoginActivity.class.getName(), next.getComponent().getClassName());

        // Waiting for the Index page makes sure the user row with the auto flag is stored before
        // freshStart clears memory.
        awaitStarted(submit("zhangsan", "123456", true));
        freshStart();
        // The entry now signs in again from the stored row and forwards tiptype 3, leaving
        // userLogin at 1 and the status online.
        next = awaitStarted(Robolectric.buildActivity(JumpToActivity.class, tip).setup().get());
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("tiptype", -1));
        assertEquals(1, Global.userLogin);
        assertEquals(Global.ClientStatus.csOnline, Global.status);
    }
}
