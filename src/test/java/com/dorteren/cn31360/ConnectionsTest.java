/*
 * Drives the connections tab of IndexActivity under Robolectric against the AppTestBase test
 * server and checks each of its four lists: page-1 loading, paging, the four-way filter, keyword
 * search, screens started for a result, the contacts call and SMS dialog, empty-list prompts and
 * error messages. Scenarios go through open, which signs in and opens the tab, then show, which
 * clicks the button in TABS and returns the list in LISTS at the same index. The helpers share the
 * index field, so it must be built before show, search, filter or started run.
 */
package com.dorteren.cn31360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: the connections tab's customers, leads, contacts and colleagues lists. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest extends AppTestBase {

    /**
     * TABS[i] and LISTS[i] pair up: index 0 is customers, 1 leads, 2 contacts and 3 colleagues, as
     * the tests that open each one use them.
     */
    private static final int[] TABS = {R.id.radioCon0, R.id.radioCon1, R.id.radioCon2, R.id.radioCon3};
    private static final int[] LISTS = {R.id.ptr_customer, R.id.ptr_pot, R.id.ptr_contacts, R.id.ptrList};

    private IndexActivity index;

    /** Signs in, opens the connections tab (customers load at once) and returns the list of tab i. */
    private PullToRefreshListView open(int i) {
        index = Robolectric.buildActivity(IndexActivity.class, signIn()).setup().get();
        index.findViewById(R.id.nav_radio1).performClick();
        // The customer list view may not exist right after the click, so the test polls for it
        // before settle lets the first load finish.
        waitFor("the connections tab", () -> index.findViewById(R.id.ptr_customer) != null);
        settle();
        return show(i);
    }

    private PullToRefreshListView show(int i) {
        index.findViewById(TABS[i]).performClick();
        settle();
        return index.findViewById(LISTS[i]);
    }

    /**
     * The tests pass an empty keyword to clear the search and get the unfiltered 20-row page back.
     */
    private void search(int edit, int button, String keyword) {
        ((EditText) index.findViewById(edit)).setText(keyword);
        index.findViewById(button).performClick();
        settle();
    }

    private void filter(int text, int item) {
        index.findViewById(text).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must list exactly these four options in this order, because the item argument
        // is a position in it.
        assertArrayEquals(new CharSequence[]{"全部", "我的", "共享", "最新"}, shadowOf(dlg).getItems());
        shadowOf(dlg).clickOnItem(item);
        settle();
        // After the pick the dialog is closed and the text view shows the chosen label; for
        // example, item 2 leaves 共享 on it.
        assertFalse(dlg.isShowing());
        assertEquals(new String[]{"全部", "我的", "共享", "最新"}[item], ((TextView) index.findViewById(text)).getText().toString());
    }

    /** Chooses "我的", "共享", "最新" and "全部" in turn; counts[i] is the page-1 size for item i. */
    private void filters(int text, PullToRefreshListView ptr, int... counts) {
        // Item 0 (全部) runs last so each run leaves the list unfiltered for the steps that follow;
        // for customers, counts 20, 10, 3, 5 expect 10 rows for 我的, 3 for 共享, 5 for 最新 and finally
        // 20 for 全部.
        for (int i : new int[]{1, 2, 3, 0}) {
            filter(text, i);
            assertEquals(counts[i], rowCount(ptr));
        }
    }

    private Intent started() {
        return shadowOf(index).getNextStartedActivity();
    }

    /** After a pull-up, opener starts a form or page for a result; returning RESULT_OK reloads page 1. */
    private Intent returnsAndReloads(Class<?> screen, int code, PullToRefreshListView ptr, Runnable opener) throws Exception {
        // Pulling up first grows the list past one page, so the final count of 20 shows that the
        // RESULT_OK reload reset to page 1 rather than keeping the extra rows.
        pull(ptr, false);
        assertTrue(rowCount(ptr) > 20);
        opener.run();
        IntentForResult r = shadowOf(index).getNextStartedActivityForResult();
        assertEquals(screen.getName(), r.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, because a request started from a support-library
        // fragment carries extra bits above them; 2002 passes the mask unchanged.
        assertEquals(code, r.requestCode & 0xffff);
        // Delivers RESULT_OK with no data for the captured intent; settle then lets the reload
        // finish.
        shadowOf(index).receiveResult(r.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(20, rowCount(ptr));
        return r.intent;
    }

    @Test
    public void customersLoadFilterSearchPageAddAndOpen() throws Exception {
        PullToRefreshListView ptr = open(0);
        assertEquals(20, rowCount(ptr));
        assertTrue(row(ptr, 0).contains("鑫源化工有限公司") && row(ptr, 0).contains("王五负责"));
        // Page 1 holds 20 rows; pull(ptr, false) is the pull-up that appends page 2, here 5 rows
        // for 25 in all, and pull(ptr, true) is the pull-down that refreshes back to page 1.
        pull(ptr, false);
        assertEquals(25, rowCount(ptr));
        assertTrue(row(ptr, 24).contains("远望电子科技有限公司"));
        pull(ptr, true);
        assertEquals(20, rowCount(ptr));

        filters(R.id.textViewCus, ptr, 20, 10, 3, 5);
        search(R.id.editTextCus, R.id.buttonCusSea, "sunrise");
        assertEquals(1, rowCount(ptr));
        assertTrue(row(ptr, 0).contains("Sunrise Foods Ltd"));
        search(R.id.editTextCus, R.id.buttonCusSea, "");
        assertEquals(20, rowCount(ptr));

        Intent add = returnsAndReloads(AddActivity.class, 2002, ptr, () -> index.findViewById(R.id.buttonCusAdd).performClick());
        assertEquals(Global.webAddr + "CRM/Mobile/AppCustomerAdd.aspx?app=1&uk=" + Global.sessionId, add.getStringExtra("webUrl"));
        // Position 25 opens the row checked above at index 24, so list-view positions run one
        // ahead of row indexes; returnsAndReloads pulls up first so that row exists.
        Intent page = returnsAndReloads(CusDynamicActivity.class, 2002, ptr,
                () -> ptr.getRefreshableView().performItemClick(null, 25, 0));
        assertEquals(1, page.getIntExtra("id", 0));
        assertEquals("远望电子科技有限公司", page.getStringExtra("name"));
        // The photo extra is a full address under Global.mediaAddr, and isOwner travels as the
        // string "1" rather than an int.
        assertEquals(Global.mediaAddr + "Upload/seed/72/logo1.png", page.getStringExtra("photo"));
        assertEquals("cus", page.getStringExtra("type"));
        assertEquals("010-60000001", page.getStringExtra("tel"));
        assertEquals("1", page.getStringExtra("isOwner"));
    }

    @Test
    public void leadsLoadFilterSearchPageAddAndOpen() throws Exception {
        PullToRefreshListView ptr = open(1);
        assertEquals(20, rowCount(ptr));
        assertTrue(row(ptr, 0).contains("韩总的线索"));
        filters(R.id.textViewPot, ptr, 20, 8, 2, 3);
        search(R.id.editTextPot, R.id.buttonPotSea, "tom");
        assertEquals(1, rowCount(ptr));
        assertTrue(row(ptr, 0).contains("Tom Lee的线索"));
        search(R.id.editTextPot, R.id.buttonPotSea, "");

        Intent add = returnsAndReloads(AddActivity.class, 2003, ptr, () -> index.findViewById(R.id.buttonPotAdd).performClick());
        assertEquals(Global.webAddr + "CRM/Mobile/AppPotentialCustomerAdd.aspx?app=1&uk=" + Global.sessionId, add.getStringExtra("webUrl"));
        // With the same offset, position 22 is row index 21 of the two-page list; that lead is
        // record 101, and its intent level travels as text.
        Intent page = returnsAndReloads(PotDynActivity.class, 2003, ptr,
                () -> ptr.getRefreshableView().performItemClick(null, 22, 0));
        assertEquals(101, page.getIntExtra("id", 0));
        assertEquals("王先生的线索", page.getStringExtra("name"));
        assertEquals("13700000101", page.getStringExtra("tel"));
        assertEquals("低", page.getStringExtra("intent"));
        assertEquals("pot", page.getStringExtra("type"));
        assertEquals("1", page.getStringExtra("isOwner"));
    }

    @Test
    public void contactsLoadFilterSearchPageAddAndCallOrText() throws Exception {
        PullToRefreshListView ptr = open(2);
        assertEquals(20, rowCount(ptr));
        assertTrue(row(ptr, 0).contains("宋佳"));
        filters(R.id.textViewCon, ptr, 20, 12, 2, 3);
        search(R.id.editTextCon, R.id.buttonConSea, "jack");
        assertEquals(1, rowCount(ptr));
        assertTrue(row(ptr, 0).contains("Jack Smith"));
        search(R.id.editTextCon, R.id.buttonConSea, "");
        Intent add = returnsAndReloads(AddActivity.class, 2001, ptr, () -> index.findViewById(R.id.buttonConAdd).performClick());
        assertEquals(Global.webAddr + "CRM/Mobile/AppContactAdd.aspx?app=1&uk=" + Global.sessionId, add.getStringExtra("webUrl"));

        // Position 2 is a contact with a number. Tapping it shows a dialog instead of starting an
        // activity, and the test keeps that dialog instance for the later taps.
        ptr.getRefreshableView().performItemClick(null, 2, 0);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        assertEquals("Emma Davis", ((TextView) dlg.findViewById(R.id.textViewPName)).getText().toString());
        assertEquals("13500000023", ((TextView) dlg.findViewById(R.id.textViewPNo)).getText().toString());
        dlg.findViewById(R.id.btnPhone).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13500000023", call.getDataString());
        assertFalse(dlg.isShowing());
        // Dismissing after a call also clears the number field of the reused dialog.
        assertEquals("", ((TextView) dlg.findViewById(R.id.textViewPNo)).getText().toString());
        ptr.getRefreshableView().performItemClick(null, 2, 0);
        dlg.findViewById(R.id.btnSMS).performClick();
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13500000023", sms.getDataString());
        assertFalse(dlg.isShowing());

        // Drains every queued started activity so the assertNull checks below see only what the
        // no-number taps start.
        while (started() != null) {
            continue;
        }
        // Position 1 is a contact without a number: both buttons must show the empty-number toast,
        // keep the dialog open and start nothing.
        ptr.getRefreshableView().performItemClick(null, 1, 0);
        for (int button : new int[]{R.id.btnPhone, R.id.btnSMS}) {
            // Reset before each button so the toast checked is the one this click raised.
            ShadowToast.reset();
            dlg.findViewById(button).performClick();
            assertEquals("电话号码不能为空", ShadowToast.getTextOfLatestToast());
            assertTrue(dlg.isShowing());
            assertNull(started());
        }
    }

    @Test
    public void colleaguesPageByNameAndOpenChat() throws Exception {
        PullToRefreshListView ptr = open(3);
        assertEquals(20, rowCount(ptr));
        assertTrue(row(ptr, 0).contains("Alice Brown"));
        // Colleague rows open ChatActivity with request code 310; position 1 is the first row,
        // Alice Brown, whose user id travels as the string "20" and whose url extra is empty.
        Intent chat = returnsAndReloads(ChatActivity.class, 310, ptr, () -> ptr.getRefreshableView().performItemClick(null, 1, 0));
        assertEquals("20", chat.getStringExtra("id"));
        assertEquals("Alice Brown", chat.getStringExtra("name"));
        assertEquals("", chat.getStringExtra("url"));
    }

    @Test
    public void emptyListsShowTheirTextAndOfferImportOnce() throws Exception {
        // Moves every customer, lead and contact row to org 9 in the stub server's tables so none
        // of them reach the signed-in user's lists.
        for (String table : new String[]{"customers", "leads", "contacts"}) {
            for (JsonObject o : server.rows(table)) {
                o.addProperty("_org", 9);
            }
        }
        // Clears the org list of every user except user 1, which leaves the colleagues list with
        // no one to show.
        for (JsonObject u : server.rows("users")) {
            if (u.get("iUserID").getAsInt() != 1) {
                u.add("orgs", new JsonArray());
            }
        }
        String[] empty = {"目前没有客户", "目前没有潜在客户", "目前没有联系人", "目前没有同事好友"};
        String[] kind = {"客户", "潜在客户", "联系人"};
        for (int i = 0; i < 4; i++) {
            // Only the first pass signs in; later passes switch tabs on the same activity.
            PullToRefreshListView ptr = i == 0 ? open(0) : show(i);
            assertEquals(0, rowCount(ptr));
            assertTrue(texts(index.findViewById(R.id.bPager)).contains(empty[i]));
            // The colleagues tab shows its empty text but makes no import offer, so its pass ends
            // here.
            if (i == 3) {
                break;
            }
            AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("目前没有" + kind[i] + "记录，是否从手机通信录导入数据？", message());
            // Accepting opens MobContactsActivity with OperType "1" and a page name built from the
            // same kind word as the prompt.
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            Intent mob = started();
            assertEquals(MobContactsActivity.class.getName(), mob.getComponent().getClassName());
            assertEquals("添加" + kind[i], mob.getStringExtra("pageName"));
            assertEquals("1", mob.getStringExtra("OperType"));
            // A second empty load must not ask again: the latest dialog is now the load's
            // ProgressDialog, not a new prompt.
            pull(ptr, true);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        }
    }

    /** Also: a failed request or a reply that isn't JSON shows its message and keeps no refresh
     *  running, and a pull-up after a failed first load shows page 1. */
    @Test
    public void listErrorsShowTheirMessageAndExpiredSessionSignsInAgain() throws Exception {
        // Built here rather than through open, so the server address can be swapped before the
        // tab's first load.
        index = Robolectric.buildActivity(IndexActivity.class, signIn()).setup().get();
        String addr = Global.serverAddr;
        // While the address is closed, each tab's first load fails with the network message. The
        // real address is restored for one pull-up, which then shows page 1 with 20 rows, and
        // closed again before the next tab.
        Global.serverAddr = closedAddr();
        index.findViewById(R.id.nav_radio1).performClick();
        waitFor("the connections tab", () -> index.findViewById(R.id.ptr_customer) != null);
        for (int i = 0; i < 4; i++) {
            PullToRefreshListView ptr = show(i);
            assertEquals("网络通讯失败!", message());
            Global.serverAddr = addr;
            pull(ptr, false);
            assertEquals(20, rowCount(ptr));
            Global.serverAddr = closedAddr();
        }
        Global.serverAddr = addr;
        for (int i = 0; i < 4; i++) {
            PullToRefreshListView ptr = show(i);
            // A session id of "1" with userLogin 0 makes the next request meet an expired session.
            // The app shows 会话已失效 and signs in again, setting userLogin back to 1, after which a
            // pull-down loads page 1.
            Global.sessionId = "1";
            Global.userLogin = 0;
            pull(ptr, true);
            assertEquals("会话已失效", message());
            waitFor("signing in again", () -> Global.userLogin == 1);
            pull(ptr, true);
            assertEquals(20, rowCount(ptr));

            Global.serverAddr = closedAddr();
            // Refreshing is cleared before each failing pull so the isRefreshing check afterwards
            // reflects only the failed request.
            ptr.setRefreshing(false);
            pull(ptr, true);
            assertEquals("网络通讯失败!", message());
            assertFalse(ptr.isRefreshing());
            // An address whose reply is not JSON gives the decode-failure message instead of the
            // network one.
            Global.serverAddr = unreadableAddr();
            ptr.setRefreshing(false);
            pull(ptr, false);
            Global.serverAddr = addr;
            assertEquals("数据解码失败!", message());
            assertFalse(ptr.isRefreshing());
        }
    }
}
