/*
 * Drives ChatActivity under Robolectric against the seeded CRM server that AppTestBase starts,
 * signing in before each conversation is opened through intent extras. Rows are read back as
 * CommuMsg objects from the wrapped list adapter and checked both on screen and in the server's
 * stored messages table. Sends go through real clicks, touch events and activity results, and each
 * test then waits for a message's isShowWait flag to drop before judging isSendSucc. Photo picks
 * resolve through the Gallery provider registered in the test, voice clips through a wrapped
 * VoiceRecordEvent, and incoming chat arrives as a push broadcast. The message counts asserted (16
 * seeded, then one more per stored send) all rest on the shared seed data.
 */
package com.dorteren.cn31360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorteren.cn31360.dyn.VoiceRecordEvent;
import com.dorteren.cn31360.model.CommuMsg;
import com.dorteren.cn31360.util.ComUtil;
import com.dorteren.commpv1.DcnParams.DcnGlobalVar;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Chat with a colleague (issue 8): conversation, sending text, photos and voice, receiving, media. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestBase {

    /** The gallery app's provider: image 1, whose _data column is its file; image 0 is gone. */
    public static class Gallery extends ContentProvider {
        /**
         * Path returned in the _data column for image 1; static because Robolectric creates the
         * provider instance, so the test sets it before registering the provider.
         */
        static String file;

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { "_id", "_display_name", "_data" });
            if (uri.getLastPathSegment().equals("1")) {
                c.addRow(new Object[] { 1, "gallery.png", file });
            }
            return c;
        }

        /**
         * The remaining ContentProvider methods do nothing; only query matters for picking.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * With a null id no extras are put at all, which is how the test reaches the screen with no
     * colleague chosen; url is given as empty for a chosen one.
     */
    private static ChatActivity openChat(String id, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        if (id != null) {
            intent.putExtra("id", id);
            intent.putExtra("name", name);
            intent.putExtra("url", "");
        }
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static ListView list(ChatActivity chat) {
        // The ListView inside the pull-to-refresh view; its adapter is wrapped with the header
        // rows.
        return ((PullToRefreshListView) chat.findViewById(R.id.listview)).getRefreshableView();
    }

    private static List<CommuMsg> rows(ChatActivity chat) {
        // Reading the wrapped adapter skips header and footer rows, so item i is the i-th message,
        // oldest first (ids ascend, e.g. 4 to 13).
        HeaderViewListAdapter a = (HeaderViewListAdapter) list(chat).getAdapter();
        List<CommuMsg> out = new ArrayList<CommuMsg>();
        for (int i = 0; i < a.getWrappedAdapter().getCount(); i++) {
            out.add((CommuMsg) a.getWrappedAdapter().getItem(i));
        }
        return out;
    }

    private static CommuMsg last(ChatActivity chat) {
        List<CommuMsg> rows = rows(chat);
        // Throws on an empty conversation, so callers use it only after rows are in.
        return rows.get(rows.size() - 1);
    }

    /**
     * Message ids joined by spaces and trimmed, e.g. "4 5 6", so order and content are checked in
     * one assertion.
     */
    private static String ids(ChatActivity chat) {
        StringBuilder sb = new StringBuilder();
        for (CommuMsg m : rows(chat)) {
            sb.append(m.getiMessageID()).append(' ');
        }
        return sb.toString().trim();
    }

    private static ChatActivity openLoaded(String id, String name, int count) {
        ChatActivity chat = openChat(id, name);
        // Waits for exactly count rows; a conversation loading any other number times out after
        // waitFor's 15 seconds.
        waitFor("conversation", () -> rows(chat).size() == count);
        return chat;
    }

    private JsonObject lastStored() {
        // The last row of the server's messages table, taken as the most recently stored message.
        List<JsonObject> m = server.rows("messages");
        return m.get(m.size() - 1);
    }

    /** A chat push as the push service delivers it to the app. */
    private static void push(int sender, String name, String text) {
        // Message id 99 and receiver 1 are fixed; the chat JSON travels as the cMsg of a type-4
        // push addressed to user 1.
        JsonObject chat = new JsonObject();
        chat.addProperty("iMessageID", 99);
        chat.addProperty("iReceiverID", 1);
        chat.addProperty("iSenderID", sender);
        chat.addProperty("cUserChiName", name);
        chat.addProperty("cMessage", text);
        push(4, 1, chat.toString());
    }

    @Test
    public void conversationLoadsLatestPullDownPrependsOlder() {
        signIn();
        ChatActivity chat = openLoaded("2", "李四", 10);
        assertEquals("李四", ((TextView) chat.findViewById(R.id.comm_top_title)).getText().toString());
        // The first page holds the latest ten of the thirteen messages between users 1 and 2.
        assertEquals("4 5 6 7 8 9 10 11 12 13", ids(chat));
        // own messages (13 from 张三) take the right-hand row, 李四's (12) the left-hand one
        View mine = list(chat).getAdapter().getView(list(chat).getHeaderViewsCount() + 9, null, list(chat));
        View theirs = list(chat).getAdapter().getView(list(chat).getHeaderViewsCount() + 8, null, list(chat));
        assertNotNull(mine.findViewById(R.id.msg_sound_loading));
        assertNull(theirs.findViewById(R.id.msg_sound_loading));
        assertTrue(texts(mine).contains("消息 13"));

        pullDown(chat);
        // The three older messages are prepended, not appended, so ids stay ascending.
        waitFor("older page", () -> rows(chat).size() == 13);
        assertEquals("1 2 3 4 5 6 7 8 9 10 11 12 13", ids(chat));

        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("留言内容不能为空", message());

        ChatActivity nobody = openChat(null, null);
        assertEquals("最新留言", ((TextView) nobody.findViewById(R.id.comm_top_title)).getText().toString());
        ((TextView) nobody.findViewById(R.id.et_sendmessage)).setText("你好");
        nobody.findViewById(R.id.btn_send).performClick();
        assertEquals("请先选择用户", message());
        nobody.findViewById(R.id.btnPic).performClick();
        assertEquals("请先选择用户", message());
        assertNull(shadowOf(nobody).getNextStartedActivity());
        // 16 is the seeded count, showing none of the refused attempts above stored anything.
        assertEquals(16, server.rows("messages").size());

        // a pull-down the network fails ends the refresh
        server.stop();
        pullDown(chat);
        waitFor("the failed pull-down", () -> !((PullToRefreshListView) chat.findViewById(R.id.listview)).isRefreshing());
    }

    /** Scrolls the conversation to its top and drags it down, as a finger does. */
    private static void pullDown(ChatActivity chat) {
        PullToRefreshListView ptr = (PullToRefreshListView) chat.findViewById(R.id.listview);
        // Selecting row 0 and idling puts the list at its top; otherwise the drag would scroll the
        // list rather than start a refresh.
        list(chat).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Thirty moves from y 30 to 900, each event timed y milliseconds after the press, then
        // release at 1000 ms and y 900.
        for (int y = 30; y <= 900; y += 30) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 900, 0));
    }

    @Test
    public void sendTextShowsAtOnceWithSpinnerThenSent() throws Exception {
        signIn();
        ChatActivity chat = openLoaded("2", "李四", 10);
        TextView box = (TextView) chat.findViewById(R.id.et_sendmessage);
        box.setText("下午三点见");
        // The send button is expected visible once the box holds text.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_send).getVisibility());
        chat.findViewById(R.id.btn_send).performClick();

        // The message is added locally before the server answers: isComMsg false marks it as own,
        // the spinner shows and the box is emptied.
        CommuMsg sent = last(chat);
        assertEquals("下午三点见", sent.getcMessage());
        assertFalse(sent.isComMsg());
        assertTrue(sent.isShowWait());
        assertEquals("", box.getText().toString());

        waitFor("sent", () -> !sent.isShowWait());
        assertTrue(sent.isSendSucc());
        // Stored fields identify sender 1 (张三), receiver 2 and type 0 for plain text.
        JsonObject stored = lastStored();
        assertEquals("下午三点见", stored.get("cMessage").getAsString());
        assertEquals(1, stored.get("iUserID").getAsInt());
        assertEquals(2, stored.get("iReceiver").getAsInt());
        assertEquals(0, stored.get("iType").getAsInt());

        // a send still in flight while a pull-down puts the older page in front, then lost on the network
        ServerSocket hold = new ServerSocket(0);
        Global.serverAddr = "http://127.0.0.1:" + hold.getLocalPort() + "/api?";
        box.setText("稍后再谈");
        chat.findViewById(R.id.btn_send).performClick();
        CommuMsg pending = last(chat);
        pullDown(chat);
        // 15 rows are the 10 loaded, the message sent above, the pending one and the 3 older
        // messages.
        waitFor("older page", () -> rows(chat).size() == 15);
        // Accepting and closing the held connection makes the send fail; the same CommuMsg object
        // stays last and is marked failed despite the prepend.
        hold.accept().close();
        hold.close();
        waitFor("the failure", () -> !pending.isShowWait());
        assertFalse(pending.isSendSucc());
        assertSame(pending, last(chat));
    }

    @Test
    public void sendPhotoFromGalleryAndCamera() throws Exception {
        signIn();
        ChatActivity chat = openLoaded("2", "李四", 10);
        // The picked file sits one directory above the image folder, holding the sample photo.
        File picked = new File(ComUtil.IMAGE_PATH() + "../gallery.png");
        Files.copy(Paths.get("stubs/server/photo.png"), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Gallery.file = picked.getPath();
        // as on a phone, a path that is no image decodes to nothing
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Robolectric.buildContentProvider(Gallery.class).create("gallery");

        // btn_more opens the panel holding the picture buttons.
        chat.findViewById(R.id.btn_more).performClick();
        chat.findViewById(R.id.btnPic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // Request code 210 belongs to the gallery pick; the camera below uses 211.
        assertEquals(210, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/images/1")));
        // A picked photo becomes a type-2 row, shown with a spinner and stored with a cFileUrl
        // under Upload/chat/.
        CommuMsg fromGallery = last(chat);
        assertEquals(2, (int) fromGallery.getiType());
        assertTrue(fromGallery.isShowWait());
        waitFor("gallery photo saved", () -> !fromGallery.isShowWait());
        assertTrue(fromGallery.isSendSucc());
        assertEquals(2, lastStored().get("iType").getAsInt());
        assertTrue(lastStored().get("cFileUrl").getAsString().startsWith("Upload/chat/"));
        chat.findViewById(R.id.btnPic).performClick();
        // Image 0 has no row in the provider, so no message is added and the gallery photo stays
        // last.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/images/0")));
        assertSame(fromGallery, last(chat));

        chat.findViewById(R.id.btnPho).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(211, shot.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera writes to the EXTRA_OUTPUT path, so the test copies the photo there and
        // returns an empty result intent.
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(Paths.get("stubs/server/photo.png"), Paths.get(out.getPath()), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        CommuMsg fromCamera = last(chat);
        assertTrue(fromCamera != fromGallery && fromCamera.isShowWait());
        waitFor("camera photo saved", () -> !fromCamera.isShowWait());
        assertTrue(fromCamera.isSendSucc());
        // 18 is the 16 seeded messages plus the two photos.
        assertEquals(18, server.rows("messages").size());
        assertEquals(2, lastStored().get("iType").getAsInt());
    }

    /** Holds the talk button for the given time; the microphone yields the given clip. */
    private static void talk(ChatActivity chat, byte[] clip, long millis) {
        // The wrapper forwards each event to the activity but first writes the clip to the
        // recording path, so the file the activity sends holds the clip rather than microphone
        // audio.
        VoiceRecordEvent screen = chat;
        chat.voiceRecordView.setVoiceRecordEvent(new VoiceRecordEvent() {
            public void onPressed(View v) { screen.onPressed(v); }
            public void onUnPressed(View v) { screen.onUnPressed(v); }
            public void onCancelRecord(String path) { screen.onCancelRecord(path); }
            public void onRecordTimeTooShort(long time) { screen.onRecordTimeTooShort(time); }
            public void onCompleteRecordVoice(String path, long time) { screen.onCompleteRecordVoice(path, time); }

            public void onBeforeStartRecordVoice(String path) {
                try {
                    Files.write(Paths.get(path), clip);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                screen.onBeforeStartRecordVoice(path);
            }
        });
        View button = chat.findViewById(R.id.btn_rcd);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // Press and release land at the centre of btn_rcd in screen coordinates, dispatched
        // through the activity; the hold time is the difference in event times.
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void sendVoiceClipAndFailedUploadMarksFailed() throws Exception {
        signIn();
        ChatActivity chat = openLoaded("2", "李四", 10);
        // ivPopUp switches the input to voice mode, showing the talk button.
        chat.findViewById(R.id.ivPopUp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_rcd).getVisibility());

        talk(chat, Files.readAllBytes(Paths.get("stubs/server/voice.spx")), 1500);
        CommuMsg voice = last(chat);
        assertEquals(1, (int) voice.getiType());
        assertTrue(voice.isShowWait());
        waitFor("voice saved", () -> !voice.isShowWait());
        assertTrue(voice.isSendSucc());
        JsonObject stored = lastStored();
        assertEquals(1, stored.get("iType").getAsInt());
        // A voice message is stored as type 1 with a .spx file name.
        assertTrue(stored.get("cFileName").getAsString().endsWith(".spx"));

        // An empty clip gets its upload refused, so the message ends without success and is not
        // stored: 17 is 16 seeded plus the one clip.
        talk(chat, new byte[0], 1500);
        CommuMsg failed = last(chat);
        assertTrue(failed != voice);
        waitFor("upload refused", () -> !failed.isShowWait());
        assertFalse(failed.isSendSucc());
        assertEquals(17, server.rows("messages").size());
    }

    private static void useSession(String session) {
        // Both the app's session string and the protocol layer's numeric session are switched, so
        // the string must parse as an int.
        Global.sessionId = session;
        DcnGlobalVar.setSession(Integer.parseInt(session));
    }

    @Test
    public void pushFromOpenColleagueReloadsOtherShowsTip() {
        // Signing in as 李四 first keeps her session; the second sign-in replaces the global session
        // with 张三's.
        signIn("lisi", "123456");
        String lisi = Global.sessionId;
        signIn();
        String zhangsan = Global.sessionId;
        ChatActivity chat = openLoaded("2", "李四", 10);

        // 李四 writes from her own phone, then the push service tells this one
        useSession(lisi);
        // As 李四 the conversation with user 1 is opened and a message sent, stored as message 17.
        ChatActivity hers = openLoaded("1", "张三", 10);
        ((TextView) hers.findViewById(R.id.et_sendmessage)).setText("会议改到四点");
        hers.findViewById(R.id.btn_send).performClick();
        waitFor("李四's message stored", () -> server.rows("messages").size() == 17);
        useSession(zhangsan);

        // A push from sender 2, whose conversation is open, reloads it: the latest ten are now 5
        // to 13 and 17.
        push(2, "李四", "会议改到四点");
        waitFor("reload", () -> "会议改到四点".equals(last(chat).getcMessage()));
        assertEquals("5 6 7 8 9 10 11 12 13 17", ids(chat));

        Button tip = (Button) chat.findViewById(R.id.buttonMsgTips);
        // A push from another sender only shows a tip, still up after 7 seconds and hidden by 8.
        push(3, "王五", "在吗");
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals("王五:在吗", tip.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.VISIBLE, tip.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, tip.getVisibility());

        push(3, "王五", "在吗");
        // Clicking the tip hides it and switches the conversation to 王五, whose messages are 14 and
        // 15.
        tip.performClick();
        assertEquals(View.INVISIBLE, tip.getVisibility());
        assertEquals("王五", ((TextView) chat.findViewById(R.id.comm_top_title)).getText().toString());
        waitFor("王五's conversation", () -> "14 15".equals(ids(chat)));
    }

    @Test
    public void imageMessageOpensViewerVoiceMessagePlays() {
        signIn();
        ChatActivity chat = openLoaded("2", "李四", 10);
        // Scrolling to row 1 binds the row of message 5, an image whose view takes the message id
        // as its view id.
        list(chat).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        waitFor("preview downloaded", () -> chat.findViewById(5) != null && chat.findViewById(5).getTag() != null);
        assertTrue(new File(ComUtil.IMAGE_PATH() + "5").length() > 0);
        // The cache size equals the sum of each bitmap's byte count divided by 1024, so it is
        // measured in whole kilobytes per bitmap, e.g. 40000 bytes counts as 39.
        int kb = 0;
        for (Bitmap b : chat.bitmapCache.snapshot().values()) {
            kb += b.getByteCount() / 1024;
        }
        assertEquals(kb, chat.bitmapCache.size());
        chat.findViewById(5).performClick();
        // Clicking the preview opens ImageViewActivity with the remote address, type http and the
        // local copy's path.
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Global.mediaAddr + "Upload/seed/p1.png", viewer.getStringExtra("image"));
        assertEquals("http", viewer.getStringExtra("type"));
        assertEquals(ComUtil.IMAGE_PATH() + "5", viewer.getStringExtra("showImage"));

        // Row 4 binds message 8, a voice clip downloaded to the voice folder as 8.spx; the play
        // path tag is set once it is there.
        list(chat).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("voice downloaded", () -> chat.findViewById(8) != null
                && chat.findViewById(8).getTag(R.string.sound_play_path) != null);
        ImageView voice = (ImageView) chat.findViewById(8);
        assertTrue(new File(ComUtil.VOICE_PATH() + "8.spx").length() > 0);
        voice.performClick();
        // Playing runs the animation; when the clip ends the background is replaced by the still
        // z20_3 drawable.
        assertTrue(((AnimationDrawable) voice.getBackground()).isRunning());
        waitFor("played to the end", () -> !(voice.getBackground() instanceof AnimationDrawable));
        assertEquals(R.drawable.z20_3, shadowOf(voice.getBackground()).getCreatedFromResId());
    }
}
