/*
 * Exercises the opportunity timeline, post detail, photo viewers and the full-image viewer against
 * the test server. timeline() opens opportunity 1's page on first use and keeps it in page, so one
 * test's calls share one activity and its queue of started intents; detail(i) clicks timeline row
 * i and builds DynDetailActivity from the intent that click started. Rows are read through
 * shown(), which scrolls the row to the top and waits for layout, because getChildAt only sees
 * laid-out rows. Fetches, praises, deletes and media loads finish asynchronously, so most checks
 * go through waitFor instead of a single looper idle.
 */
package com.dorteren.cn31360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dorteren.cn31360.util.ImageUtil;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dcn.libs.HttpConnection.DcnHttpConnection;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.taptwo.android.widget.ViewFlow;

/** Issue 6: timeline rows, post detail and photo viewing, on opportunity 1's posts (newest first:
 *  0 = post 21, zhangsan's text with 21 replies; 1 = 20, voice; 2 = 19, two photos; 3 = 18, lisi's, praised). */
@RunWith(RobolectricTestRunner.class)
public class PostTest extends AppTestBase {

    /**
     * Null until timeline() is first called; JUnit makes a new instance for each test, so each
     * test opens the page afresh.
     */
    private OppDynActivity page;

    private PullToRefreshListView timeline() {
        if (page == null) {
            page = openOpp(1, "1");
        }
        return page.findViewById(R.id.ptr_dyn);
    }

    /** The laid-out view of data row i of a list, scrolled to the top as a finger would. */
    private static View shown(PullToRefreshListView ptr, int i) {
        ListView lv = ptr.getRefreshableView();
        // List positions include header views, so data row i sits at i plus the header count; with
        // one header, row 0 is at position 1.
        int at = i + lv.getHeaderViewsCount();
        lv.setSelection(at);
        // setSelection only requests the scroll, so the test waits until the list has laid out
        // with that position first before reading child 0.
        waitFor("row " + i, () -> lv.getFirstVisiblePosition() == at && lv.getChildCount() > 0);
        return lv.getChildAt(0);
    }

