/*
 * Checks the four list screens opened from a customer page against the stub server: opportunities,
 * tasks, market activities and contacts. The screen field holds the activity the latest open call
 * built, so returns and openLastRow act on whichever screen was opened last. loadsPagesAndAdds
 * runs the shared back, paging and add-form checks for customer 1 and returns the list for
 * type-specific checks of rows and row clicks. errorsAndEmptyViews walks every screen through an
 * empty customer, an expired session and broken server addresses.
 */
package com.dorteren.cn31360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: a customer's opportunities, tasks, market activities and contacts. */
@RunWith(RobolectricTestRunner.class)
public class RelatedListsTest extends AppTestBase {

    /**
     * Replaced on each open call; returns and openLastRow always act on the latest screen.
     */
    private Activity screen;

    /** Opens the list screen for a customer (signing in first) and waits for its first page. */
    private PullToRefreshListView open(Class<? extends Activity> type, int list, int customer) {
        // Signs in only while not signed in, so repeated opens within one test reuse the session.
        if (Global.userLogin != 1) {
            signIn();
        }
        screen = Robolectric.buildActivity(type, new Intent().putExtra("id", customer)).setup().get();
        // Settling before returning means the first page has loaded when callers count rows.
        settle();
        return screen.findViewById(list);
    }

    private void returns(Intent request, int resultCode) {
        // Delivers the result as if the started form had returned, then settles so any reload it
        // triggers has finished.
        shadowOf(screen).receiveResult(request, resultCode, null);
        settle();
    }

    /** Customer 1's 21 records: page 1, pull up and down; add opens the form (2001), whose RESULT_OK
     *  or 1002 reloads page 1 and any other result doesn't; the back button and key finish with 1002. */
    private PullToRefreshListView loadsPagesAndAdds(Class<? extends Activity> type, int list, String first, String addUrl)
            throws Exception {
        // The back button and the back key each finish the screen with 1002, so each check needs a
        // freshly opened screen.
        open(type, list, 1);
        screen.findViewById(R.id.buttonBack).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(1002, shadowOf(screen).getResultCode());
        open(type, list, 1);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.isFinishing());
        assertEquals(1002, shadowOf(screen).getResultCode());

        PullToRefreshListView ptr = open(type, list, 1);
        assertEquals(20, rowCount(ptr));
        assertTrue(row(ptr, 0), row(ptr, 0).contains(first));
        ListView lv = ptr.getRefreshableView();
        // Scrolled to row 15 before the pull-up to check the appended page does not move the view.
        lv.setSelection(15);
        waitFor("the list scrolled", () -> lv.getFirstVisiblePosition() == 15);
        pull(ptr, false);
        assertEquals(21, rowCount(ptr));
        assertEquals("the pull-up keeps the place", 15, lv.getFirstVisiblePosition());
        pull(ptr, true);
        assertEquals(20, rowCount(ptr));

