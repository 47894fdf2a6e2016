/*
 * Drives the signed-in main screen through Robolectric. Each test builds IndexActivity with
 * start(), which keeps the controller so later intents can be delivered, and idles the main looper
 * so posted work has run before any assertion. Helpers switch tabs by checking radio buttons,
 * click list rows by matching the text of adapter-built rows, and read the DetailActivity URL a
 * row starts. moreResult plays the MoreActivity round trip by hand: it builds that activity from
 * the captured start intent and feeds its result back through receiveResult. expectExit installs a
 * SecurityManager whose checkExit throws, so paths that call System.exit can be checked without
 * ending the JVM.
 */
package com.dorteren.cn31360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorteren.cn31360.fragment.BusinessFragment;
import com.dorteren.cn31360.fragment.XinFragment;
import com.dorteren.cn31360.model.MsgPushList;
import com.dorteren.cn31360.model.TaskPushList;
import com.dorteren.cn31360.sql.SystemDAO;
import com.google.gson.JsonObject;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen (IndexActivity): tabs, options menu, back key, business tab, me tab, more menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    /**
     * Set only by start(); tests that call controller.newIntent must have called start() first.
     */
    private ActivityController<IndexActivity> controller;

    private IndexActivity start() {
        controller = Robolectric.buildActivity(IndexActivity.class, signIn()).setup();
        // Runs what the activity posted to the main looper during setup, so fragments and views
        // exist before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void click(AlertDialog d, int button) {
        // The button's listener runs at once; the idle then runs anything that listener posted,
        // such as a follow-up dialog.
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tab(IndexActivity a, int id) {
        ((RadioButton) a.findViewById(id)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the list row whose name (textView1) is the given one; fails if there is none. */
    private static void clickRow(Activity a, int listId, String name) {
        ListView list = (ListView) a.findViewById(listId);
        // getView with a null convertView builds a fresh row for each index, so rows that are not
        // laid out on screen can still be matched.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.textView1)).getText().toString().equals(name)) {
                // The position i is passed as both position and id.
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Reached only when no row has the name, so a renamed row fails loudly instead of clicking
        // nothing.
        fail("no row " + name);
    }

    private static String pageOf(Activity a) {
        Intent next = nextStarted(a);
        // Every page row must open DetailActivity; the page itself is chosen by the webUrl extra.
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("webUrl");
    }

    /** Me tab "更多" → MoreActivity, clicks its row and hands MoreActivity's result back to IndexActivity. */
    private void moreResult(IndexActivity a, String row) {
        tab(a, R.id.nav_radio4);
        clickRow(a, R.id.listViewUser, "更多");
        // Captures the request code and intent that receiveResult needs to route MoreActivity's
        // answer back.
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The for-result start is also queued as a plain started intent; taking it here keeps
        // later checks such as assertHome or pageOf from reading it.
        nextStarted(a);
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, started.intent).setup().get();
        clickRow(more, R.id.listViewMore, row);
        // A row that answers IndexActivity must also finish MoreActivity, so a row that left it
        // open would fail here.
        assertTrue(more.isFinishing());
        // receiveResult matches started.intent to its request code and then calls IndexActivity's
        // onActivityResult with MoreActivity's result code and intent.
        shadowOf(a).receiveResult(started.intent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action, which must end the process with System.exit(0); the exit is stopped here. */
    private static void expectExit(Runnable action) {
        // Kept so the finally block can restore it; otherwise every later test would run with an
        // exit-blocking manager.
        SecurityManager old = System.getSecurityManager();
        // Both checkPermission overrides are empty, so installing this manager blocks nothing
        // else; only exit is turned into an exception.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // The status goes into the message, so System.exit(0) yields "exit 0", which is
                // what the catch block checks.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // If the action returns normally, the AssertionError thrown here is caught below; it
            // has no SecurityException cause, so the message check then fails with "the process
            // did not exit".
            fail("the process did not exit");
        } catch (Throwable t) {
            // The exit may surface wrapped in other exceptions, so the cause chain is walked until
            // a SecurityException is found or the chain ends.
            while (!(t instanceof SecurityException) && t.getCause() != null) {
                t = t.getCause();
            }
            assertEquals("exit 0", t.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }

    private static void assertHome(Activity a) {
        // The next started intent must be the launcher's home screen: ACTION_MAIN with
        // CATEGORY_HOME.
        Intent home = nextStarted(a);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void tabsShowTheCheckedFragment() {
        IndexActivity a = start();
        // The first tab's fragment is the one placed in R.id.content when the screen opens.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content) instanceof XinFragment);
        assertTrue(a.fragments.get(0).isVisible());

        tab(a, R.id.nav_radio3);
        // Index 3 in the fragments list belongs to nav_radio3.
        assertTrue(a.fragments.get(3) instanceof BusinessFragment);
        assertTrue(a.fragments.get(3).isVisible());
        // Tabs are switched by hiding and showing, so the first fragment stays added but hidden
        // rather than being removed.
        assertTrue(a.fragments.get(0).isHidden());
        // The business fragment's view must sit directly inside the content container.
        assertSame(a.findViewById(R.id.content), a.fragments.get(3).getView().getParent());

        tab(a, R.id.nav_radio0);
        assertTrue(a.fragments.get(0).isVisible());
        assertTrue(a.fragments.get(3).isHidden());
    }

    @Test
    public void notificationIntentSelectsFirstTabOrAsksToSignIn() {
        IndexActivity a = start();
        tab(a, R.id.nav_radio3);
        // Both lists are set non-null first, so the test can tell which of them the intent clears.
        Global.msgPushDataList = new ArrayList<MsgPushList>();
        Global.taskPushDataList = new ArrayList<TaskPushList>();
        // tiptype 2 with a signed-in user selects the first tab, sets taskPushDataList to null and
        // keeps msgPushDataList.
        controller.newIntent(new Intent(a, IndexActivity.class).putExtra("tiptype", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) a.findViewById(R.id.nav_radio0)).isChecked());
        assertTrue(a.fragments.get(0).isVisible());
        assertNull(Global.taskPushDataList);
        assertNotNull(Global.msgPushDataList);

        // With no signed-in user, tiptype 1 starts LoginActivity for result with request code 3002
        // and passes tiptype on, leaving the message list untouched.
        Global.userLogin = 0;
        controller.newIntent(new Intent(a, IndexActivity.class).putExtra("tiptype", 1));
        IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(3002, login.requestCode);
        assertEquals(1, login.intent.getIntExtra("tiptype", -1));
        assertNotNull(Global.msgPushDataList);
    }

    @Test
    public void optionsMenuVersionSignOutAndQuit() {
        IndexActivity a = start();
        RoboMenu menu = new RoboMenu(a);
        // A RoboMenu gets the items the activity inflates, so items can be selected by id without
        // a real options panel.
        a.onCreateOptionsMenu(menu);

        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_Ver));
        assertEquals("当前版本号：1.0", message());

        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_Logout));
        // The negative button cancels: the activity stays and the stored user remains.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        assertTrue(SystemDAO.isExist(a));
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_Logout));
        // The positive button signs out: one logout row reaches the server, LoginActivity opens,
        // the stored user is removed and userLogin drops to 0.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("sign-out", a::isFinishing);
        assertEquals("push unbound", 1, server.rows("logouts").size());
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertFalse(SystemDAO.isExist(a));
        assertEquals(0, Global.userLogin);
        assertTrue(a.isFinishing());

        // A second activity, built from an empty intent, shows that Quit finishes the screen; the
        // menu built for the first activity is reused because only its item ids matter.
        IndexActivity b = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
        b.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_Quit));
        assertTrue(b.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        IndexActivity a = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only shows the toast and starts nothing.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(a));

        // Advancing the clock 2100 ms, past the two-second window, makes the next press count as a
        // first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Clears the earlier toast, so the next assertion can only pass on a new one.
        ShadowToast.reset();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(a));

        // This third press comes within two seconds of the second, so it must open the home screen
        // and then call System.exit(0).
        expectExit(() -> a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertHome(a);
    }

    @Test
    public void moreMenuLeaveApp() {
        IndexActivity a = start();
        expectExit(() -> moreResult(a, "退出系统"));
        assertHome(a);
        // Besides sending the user home and exiting, the more menu's quit row also finishes the
        // main screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void moreMenuSignOutUnbindsPush() {
        IndexActivity a = start();
        // The logout request carries the push ids, so the test waits for binding to fill them
        // before signing out; with empty ids the comparisons below would prove nothing.
        waitFor("push binding", () -> !Global.pushChannelId.isEmpty());
        moreResult(a, "退出当前账号");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("sign-out", a::isFinishing);
        List<JsonObject> logouts = server.rows("logouts");
        assertEquals(1, logouts.size());
        assertEquals(Global.pushChannelId, logouts.get(0).get("cBChannelID").getAsString());
        assertEquals(Global.pushUserId, logouts.get(0).get("cBUserID").getAsString());
        // The signed-in test user has id 1.
        assertEquals(1, logouts.get(0).get("iUserID").getAsInt());
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertFalse(SystemDAO.isExist(a));
    }

    @Test
    public void moreMenuSwitchCompany() {
        IndexActivity a = start();
        // as signing in with 自动登录 checked would have stored it
        Global.myDBHelper.getWritableDatabase().execSQL("update user set auto=1");
        // The signed-in session starts on organisation 1.
        assertEquals(1, Global.iOrgID);

        moreResult(a, "切换公司");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("星河贸易有限公司", shadowOf(list).getItems()[0].toString());
        assertEquals("Blue Harbor Ltd", shadowOf(list).getItems()[1].toString());
        // Item 1 is the second organisation; the switch shows a separate wait dialog, different
        // from the list, while it runs.
        shadowOf(list).clickOnItem(1);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertNotSame(list, wait);
        waitFor("switch", a::isFinishing);
        // The wait dialog must be dismissed once the switch finishes the screen.
        assertFalse(wait.isShowing());
        assertEquals(2, Global.iOrgID);
        Intent jump = nextStarted(a);
        assertEquals(JumpToActivity.class.getName(), jump.getComponent().getClassName());
        // Clearing iOrgID and reading it back through autoLogin shows that the stored user row now
        // holds organisation 2, not just the in-memory value.
        Global.iOrgID = 0;
        assertTrue(SystemDAO.autoLogin(a));
        assertEquals(2, Global.iOrgID);

        // the main screen reopens after signing in again (no iOrgID sent) on the company in use;
        // picking it posts nothing
        Global.userLogin = 0;
        Global.companyList = null;
        // JumpToActivity then signs in again from the stored user and must open the main screen.
        Activity j = Robolectric.buildActivity(JumpToActivity.class, jump).setup().get();
        Intent index = awaitStarted(j);
        assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
        IndexActivity b = Robolectric.buildActivity(IndexActivity.class, index).setup().get();
        tab(b, R.id.nav_radio3);
        TextView c1 = (TextView) b.findViewById(R.id.textViewCount1);
        // The customer count must change to the second organisation's value before the company
        // list is opened again.
        waitFor("the second company's counts", () -> c1.getText().toString().equals("客户3"));
        moreResult(b, "切换公司");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // A new list dialog must appear, not the one from the first switch.
        assertTrue("the company list", shown != list && shown.getListView() != null);
        list = shown;
        shadowOf(list).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the organisation already in use shows no wait dialog, starts nothing and leaves
        // the screen open.
        assertSame(list, ShadowDialog.getLatestDialog());
        assertNull(nextStarted(b));
        assertFalse(b.isFinishing());
    }

    @Test
    public void moreMenuOtherRowsOpenTheirPages() {
        start();
        String uk = "?uk=" + Global.sessionId;
        // Built with no intent because these rows only start pages and do not depend on how
        // MoreActivity was opened.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        String[][] pages = {{"我的资料", "CRM/Mobile/UserInfo.aspx"}, {"我的邮件", "OA/Mobile/MailManage.aspx"},
                {"修改密码", "CRM/Mobile/UserPassword.aspx"}, {"用户邀请", "CRM/Mobile/UserApplyManag.aspx"}};
        for (String[] p : pages) {
            clickRow(more, R.id.listViewMore, p[0]);
            // For example, the profile row must open Global.webAddr + "CRM/Mobile/UserInfo.aspx" +
            // "?uk=" + Global.sessionId.
            assertEquals(Global.webAddr + p[1] + uk, pageOf(more));
        }
        // Page rows leave MoreActivity open; only the back button finishes it.
        assertFalse(more.isFinishing());
        more.findViewById(R.id.btnBack).performClick();
        assertTrue(more.isFinishing());
    }

    @Test
    public void businessTabCountsAndModulePages() {
        IndexActivity a = start();
        tab(a, R.id.nav_radio3);
        int[] counts = new int[4];
        String[] tables = {"customers", "leads", "opportunities", "orders"};
        for (int i = 0; i < 4; i++) {
            for (JsonObject o : server.rows(tables[i])) {
                // Only rows of organisation 1, the one in use, count, so each expected label
                // matches what the server returns for this session.
                if (o.get("_org").getAsInt() == 1) counts[i]++;
            }
        }
        TextView c1 = (TextView) a.findViewById(R.id.textViewCount1);
        waitFor("counts", () -> c1.getText().toString().equals("客户" + counts[0]));
        assertEquals("潜在客户" + counts[1], ((TextView) a.findViewById(R.id.textViewCount2)).getText().toString());
        assertEquals("商机" + counts[2], ((TextView) a.findViewById(R.id.textViewCount3)).getText().toString());
        assertEquals("订单" + counts[3], ((TextView) a.findViewById(R.id.textViewCount4)).getText().toString());
        // The first two counts differ, so swapped labels for customers and leads would fail.
        assertNotEquals(counts[0], counts[1]);

        ListView list = (ListView) a.findViewById(R.id.listViewBus);
        ImageView icon = (ImageView) list.getAdapter().getView(5, null, list).findViewById(R.id.imageView1);
        // The adapter's row 5 must show the c12_2 drawable.
        assertEquals(R.drawable.c12_2, shadowOf(icon.getDrawable()).getCreatedFromResId());
        String[][] pages = {{"报表统计", "CRM/Mobile/ChartManage.aspx"}, {"公告通知", "CRM/Mobile/NoticeManage.aspx"},
                {"市场活动", "CRM/Mobile/MarketingManage.aspx"}, {"合同", "CRM/Mobile/ContractManage.aspx"},
                {"产品", "CRM/Mobile/ProductManage.aspx"}, {"订单", "CRM/Mobile/SalesOrderManage.aspx"},
                {"服务跟踪", "CRM/Mobile/CaseManage.aspx"}, {"解决方案", "CRM/Mobile/SolutionManage.aspx"}};
        // The list has exactly these eight rows, no more.
        assertEquals(pages.length, list.getAdapter().getCount());
        for (String[] p : pages) {
            clickRow(a, R.id.listViewBus, p[0]);
            assertEquals(Global.webAddr + p[1] + "?uk=" + Global.sessionId, pageOf(a));
        }
    }

    @Test
    public void businessTabShowsCountError() {
        IndexActivity a = start();
        // A session id the server does not know makes the count request fail.
        Global.sessionId = "999";
        tab(a, R.id.nav_radio3);
        // ProgressDialog is an AlertDialog too, so the loading dialog is skipped and the wait ends
        // on the error dialog.
        waitFor("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("会话已失效", message());
    }

    @Test
    public void meTabRowsOpenTheirPages() {
        IndexActivity a = start();
        tab(a, R.id.nav_radio4);
        String[][] pages = {{"个人信息", "CRM/Mobile/UserInfo.aspx"}, {"日程", "CRM/Mobile/UserSchedule.aspx"},
                {"邮件", "OA/Mobile/MailManage.aspx"}, {"修改密码", "CRM/Mobile/UserPassword.aspx"},
                {"找回密码", "CRM/Mobile/ForgetPasswordManage.aspx"}, {"邀请用户", "CRM/Mobile/UserApplyManag.aspx"},
                {"切换组织", "CRM/Mobile/UserOrgManage.aspx"}};
        // Seven page rows plus the "更多" row.
        assertEquals(pages.length + 1, ((ListView) a.findViewById(R.id.listViewUser)).getAdapter().getCount());
        for (String[] p : pages) {
            clickRow(a, R.id.listViewUser, p[0]);
            assertEquals(Global.webAddr + p[1] + "?uk=" + Global.sessionId, pageOf(a));
        }
        clickRow(a, R.id.listViewUser, "更多");
        IntentForResult more = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MoreActivity.class.getName(), more.intent.getComponent().getClassName());
        // The more menu is started with request code 3001, the code the main screen's
        // onActivityResult handles for its answers.
        assertEquals(3001, more.requestCode);
    }
}
