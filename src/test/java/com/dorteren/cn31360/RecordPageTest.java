/*
 * Exercises the opportunity, customer and lead record pages under Robolectric against a stub
 * server. The tests read back the server's posts, files and opportunities tables through
 * server.rows. Each test builds the page with the extras a list screen would pass, drives its
 * views, popup menu and started activities, then checks both the screen and the rows the server
 * stored. Static state is shared across screens: Bimp.drr carries chosen photo paths from page to
 * album to publish screen. Global.serverAddr and Global.status are switched mid-test so that later
 * requests fail.
 */
package com.dorteren.cn31360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorteren.cn31360.util.Bimp;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the opportunity, customer and lead pages (header, timeline, posting, menu, related lists). */
@RunWith(RobolectricTestRunner.class)
public class RecordPageTest extends AppTestBase {

    /**
     * CusDynamicActivity and PotDynActivity pages are passed here and to menu and postsOn as well,
     * so both are OppDynActivity subtypes sharing the ptr_dyn timeline.
     */
    private static PullToRefreshListView timeline(OppDynActivity page) {
        return page.findViewById(R.id.ptr_dyn);
    }

    private static String seedFile(String name) throws Exception {
        // The t + nanoTime prefix gives every seed a fresh name, so seeding photo.png twice for
        // one post yields two distinct paths, and Files.copy, which fails when the target exists,
        // never meets an earlier copy.
        File f = new File(Global.getDataPath(), "t" + System.nanoTime() + "_" + name);
        Files.copy(Paths.get("stubs/server", name), f.toPath());
        return f.getPath();
    }

    private JsonObject lastPost() {
        // Throws IndexOutOfBoundsException when the stub holds no posts, so callers only use it
        // after a post is known to exist.
        List<JsonObject> posts = server.rows("posts");
        return posts.get(posts.size() - 1);
    }

