package com.dorteren.cn31360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorteren.cn31360.sql.MySqliteHelper;
import com.dorteren.cn31360.util.Bimp;
import com.dorteren.commpv1.DcnParams.DcnGlobalVar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.google.gson.JsonObject;

import crmstub.CrmServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the CRM stand-in with fresh seed data for each test (one port for the whole run, since
 *  ComUtil reads serverAddr once) and resets the app's static state, as a fresh start of the app would. */
public abstract class AppTestBase {

    private static int port;
    protected CrmServer server;

    @Before
    public void startStandIn() throws Exception {
        server = CrmServer.start("stubs/server/seed.json", port);
        port = server.port();
        String base = "http://127.0.0.1:" + port + "/";
        Global.serverAddr = base + "api?";
        Global.serverAddrdf = base + "api?";
        Global.webAddr = base;
        Global.mediaAddr = base;
        Global.bcrAddr = base + "BCRService/BCR_VCF2?";
        Global.sessionId = "";
        Global.timeDiff = 0;
        Global.userLogin = 0;
        Global.isSysLogin = false;
        Global.status = Global.ClientStatus.csOffline;
        Global.userLoginInfo = new Global.UserLoginInfo();
        Global.iUserID = 0;
        Global.iOrgID = 0;
        Global.companyList = null;
        Global.myDBHelper = null;
        Global.pushChannelId = "";
        Global.pushUserId = "";
        Global.msgPushDataList = null;
        Global.taskPushDataList = null;
        Global.invitationPushDataList = null;
        Bimp.drr.clear();
        Bimp.act_bool = true;
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Runs the main looper and lets background requests finish until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs in through LoginActivity, as the sign-in screen does, and returns the started IndexActivity intent. */
    protected Intent signIn(String login, String password) {
        Global.myDBHelper = new MySqliteHelper(RuntimeEnvironment.getApplication(), "crm.db", null, 1);
        DcnGlobalVar.setAndroidId(Global.getAndroid_Id(RuntimeEnvironment.getApplication()));
        DcnGlobalVar.setAppId(Global.appId);
        DcnGlobalVar.setKey(Global.key);
        LoginActivity login1 = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login1.findViewById(R.id.editTextUserId)).setText(login);
        ((TextView) login1.findViewById(R.id.editTextPassword)).setText(password);
        login1.findViewById(R.id.buttonInfo).performClick();
        Intent[] next = new Intent[1];
        waitFor("sign-in", () -> (next[0] = shadowOf(login1).getNextStartedActivity()) != null);
        return next[0];
    }

    protected Intent signIn() {
        return signIn("zhangsan", "123456");
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until the activity starts another one and returns that intent. */
    protected static Intent awaitStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits until the latest wait dialog (a list request in flight) is gone. */
    protected static void settle() {
        waitFor("the request", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog && d.isShowing());
        });
    }

    /** Pulls the list down (reload) or up (next page), as the user's gesture would, and waits for the answer. */
    @SuppressWarnings("unchecked")
    protected static void pull(PullToRefreshListView ptr, boolean down) throws Exception {
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(ptr);
        if (down) {
            l.onPullDownToRefresh(ptr);
        } else {
            l.onPullUpToRefresh(ptr);
        }
        settle();
    }

    /** The data rows the list shows (the pull-to-refresh header row not counted). */
    protected static int rowCount(PullToRefreshListView ptr) {
        ListView lv = ptr.getRefreshableView();
        return lv.getAdapter() == null ? 0 : lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** The texts of data row i. */
    protected static String row(PullToRefreshListView ptr, int i) {
        ListView lv = ptr.getRefreshableView();
        return texts(lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv));
    }

    /** A server address on this machine where nothing listens. */
    protected static String closedAddr() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/api?";
        }
    }

    /** A server address whose answer is not a reply the app can read (a seeded image). */
    protected static String unreadableAddr() {
        return Global.mediaAddr + "Upload/seed/p1.png?";
    }

    /** The message of the latest alert dialog. */
    protected static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** A reload the network fails, and one whose answer can't be read, each end the refresh; the last says so. */
    protected static void failedReloadsEndRefresh(PullToRefreshListView ptr) throws Exception {
        for (String addr : new String[] { closedAddr(), unreadableAddr() }) {
            Global.serverAddr = addr;
            ptr.setRefreshing(false);
            pull(ptr, true);
            waitFor("the failed reload", () -> !ptr.isRefreshing());
        }
        assertEquals("数据解码失败!", message());
    }

    /** The server's answer to a session it refuses. */
    protected static final String REFUSED = "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n{\"result\":-107,\"msg\":\"会话已失效\",\"rows\":[]}";

    /** A server on this machine answering every request with these bytes, then closing the connection. */
    protected static ServerSocket answering(String response) throws IOException {
        ServerSocket fake = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = fake.accept()) {
                    s.getInputStream().read(new byte[8192]);
                    s.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return fake;
    }

    protected static String addr(ServerSocket fake) {
        return "http://127.0.0.1:" + fake.getLocalPort() + "/";
    }

    /** Signs in and opens a record page (OppDynActivity, CusDynamicActivity, PotDynActivity) once its timeline is in. */
    protected <T extends Activity> T openPage(Class<T> type, Intent extras) {
        signIn();
        T page = Robolectric.buildActivity(type, extras).setup().get();
        settle();
        return page;
    }

    /** Opportunity id's page, with the extras an OppListActivity row puts. */
    protected OppDynActivity openOpp(int id, String isOwner) {
        return openPage(OppDynActivity.class, new Intent().putExtra("id", id).putExtra("name", "商机" + id)
                .putExtra("owner", "张三").putExtra("isOwner", isOwner).putExtra("stage", "需求确认")
                .putExtra("cusName", "远望电子科技有限公司").putExtra("state", "跟踪").putExtra("prob", "10"));
    }

    /** A push as the push service delivers it to the app. */
    protected static void push(int type, int user, String cMsg) {
        JsonObject push = new JsonObject();
        push.addProperty("iType", type);
        push.addProperty("iUserID", user);
        push.addProperty("cMsg", cMsg);
        Intent intent = new Intent("com.baidu.android.pushservice.action.MESSAGE");
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.putExtra("message_string", push.toString());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of a view tree, joined by newlines. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
