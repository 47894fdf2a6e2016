/*
 * Follows push messages from binding through storage, notification and the tap that brings the
 * user back to the messages tab, and checks JumpToActivity's notification entry when the server is
 * unreachable or refuses the device. The first test keeps one IndexActivity controller across
 * pause, stop, restart and a new intent, as leaving the app and tapping a notification would. The
 * second swaps server addresses to a closed port and then to a socket that answers REFUSED. Both
 * depend on globals in Global, which the tests set directly.
 */
package com.dorteren.cn31360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dorteren.cn31360.fragment.XinFragment;
import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push messages (issue 8): binding, storing, notifying, the messages tab and the notification entry. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    @Test
    public void pushIsBoundStoredListedNotifiedAndOpensFirstTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<IndexActivity> main = Robolectric.buildActivity(IndexActivity.class, signIn()).setup();
        IndexActivity index = main.get();
        // Both push ids must be filled before any push is sent or any sign-out is checked.
        waitFor("push binding", () -> Global.pushChannelId.length() > 0 && Global.pushUserId.length() > 0);
        XinFragment xin = (XinFragment) index.fragments.get(0);
        ListView list = (ListView) xin.getView().findViewById(R.id.listview);
        assertEquals(0, list.getCount());
        // An empty list shows the "目前没有消息" text instead of rows.
        assertTrue(texts(xin.getView()).contains("目前没有消息"));

        // The first message is stored but, as checked below, not listed; the second lands at index
        // 1 of the stored list.
        push(1, 2, "{\"rows\":[{\"iID\":6,\"cTitle\":\"给李四的通知\",\"cContent\":\"C\"}]}");
        push(1, 1, "{\"rows\":[{\"iID\":5,\"cTitle\":\"系统通知\",\"cContent\":\"明天停机维护\"}]}");
        push(2, 1, "{\"rows\":[{\"iTaskID\":7,\"cTaskName\":\"拜访客户\",\"cStatusDesc\":\"进行中\"}]}");
        assertEquals("系统通知", Global.msgPushDataList.get(1).getcTitle());
        assertEquals("拜访客户", Global.taskPushDataList.get(0).getcTaskName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 shows the message text and notification 2 shows the task name.
        Notification note = shadowOf(nm).getNotification(1);
        assertEquals("明天停机维护", shadowOf(note).getContentText().toString());
        assertEquals("拜访客户", shadowOf(shadowOf(nm).getNotification(2)).getContentTitle().toString());

        // the user is on another tab when tapping the notification
        ((RadioButton) index.findViewById(R.id.nav_radio4)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(xin.isHidden());
        // Sending the notification's PendingIntent starts JumpToActivity, recorded on the
        // application shadow.
        note.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(JumpToActivity.class.getName(), tapped.getComponent().getClassName());
        // The main screen is paused and stopped as it would be while the user is elsewhere.
        main.pause().stop();
        JumpToActivity jump = Robolectric.buildActivity(JumpToActivity.class, tapped).setup().get();
        Intent toMain = shadowOf(jump).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), toMain.getComponent().getClassName());
        // JumpToActivity only forwards to the main screen and finishes itself.
        assertTrue(jump.isFinishing());
        // The existing activity gets the forwarded intent through restart and newIntent, as an
        // activity already in the task would.
        main.restart().newIntent(toMain).resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((RadioButton) index.findViewById(R.id.nav_radio0)).isChecked());
        assertFalse(xin.isHidden());
        // Opening from the notification shows the messages tab, clears the stored messages and
        // keeps the one task.
        assertNull(Global.msgPushDataList);
        assertEquals(1, Global.taskPushDataList.size());
        // The two rows are the second message and the task.
        assertEquals(2, list.getCount());
        String shown = texts(list);
        assertTrue(shown, shown.contains("系统通知\n明天停机维护") && shown.contains("拜访客户\n进行中"));
        assertFalse(shown.contains("给李四的通知"));

        // signing out (the more menu's answer) posts the bound ids
        String channel = Global.pushChannelId, user = Global.pushUserId;
        // Calls onActivityResult directly with the more menu's request code and a "userLogout"
        // answer, skipping MoreActivity itself.
        index.onActivityResult(3001, Activity.RESULT_OK, new Intent().putExtra("type", "userLogout"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("sign-out", () -> server.rows("logouts").size() == 1);
        List<JsonObject> logouts = server.rows("logouts");
        assertEquals(channel, logouts.get(0).get("cBChannelID").getAsString());
        assertEquals(user, logouts.get(0).get("cBUserID").getAsString());
    }

    @Test
    public void notificationEntryOfflineOrRefused() throws Exception {
        signIn();
        // Auto login must be on so JumpToActivity tries to sign in again on its own.
        Global.myDBHelper.getWritableDatabase().execSQL("update user set auto=1");
        Global.userLogin = 0;
        String real = Global.serverAddrdf;
        // serverAddrdf points at a closed port, so the sign-in request fails and the offline
        // question appears.
        Global.serverAddrdf = closedAddr();
        JumpToActivity jump = Robolectric.buildActivity(JumpToActivity.class, new Intent().putExtra("tiptype", 1)).setup().get();
        waitFor("the offline question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "网络不给力".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the question still opens the main screen and passes tiptype 1 on.
        Intent main = awaitStarted(jump);
        assertEquals(IndexActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, main.getIntExtra("tiptype", -1));

        // the server refuses the device: no session is kept, the sign-in screen opens
        Global.serverAddrdf = real;
        ServerSocket fake = answering(REFUSED);
        // A socket that answers REFUSED stands as the server for this part; sessionId is cleared
        // first so JumpToActivity must ask for a new session.
        Global.serverAddr = addr(fake) + "api?";
        Global.sessionId = "";
        Intent next = awaitStarted(Robolectric.buildActivity(JumpToActivity.class, new Intent()).setup().get());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A refused device keeps no session, and the sign-in screen opens.
        assertEquals("", Global.sessionId);
        fake.close();
    }
}