    private PopupWindow menu(OppDynActivity page) {
        page.findViewById(R.id.buttonMore).performClick();
        // The application shadow's latest popup is the one this click just opened, so callers must
        // act on the returned window before opening another.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void opportunityPageOpensFromListRow() {
        signIn();
        OppListActivity opps = Robolectric.buildActivity(OppListActivity.class,
                new Intent().putExtra("id", 1)).setup().get();
        PullToRefreshListView list = opps.findViewById(R.id.ptr_opp);
        waitFor("the opportunities", () -> rowCount(list) > 0);
        // Position 1 is the first data row and yields record 21, the newest; openLastRow's
        // position 21 for the 21st row shows position 0 holds no record.
        list.getRefreshableView().performItemClick(null, 1, 0);
        IntentForResult next = shadowOf(opps).getNextStartedActivityForResult();
        assertEquals(2001, next.requestCode);
        assertEquals(OppDynActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(21, next.intent.getIntExtra("id", 0));
        assertEquals("1", next.intent.getStringExtra("isOwner"));

        OppDynActivity page = Robolectric.buildActivity(OppDynActivity.class, next.intent).setup().get();
        String header = texts(page.findViewById(R.id.linearLayoutDyn));
        // Every header extra the list row put in must appear in the page header; k is the
        // assertion message so a failure names the missing field.
        for (String k : new String[]{"name", "owner", "stage", "cusName", "state", "prob"}) {
            assertTrue(k, header.contains(next.intent.getStringExtra(k)));
        }
        assertTrue(header.contains("商机21") && header.contains("远望电子科技有限公司"));
        // Opportunity 21 has no posts, so its timeline ends on the empty text once the load
        // returns.
        waitFor("the empty timeline", () -> texts(page.getWindow().getDecorView()).contains("目前没有动态"));
        // Tapping the header opens the record's web detail page, keyed by record id and the
        // session id as uk.
        page.findViewById(R.id.linearLayoutDyn).performClick();
        assertTrue(nextStarted(page).getStringExtra("webUrl")
                .endsWith("CRM/Mobile/AppOpportunityDetail.aspx?id=21&uk=" + Global.sessionId));
    }

    @Test
    public void timelinePagesAndOrderCount() throws Exception {
        // Opportunity 1 has 21 timeline entries, so the first page shows 20, newest first.
        OppDynActivity page = openOpp(1, "1");
        PullToRefreshListView ptr = timeline(page);
        assertEquals(20, rowCount(ptr));
        assertTrue(row(ptr, 0).contains("已发送报价单"));
        TextView orders = page.findViewById(R.id.textView7);
        // The order count arrives by its own request, so it is polled rather than read right after
        // setup.
        waitFor("the order count", () -> orders.getText().toString().equals("2"));
        // A pull-up appends the 21st, oldest entry (the creation); a pull-down reloads page 1 and
        // drops back to 20.
        pull(ptr, false);
        assertEquals(21, rowCount(ptr));
        assertTrue(row(ptr, 20).contains("创建了商机"));
        pull(ptr, true);
        assertEquals(20, rowCount(ptr));

        failedReloadsEndRefresh(ptr);
    }

    @Test
    public void postsTextButNotEmptyText() throws Exception {
        OppDynActivity page = openOpp(1, "1");
        int before = server.rows("posts").size();
        // Sending with an empty box shows a message and makes no request, checked by the unchanged
        // post count.
        page.findViewById(R.id.btn_send).performClick();
        assertEquals("留言内容不能为空", message());
        assertEquals(before, server.rows("posts").size());

        ((EditText) page.findViewById(R.id.et_sendmessage)).setText("明天回访");
        page.findViewById(R.id.btn_send).performClick();
        waitFor("the new post", () -> row(timeline(page), 0).contains("明天回访"));
        JsonObject p = lastPost();
        // A text post is stored under the record's object code and id with iType 1.
        assertEquals("Opportunity", p.get("cObjectCode").getAsString());
        assertEquals(1, p.get("iRefRecordID").getAsInt());
        assertEquals(1, p.get("iType").getAsInt());

        // a post the network loses says so
        Global.serverAddr = closedAddr();
        ((EditText) page.findViewById(R.id.et_sendmessage)).setText("后天再访");
        page.findViewById(R.id.btn_send).performClick();
        // The failure comes back asynchronously, so the latest alert's message is polled until it
        // shows.
        waitFor("the lost post", () -> "网络通讯失败!".equals(alert()));
    }

    private static String alert() {
        // Returns null when no alert has been shown yet, so callers polling it simply keep
        // waiting.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Sends the chosen photos through PublishedActivity, as the page's photo picker would. */
    private void publish(OppDynActivity page, String text, String... paths) {
        // Paths go into the shared Bimp.drr before the picture button is pressed, standing in for
        // the album's choice.
        for (String p : paths) {
            Bimp.drr.add(p);
        }
        page.findViewById(R.id.btnPic).performClick();
        // Only the extras of the intent the button started are copied into a fresh
        // PublishedActivity, whatever screen that intent named.
        PublishedActivity pub = Robolectric.buildActivity(PublishedActivity.class, new Intent().putExtras(nextStarted(page))).setup().get();
        ((EditText) pub.findViewById(R.id.editText1)).setText(text);
        pub.findViewById(R.id.activity_selectimg_send).performClick();
        // Sending finishes the publish screen and empties Bimp.drr, so each publish call starts
        // from no chosen photos.
        assertTrue(pub.isFinishing());
        assertTrue(Bimp.drr.isEmpty());
    }

    @Test
    public void postsPhotosAfterUploadingEach() throws Exception {
        OppDynActivity page = openOpp(1, "1");
        // the customer's page, still open beneath, takes no part in the opportunity's post
        ActivityController<CusDynamicActivity> beneath = Robolectric.buildActivity(CusDynamicActivity.class, new Intent().putExtra("id", 1)).setup();
        settle();
        // Baselines, so the checks below count only what this test adds.
        int posts = server.rows("posts").size(), files = server.rows("files").size();
        publish(page, "样品照片", seedFile("photo.png"), seedFile("photo.png"));
        waitFor("the photo post", () -> row(timeline(page), 0).contains("样品照片"));
        // Upload progress dialogs close as each upload ends, so no showing dialog means all
        // uploads are done.
        waitFor("every upload", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(posts + 1, server.rows("posts").size());
        JsonObject p = lastPost();
        // A photo post is stored with iType 5.
        assertEquals(5, p.get("iType").getAsInt());
        assertEquals(files + 2, server.rows("files").size());
        // The post lists its file ids in upload order, the two new rows; with 3 files before,
        // _files is [4,5].
        assertEquals("[" + (files + 1) + "," + (files + 2) + "]", p.get("_files").toString());
        beneath.destroy();
        // After the customer page beneath is destroyed, exactly one receiver for this action must
        // remain registered.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("android.intent.action.UP_RECEIVER")).size());

        // one photo that can't be read: the others may go up, but nothing is posted
        publish(page, "缺一张", seedFile("photo.png"), Global.getDataPath() + "missing.png");
        waitFor("the failure", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(posts + 1, server.rows("posts").size());

        // no photo chosen: nothing is posted and the wait ends
        publish(page, "无图");
        waitFor("the empty batch", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(posts + 1, server.rows("posts").size());

        // With the client marked offline the publish is refused by toast, and no progress dialog
        // is left showing.
        Global.status = Global.ClientStatus.csOffline;
        publish(page, "离线", seedFile("photo.png"));
        waitFor("the refusal", () -> "网络已断开连接".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void albumPicksAtMostNinePhotos() throws Exception {
        // Ten distinct seeded files, one more than the album allows.
        String[] paths = new String[10];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = seedFile("photo.png");
        }
        // the device's media store: ten photos in one album
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            // Every query returns the same ten rows whatever the uri or selection; addRow needs as
            // many values as requested columns, so this stub only fits a three-column projection
            // of id, path and album name.
            public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
                MatrixCursor c = new MatrixCursor(cols);
                for (int i = 0; i < paths.length; i++) {
                    c.addRow(new Object[]{i, paths[i], "Camera"});
                }
                return c;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String sel, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String sel, String[] args) {
                return 0;
            }
        });
        OppDynActivity page = openOpp(1, "1");
        page.findViewById(R.id.btnPic).performClick();
        MultiUploadActivity album = Robolectric.buildActivity(MultiUploadActivity.class, nextStarted(page)).setup().get();
        GridView grid = album.findViewById(R.id.gridview);
        // All ten rows share one album name, so the grid first shows a single album.
        assertEquals(1, grid.getAdapter().getCount());
        // Opening the album, then clicking positions 0 to 9 tries to select all ten photos; the
        // tenth is refused with a toast and the button count stays at 9.
        grid.performItemClick(null, 0, 0);
        for (int i = 0; i < paths.length; i++) {
            grid.performItemClick(null, i, i);
        }
        assertEquals("最多选择9张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(9)", ((TextView) album.findViewById(R.id.btnOK)).getText().toString());
        album.findViewById(R.id.btnOK).performClick();
        // Bimp.drr holds the first nine paths in click order.
        assertEquals(Arrays.asList(paths).subList(0, 9), Bimp.drr);
        Intent pub = nextStarted(album);
        // The publish intent names the record as object code plus id, here Opportunity and 1.
        assertEquals(PublishedActivity.class.getName() + " Opportunity1", pub.getComponent().getClassName() + " " + pub.getStringExtra("record"));
        assertTrue(album.isFinishing());
    }

    @Test
    public void cameraShotJoinsChosenPhotos() throws Exception {
        OppDynActivity page = openOpp(1, "1");
        // Clears earlier starts so the next started activity is the camera capture.
        shadowOf(page).clearNextStartedActivities();
        for (int shots = 1; shots <= 2; shots++) {
            page.findViewById(R.id.btnPho).performClick();
            IntentForResult shot = shadowOf(page).getNextStartedActivityForResult();
            // Each shot starts an image capture with request code 211.
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " 211", shot.intent.getAction() + " " + shot.requestCode);
            String path = ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
            // The result carries no data, so the page must use the output path it chose itself.
            shadowOf(page).receiveResult(shot.intent, Activity.RESULT_OK, null);
            // Bimp.drr is not cleared between shots, so shot n lands at index n - 1.
            assertEquals(path, Bimp.drr.get(shots - 1));
            // the publish page opens once; a second shot only joins the chosen photos
            IntentForResult next = shadowOf(page).getNextStartedActivityForResult();
            assertEquals(shots == 1 ? PublishedActivity.class.getName() : null, next == null ? null : next.intent.getComponent().getClassName());
        }
    }

    @Test
    public void postsRecordedVoice() throws Exception {
        OppDynActivity page = openOpp(1, "1");
        int posts = server.rows("posts").size();
        // Counts Timer- threads before recording, to wait later for the clip's delay timer to end.
        long timers = timers();
        page.onCompleteRecordVoice(seedFile("voice.spx"), 2000);
        waitFor("the voice post", () -> server.rows("posts").size() == posts + 1);
        JsonObject p = lastPost();
        // A voice post is stored with iType 6 and one file of iFileType 2 named .spx.
        assertEquals(6, p.get("iType").getAsInt());
        List<JsonObject> files = server.rows("files");
        JsonObject f = files.get(files.size() - 1);
        assertEquals(2, f.get("iFileType").getAsInt());
        assertTrue(f.get("cFileName").getAsString().endsWith(".spx"));
        assertEquals("[" + f.get("iFileID").getAsInt() + "]", p.get("_files").toString());
        // the voice row (type 6) comes first, above post 21's text row
        waitFor("the reloaded timeline", () -> timeline(page).getRefreshableView().getAdapter().getItemViewType(1) == 6);
        // Waiting for the timer count to drop back lets the first clip's delay end before the
        // address is closed for the second.
        waitFor("the delay's timer to end", () -> timers() <= timers);
        Global.serverAddr = closedAddr();
        page.onCompleteRecordVoice(seedFile("voice.spx"), 2000);
        waitFor("the lost clip", () -> "网络通讯失败!".equals(alert()));
    }

    private static long timers() {
        // java.util.Timer names its threads Timer-N by default, so this counts live timers.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void menuOpensOrderShareTransferAndDeletes() {
        OppDynActivity page = openOpp(1, "1");
        // Template for the web pages the menu opens; %s takes the page name and the session id is
        // the uk.
        String uk = Global.webAddr + "CRM/Mobile/%s.aspx?uk=" + Global.sessionId;
        int[] buttons = {R.id.button2, R.id.button3, R.id.button4};
        String[] urls = {String.format(uk, "AppSalesOrderAdd") + "&pOpportunityID=1",
                String.format(uk, "AppRecordShare") + "&PowerType=7&ID=1",
                String.format(uk, "AppRecordTransfer") + "&PowerType=7&ID=1"};
        // Each button needs a freshly opened menu, and a click must close the menu before starting
        // AddActivity.
        for (int i = 0; i < buttons.length; i++) {
            PopupWindow menu = menu(page);
            menu.getContentView().findViewById(buttons[i]).performClick();
            assertFalse(menu.isShowing());
            IntentForResult next = shadowOf(page).getNextStartedActivityForResult();
            assertEquals(AddActivity.class.getName(), next.intent.getComponent().getClassName());
            assertEquals(2001, next.requestCode);
            assertEquals(urls[i], next.intent.getStringExtra("webUrl"));
        }

        // Delete asks for confirmation; confirming finishes the page with result 1002 and removes
        // opportunity 1 from the stub.
        menu(page).getContentView().findViewById(R.id.button5).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the page to close", page::isFinishing);
        assertEquals(1002, shadowOf(page).getResultCode());
        assertTrue(server.rows("opportunities").stream().noneMatch(o -> o.get("iOpportunityID").getAsInt() == 1));
    }

    @Test
    public void nonOwnerMenuHasOnlyOrder() {
        // Opportunity 2 opened with isOwner 0 keeps only the order button; share, transfer and
        // delete are gone.
        View menu = menu(openOpp(2, "0")).getContentView();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.button2).getVisibility());
        for (int id : new int[]{R.id.button3, R.id.button4, R.id.button5}) {
            assertEquals(View.GONE, menu.findViewById(id).getVisibility());
        }
    }