        // Loading page 2 first makes a reload visible as a drop from 21 rows to 20.
        pull(ptr, false);
        screen.findViewById(R.id.buttonAdd).performClick();
        IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AddActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(2001, add.requestCode);
        assertEquals(Global.webAddr + addUrl.replace("{uk}", Global.sessionId), add.intent.getStringExtra("webUrl"));
        // A cancelled form keeps 21 rows; RESULT_OK reloads page 1, and after another pull-up so
        // does 1002.
        returns(add.intent, Activity.RESULT_CANCELED);
        assertEquals(21, rowCount(ptr));
        returns(add.intent, Activity.RESULT_OK);
        assertEquals(20, rowCount(ptr));
        pull(ptr, false);
        returns(add.intent, 1002);
        assertEquals(20, rowCount(ptr));
        return ptr;
    }

    /** Clicks the last row of the two pages (customer 1's first record) and returns the started screen's intent. */
    private Intent openLastRow(PullToRefreshListView ptr, Class<?> page) throws Exception {
        pull(ptr, false);
        // Position 21 rather than 20 because position 0 of the list holds no record.
        ptr.getRefreshableView().performItemClick(null, 21, 0);
        IntentForResult r = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(page.getName(), r.intent.getComponent().getClassName());
        assertEquals(2001, r.requestCode);
        return r.intent;
    }

    @Test
    public void opportunities() throws Exception {
        PullToRefreshListView ptr = loadsPagesAndAdds(OppListActivity.class, R.id.ptr_opp, "商机21",
                "CRM/Mobile/AppOpportunityAdd.aspx?uk={uk}&pCustomerID=1");
        Intent page = openLastRow(ptr, OppDynActivity.class);
        assertEquals(1, page.getIntExtra("id", 0));
        assertEquals("商机01", page.getStringExtra("name"));
        assertEquals("张三", page.getStringExtra("owner"));
        assertEquals("1", page.getStringExtra("isOwner"));
        assertEquals("需求确认", page.getStringExtra("stage"));
        assertEquals("远望电子科技有限公司", page.getStringExtra("cusName"));
        assertEquals("跟踪", page.getStringExtra("state"));
        assertEquals("10", page.getStringExtra("prob"));
        // A 1002 result from the opened page reloads page 1, dropping the 21 rows to 20.
        returns(page, 1002);
        assertEquals(20, rowCount(ptr));
    }

    @Test
    public void tasks() throws Exception {
        PullToRefreshListView ptr = loadsPagesAndAdds(TaskListActivity.class, R.id.ptr_task, "回访任务21",
                "CRM/Mobile/AppTaskAdd.aspx?uk={uk}&pType=101&pRefID=1");
        // A task row shows its type, state, executor and time span.
        for (String field : new String[]{"电话", "进行中", "王五执行", "开始于:2024-05-22 09:00:00至2024-06-22 18:00:00"}) {
            assertTrue(row(ptr, 0).contains(field));
        }
        Intent page = openLastRow(ptr, DetailActivity.class);
        assertEquals(Global.webAddr + "CRM/Mobile/AppTaskDetail.aspx?id=1&uk=" + Global.sessionId, page.getStringExtra("webUrl"));
    }

    @Test
    public void marketActivities() throws Exception {
        PullToRefreshListView ptr = loadsPagesAndAdds(MarketListActivity.class, R.id.ptr_inv, "产品推介会21",
                "CRM/Mobile/AppInvitationAdd.aspx?id=54&uk={uk}&pType=101&pRefID=1");
        Intent page = openLastRow(ptr, DetailActivity.class);
        assertEquals(Global.webAddr + "CRM/Mobile/AppInvitationDetail.aspx?id=1&uk=" + Global.sessionId, page.getStringExtra("webUrl"));
    }

    @Test
    public void contactsCallOrText() throws Exception {
        PullToRefreshListView ptr = loadsPagesAndAdds(ConListActivity.class, R.id.ptr_con, "梁宇",
                "CRM/Mobile/AppContactAdd.aspx?uk={uk}&pCustomerID=1");
        // Clicking a contact opens a dialog with the contact's name and number.
        ptr.getRefreshableView().performItemClick(null, 1, 0);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("梁宇", ((TextView) dlg.findViewById(R.id.textViewPName)).getText().toString());
        assertEquals("13500000021", ((TextView) dlg.findViewById(R.id.textViewPNo)).getText().toString());
        dlg.findViewById(R.id.btnPhone).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13500000021", call.getDataString());
        // After calling, the dialog closes and its number field is cleared.
        assertFalse(dlg.isShowing());
        assertEquals("", ((TextView) dlg.findViewById(R.id.textViewPNo)).getText().toString());
        ptr.getRefreshableView().performItemClick(null, 1, 0);
        // The earlier dialog reference is clicked again after the second row click, so the screen
        // reuses one dialog.
        dlg.findViewById(R.id.btnSMS).performClick();
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13500000021", sms.getDataString());
        assertFalse(dlg.isShowing());

        // Customer 3 has a single contact with no phone number.
        ptr = open(ConListActivity.class, R.id.ptr_con, 3);
        assertEquals(1, rowCount(ptr));
        // Drains earlier started intents so the assertNull below sees only starts from these
        // clicks.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            continue;
        }
        ptr.getRefreshableView().performItemClick(null, 1, 0);
        dlg = ShadowAlertDialog.getLatestAlertDialog();
        for (int button : new int[]{R.id.btnPhone, R.id.btnSMS}) {
            // Reset so each button's toast is checked on its own.
            ShadowToast.reset();
            dlg.findViewById(button).performClick();
            assertEquals("电话号码不能为空", ShadowToast.getTextOfLatestToast());
            assertTrue(dlg.isShowing());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    /** The list keeps no refresh running after a failed request or a reply that isn't JSON, which
     *  shows its message; a pull-up after a failed first load shows page 1. */
    @Test
    public void errorsAndEmptyViews() throws Exception {
        // Each entry gives the screen class, its list id and its empty-list text.
        Object[][] screens = {{OppListActivity.class, R.id.ptr_opp, "目前没有商机"}, {TaskListActivity.class, R.id.ptr_task, "目前没有任务"},
                {MarketListActivity.class, R.id.ptr_inv, "目前没有活动"}, {ConListActivity.class, R.id.ptr_con, "目前没有联系人"}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) s[0];
            // Customer 4 has no records, so each screen shows its empty text.
            PullToRefreshListView ptr = open(type, (Integer) s[1], 4);
            assertEquals(0, rowCount(ptr));
            assertTrue(texts(ptr).contains((String) s[2]));

            // A bogus session with the user signed out makes the pull show the session message,
            // after which the app signs in again.
            Global.sessionId = "1";
            Global.userLogin = 0;
            pull(ptr, true);
            assertEquals("会话已失效", message());
            waitFor("signing in again", () -> Global.userLogin == 1);

            String addr = Global.serverAddr;
            Global.serverAddr = closedAddr();
            // The refresh state is cleared before each failing pull so assertFalse reflects only
            // that request's outcome.
            ptr.setRefreshing(false);
            pull(ptr, true);
            assertEquals("网络通讯失败!", message());
            assertFalse(ptr.isRefreshing());
            Global.serverAddr = unreadableAddr();
            ptr.setRefreshing(false);
            pull(ptr, true);
            assertEquals("数据解码失败!", message());
            assertFalse(ptr.isRefreshing());

            Global.serverAddr = closedAddr();
            // The first load fails against the closed address; once the address is restored, a
            // pull-up shows page 1 with 20 rows.
            ptr = open(type, (Integer) s[1], 1);
            Global.serverAddr = addr;
            pull(ptr, false);
            assertEquals(20, rowCount(ptr));
        }
    }
}