    private static int icon(View v, int id) {
        // Returns the resource id the image's drawable was created from, so icons can be compared
        // to R.drawable ids.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static PopupWindow popup() {
        // Popups are tracked by the application shadow, so the latest one is found without knowing
        // which view opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void confirm() {
        // Accepts the latest confirmation dialog, then settles so the request it starts can
        // complete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps the voice view and waits until the clip has been fetched and played to its end. */
    private static void plays(View voice, ImageView icon) {
        // The idle background is kept so the wait can tell when playback has changed the icon.
        Drawable idle = icon.getBackground();
        voice.performClick();
        // During playback the background is an animation; playback has ended once the background
        // has changed and is no longer an AnimationDrawable.
        waitFor("the clip to play", () -> icon.getBackground() != idle && !(icon.getBackground() instanceof AnimationDrawable));
        assertEquals(R.drawable.z20_3, shadowOf(icon.getBackground()).getCreatedFromResId());
    }

    private DynDetailActivity detail(int i) {
        // Position i + 1 skips the header at position 0; a null view is enough because only the
        // position is used.
        timeline().getRefreshableView().performItemClick(null, i + 1, 0);
        return Robolectric.buildActivity(DynDetailActivity.class, nextStarted(page)).setup().get();
    }

    private static PullToRefreshListView replies(DynDetailActivity d) {
        PullToRefreshListView ptr = d.findViewById(R.id.ptr_reply);
        // Waits for the first replies so callers can read rows right away.
        waitFor("the replies", () -> rowCount(ptr) > 0);
        return ptr;
    }

    private boolean has(String table, String key, int id) {
        // True when any row of the table has the given id under the key.
        return server.rows(table).stream().anyMatch(o -> o.get(key).getAsInt() == id);
    }

    @Test
    public void rowOpensPostDetail() throws Exception {
        timeline().getRefreshableView().performItemClick(null, 1, 0);
        Intent i = nextStarted(page);
        assertEquals(DynDetailActivity.class.getName(), i.getComponent().getClassName());
        // Row 0 is post 21; both id and commentId carry the post id, and type 1 marks a plain
        // post.
        assertEquals(21, i.getIntExtra("id", 0));
        assertEquals(21, i.getIntExtra("commentId", 0));
        assertEquals(1, i.getIntExtra("type", 0));
        // The fields are joined in one string so a single assertion shows every extra; the post
        // has no file, so fileUrl is empty, and it is not praised yet.
        assertEquals("张三|2024-05-11 10:21:00|已发送报价单||false", String.join("|", i.getStringExtra("name"),
                i.getStringExtra("date"), i.getStringExtra("content"), i.getStringExtra("fileUrl"), i.getStringExtra("isPraise")));
        // the row's comment link opens the same page
        shown(timeline(), 0).findViewById(R.id.linear3).performClick();
        assertEquals(i.getExtras().toString(), nextStarted(page).getExtras().toString());

        // a type-3 post (made elsewhere) shows its content too
        Map<String, String> post = Map.of("Content", "客户已签约", "Code", "Opportunity", "RecordID", "1", "Type", "3", "FileList", "");
        RequestParams rp = new RequestParams();
        // The type-3 post is added straight through the HTTP API, signed with the RequestParams
        // time and hash, as another client would add it.
        DcnHttpConnection.HttpPostForStr(Global.serverAddr + "action=AddPost&Session=" + Global.sessionId + "&Time=" + rp.getTime() + "&Hash=" + rp.getHash(), post);
        pull(timeline(), true);
        // After a pull from the top, the new post is the newest row and its content must show.
        assertTrue(row(timeline(), 0), row(timeline(), 0).contains("客户已签约"));
    }

    @Test
    public void rowPraisesOnlyOnce() {
        View praised = shown(timeline(), 3);
        // Row 3 is already praised, so it shows the filled icon.
        assertEquals(R.drawable.g6_1_1, icon(praised, R.id.imageView4));
        Dialog last = ShadowDialog.getLatestDialog();
        praised.findViewById(R.id.linear1).performClick();
        // Praising an already praised row must send nothing, so no new dialog appears.
        assertSame(last, ShadowDialog.getLatestDialog());

        assertEquals(R.drawable.g6_1, icon(shown(timeline(), 0), R.id.imageView4));
        shown(timeline(), 0).findViewById(R.id.linear1).performClick();
        waitFor("the praise", () -> icon(shown(timeline(), 0), R.id.imageView4) == R.drawable.g6_1_1);
        // The praise must reach the server as post 21 by user 1, not only change the icon.
        assertTrue(server.rows("praises").stream().anyMatch(p ->
                p.get("iPostID").getAsInt() == 21 && p.get("iUserID").getAsInt() == 1));
    }

    @Test
    public void rowDeletesOnlyOwnPost() {
        shown(timeline(), 3).findViewById(R.id.linear2).performClick();
        // Row 3 belongs to another user, so its popup hides the delete button; button1 is clicked
        // to leave that popup.
        assertEquals(View.INVISIBLE, popup().getContentView().findViewById(R.id.button2).getVisibility());
        popup().getContentView().findViewById(R.id.button1).performClick();

        shown(timeline(), 0).findViewById(R.id.linear2).performClick();
        View delete = popup().getContentView().findViewById(R.id.button2);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        confirm();
        // After deleting post 21, the reloaded timeline holds 19 rows and no longer starts with
        // that post, and the server no longer has it.
        assertEquals(19, rowCount(timeline()));
        assertFalse(row(timeline(), 0).contains("已发送报价单"));
        assertFalse(has("posts", "iPostID", 21));
    }

    @Test
    public void rowPlaysVoice() {
        // Row 1 is the voice post.
        View voice = shown(timeline(), 1);
        plays(voice.findViewById(R.id.linearVoice), voice.findViewById(R.id.imageViewVoice));
    }

    @Test
    public void photosOpenFromRowAndFlipToFullImage() {
        // Row 2 is the post with two photos.
        ViewGroup grid = shown(timeline(), 2).findViewById(R.id.photoGridview);
        waitFor("the thumbnails", () -> grid.getChildCount() == 2);
        grid.getChildAt(1).findViewById(R.id.imageView1).performClick();
        Intent i = nextStarted(page);
        assertEquals(PhotoListActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Arrays.asList("p1.png", "p2.png"), i.getStringArrayListExtra("name"));
        assertEquals(Arrays.asList("Upload/seed/", "Upload/seed/"), i.getStringArrayListExtra("path"));
        // Tapping the second thumbnail opens the photo list at index 1, with one name and path
        // entry per photo.
        assertEquals(1, i.getIntExtra("position", -1));

        PhotoListActivity photos = Robolectric.buildActivity(PhotoListActivity.class, i).setup().get();
        ViewFlow flow = photos.findViewById(R.id.viewflow);
        assertEquals(1, flow.getSelectedItemPosition());
        // Going to index 0 and then showing the next page checks that flipping lands back on the
        // second photo.
        flow.setSelection(0);
        flow.showNext();
        assertEquals(1, flow.getSelectedItemPosition());
        View shown = flow.getSelectedView();
        // The progress bar turns invisible once the photo has loaded.
        waitFor("the photo", () -> shown.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
        shown.findViewById(R.id.img_view).performClick();
        Intent full = nextStarted(photos);
        assertEquals("http", full.getStringExtra("type"));
        // The full image URL is mediaAddr + path + "1280/" + name: here "Upload/seed/" + "1280/" +
        // "p2.png".
        assertEquals(Global.mediaAddr + "Upload/seed/1280/p2.png", full.getStringExtra("image"));

        // created only: the main looper has not yet taken the download's answer
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, full).create().get();
        ImageView image = viewer.findViewById(R.id.img_view);
        View loading = viewer.findViewById(R.id.progressBar1);
        // A preview bitmap is shown while the full image downloads.
        Bitmap preview = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor("the full image", () -> loading.getVisibility() == View.GONE);
        Bitmap loaded = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The downloaded bitmap replaces the preview; the test checks it is a different bitmap, 16
        // pixels wide.
        assertNotSame(preview, loaded);
        assertEquals(16, loaded.getWidth());
    }

    @Test
    public void missingImageShowsPlaceholder() {
        // Called before the viewer is built directly, because no earlier screen has run in this
        // test.
        ImageUtil.initPath();
        Intent i = new Intent().putExtra("type", "http").putExtra("image", Global.mediaAddr + "Upload/seed/1280/none.png");
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, i).setup().get();
        // A missing file ends in the "网络不给力" toast, and the view then shows the image_missing
        // drawable.
        waitFor("the failure", () -> "网络不给力".equals(ShadowToast.getTextOfLatestToast()));
        ImageView image = viewer.findViewById(R.id.img_view);
        assertEquals(R.drawable.image_missing, shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
    }

    @Test
    public void detailPagesRepliesAndComments() throws Exception {
        DynDetailActivity d = detail(0);
        PullToRefreshListView ptr = replies(d);
        // Post 21 has 21 replies and pages hold 20, so the first page shows replies 21 down to 2,
        // newest first.
        assertEquals(20, rowCount(ptr));
        assertTrue(row(ptr, 0).contains("回复 21"));
        pull(ptr, false);
        // Pulling up loads page 2, whose single row is reply 1, at index 20.
        waitFor("page 2", () -> rowCount(ptr) == 21);
        assertTrue(row(ptr, 20).contains("回复 1"));

        ((EditText) d.findViewById(R.id.editTextCom)).setText("收到");
        d.findViewById(R.id.buttonSend).performClick();
        waitFor("the new reply", () -> row(ptr, 0).contains("收到"));
        // After sending, the list reloads its first page, so the new reply is row 0 and the count
        // is back at 20.
        assertEquals(20, rowCount(ptr));
        JsonObject r = server.rows("replies").get(server.rows("replies").size() - 1);
        // The stored reply carries both the post id and the comment id, 21 for this post.
        assertEquals("收到|21|21", r.get("cContent").getAsString() + "|" + r.get("iPostID") + "|" + r.get("iCommentID"));

        failedReloadsEndRefresh(ptr);
        // a comment the network loses says so
        Global.serverAddr = closedAddr();
        ((EditText) d.findViewById(R.id.editTextCom)).setText("再见");
        d.findViewById(R.id.buttonSend).performClick();
        waitFor("the lost comment", () -> "网络通讯失败!".equals(message()));
    }

    @Test
    public void detailPraisesAndDeletesOnlyOwnPost() {
        DynDetailActivity other = detail(3);
        other.findViewById(R.id.linear2).performClick();
        // For another user's post the confirm still shows, but accepting it only gives the refusal
        // toast and the page stays open.
        confirm();
        assertEquals("只能删除自己的留言", ShadowToast.getTextOfLatestToast());
        assertFalse(other.isFinishing());

        DynDetailActivity d = detail(0);
        d.findViewById(R.id.linear1).performClick();
        // Praising updates this page's icon and the server's praise rows.
        waitFor("the praise", () -> icon(d.getWindow().getDecorView(), R.id.imageView4) == R.drawable.g6_1_1);
        assertTrue(server.rows("praises").stream().anyMatch(p ->
                p.get("iPostID").getAsInt() == 21 && p.get("iUserID").getAsInt() == 1));
        Dialog shown = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.linear1).performClick();
        // A second praise shows no new dialog.
        assertSame(shown, ShadowDialog.getLatestDialog());
        d.findViewById(R.id.linear2).performClick();
        confirm();
        // Deleting one's own post finishes the page with RESULT_OK and removes post 21 from the
        // server.
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertFalse(has("posts", "iPostID", 21));
    }