    private void postsOn(OppDynActivity page, String code, int id) {
        ((EditText) page.findViewById(R.id.et_sendmessage)).setText("已寄样品");
        page.findViewById(R.id.btn_send).performClick();
        waitFor("the new post", () -> row(timeline(page), 0).contains("已寄样品"));
        // The customer and lead pages post under their own object code and record id.
        assertEquals(code, lastPost().get("cObjectCode").getAsString());
        assertEquals(id, lastPost().get("iRefRecordID").getAsInt());
    }

    @Test
    public void customerPageWithItsRelatedLists() {
        // the extras CustomerManage puts for customer 1
        CusDynamicActivity page = openPage(CusDynamicActivity.class, new Intent().putExtra("id", 1)
                .putExtra("name", "远望电子科技有限公司").putExtra("photo", Global.mediaAddr + "Upload/seed/72/logo1.png")
                .putExtra("type", "cus").putExtra("tel", "010-60000001").putExtra("isOwner", "1"));
        String header = texts(page.findViewById(R.id.linearLayoutDyn));
        // Name and phone sit on consecutive lines of the header text.
        assertTrue(header.contains("远望电子科技有限公司\n010-60000001"));
        ImageView logo = page.findViewById(R.id.imageViewLogo);
        // The logo is fetched from the media address asynchronously, so its drawable is polled.
        waitFor("the photo", () -> logo.getDrawable() instanceof BitmapDrawable);
        PullToRefreshListView ptr = timeline(page);
        assertEquals(2, rowCount(ptr));
        assertTrue(row(ptr, 0).contains("Sent the catalogue") && row(ptr, 1).contains("拜访了客户"));

        int[] views = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4};
        Class<?>[] lists = {ConListActivity.class, OppListActivity.class, TaskListActivity.class, MarketListActivity.class};
        // The four header counters open the related lists for customer 1 with request code 2002.
        for (int i = 0; i < views.length; i++) {
            page.findViewById(views[i]).performClick();
            IntentForResult next = shadowOf(page).getNextStartedActivityForResult();
            assertEquals(lists[i].getName(), next.intent.getComponent().getClassName());
            assertEquals(1, next.intent.getIntExtra("id", 0));
            assertEquals(2002, next.requestCode);
        }
        menu(page).getContentView().findViewById(R.id.button3).performClick();
        // On the customer page the share button is button3 and uses PowerType 1 with the customer
        // id.
        assertTrue(nextStarted(page).getStringExtra("webUrl").endsWith("AppRecordShare.aspx?uk=" + Global.sessionId + "&PowerType=1&ID=1"));
        postsOn(page, "Customer", 1);
    }

    @Test
    public void leadPage() {
        // the extras PotentialCustomerManage puts for lead 101
        PotDynActivity page = openPage(PotDynActivity.class, new Intent().putExtra("id", 101)
                .putExtra("name", "王先生的线索").putExtra("photo", Global.mediaAddr + "72/").putExtra("isOwner", "1")
                .putExtra("tel", "13700000101").putExtra("intent", "低").putExtra("type", "pot"));
        // The lead header shows name, phone and intent on consecutive lines.
        assertTrue(texts(page.findViewById(R.id.linearLayoutDyn)).contains("王先生的线索\n13700000101\n低"));
        assertEquals(1, rowCount(timeline(page)));
        assertTrue(row(timeline(page), 0).contains("电话沟通了需求"));
        postsOn(page, "PotentialCustomer", 101);
    }
}