    @Test
    public void detailDeletesOnlyOwnReply() {
        DynDetailActivity d = detail(0);
        PullToRefreshListView ptr = replies(d);
        // reply 21 is lisi's, reply 20 zhangsan's
        for (int i = 1; i <= 2; i++) {
            // Positions 1 and 2 are reply rows 0 and 1 after the header; each opens a popup whose
            // button2 is tapped.
            ptr.getRefreshableView().performItemClick(null, i, 0);
            View menu = popup().getContentView();
            assertNotNull(menu.findViewById(R.id.button1));
            menu.findViewById(R.id.button2).performClick();
            // Tapping button2 closes the popup on both rows; only the own reply is then really
            // deleted.
            assertFalse(popup().isShowing());
            settle();
        }
        assertTrue(has("replies", "iReplyID", 21));
        assertFalse(has("replies", "iReplyID", 20));
        // With reply 20 gone, the reloaded row 1 shows reply 19.
        waitFor("the reloaded replies", () -> row(ptr, 1).contains("回复 19"));
    }

    @Test
    public void detailOpensPhotosAndPlaysVoice() {
        DynDetailActivity photos = detail(2);
        ViewGroup grid = photos.findViewById(R.id.gridViewPhoto);
        waitFor("the thumbnails", () -> grid.getChildCount() == 2);
        grid.getChildAt(0).findViewById(R.id.imageView1).performClick();
        Intent i = nextStarted(photos);
        assertEquals(PhotoListActivity.class.getName(), i.getComponent().getClassName());
        // In the detail page the first thumbnail opens the photo list at index 0.
        assertEquals(0, i.getIntExtra("position", -1));

        DynDetailActivity voice = detail(1);
        plays(voice.findViewById(R.id.linearVoice), voice.findViewById(R.id.imageViewVoice));
    }
}
