/*
 * Handles two broadcast actions from the push service. A bind result without an error stores the
 * channel and user ids in Global. A pushed message is parsed with Gson and dispatched by iType:
 * type 4 is passed on as a local chat broadcast, while types 1 to 3 are turned into rows, appended
 * to the matching Global list, saved through PushDAO and shown as one notification. Every
 * exception is caught and printed, so none escapes onReceive.
 */
package com.dorteren.cn31360;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorteren.cn31360.model.InvitationPushList;
import com.dorteren.cn31360.model.JSInvitationPushResult;
import com.dorteren.cn31360.model.JSMsgPushResult;
import com.dorteren.cn31360.model.JSPushResult;
import com.dorteren.cn31360.model.JSTaskPushResult;
import com.dorteren.cn31360.model.MsgPushList;
import com.dorteren.cn31360.model.NormalPushList;
import com.dorteren.cn31360.model.TaskPushList;
import com.dorteren.cn31360.sql.MySqliteHelper;
import com.dorteren.cn31360.sql.PushDAO;
import com.dorteren.cn31360.util.DateUtils;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the push service's broadcasts: the channel binding and the pushed messages.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if ("com.baidu.android.pushservice.action.RECEIVE".equals(intent.getAction())) {
                // error_msg is read as an int and counts as no error when absent.
                if ("method_bind".equals(intent.getStringExtra("method")) && intent.getIntExtra("error_msg", 0) == 0) {
                    byte[] content = intent.getByteArrayExtra("content");
                    // The bind payload may arrive as bytes, decoded as UTF-8, or as a string. A
                    // missing key throws and is caught below.
                    JSONObject params = new JSONObject(content != null ? new String(content, "utf-8")
                            : intent.getStringExtra("content")).getJSONObject("response_params");
                    Global.pushChannelId = params.getString("channel_id");
                    Global.pushUserId = params.getString("user_id");
                }
            } else if ("com.baidu.android.pushservice.action.MESSAGE".equals(intent.getAction())) {
                // With no message_string, Gson returns null and onMessage fails on it; the catch
                // absorbs that.
                onMessage(context, new Gson().fromJson(intent.getStringExtra("message_string"), JSPushResult.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onMessage(Context context, JSPushResult push) throws Exception {
        // 4: a chat message, handed to an open ChatActivity
        if (push.getiType() == 4) {
            // cMsg holds the chat as JSON. optInt and optString give 0 and "" for missing keys.
            // Chat is neither stored nor notified.
            JSONObject chat = new JSONObject(push.getcMsg());
            Intent msgIntent = new Intent("android.intent.action.MY_RECEIVER");
            msgIntent.setPackage(context.getPackageName());
            msgIntent.putExtra("iMessageID", chat.optInt("iMessageID"));
            msgIntent.putExtra("iReceiverID", chat.optInt("iReceiverID"));
            msgIntent.putExtra("iSenderID", chat.optInt("iSenderID"));
            msgIntent.putExtra("cUserChiName", chat.optString("cUserChiName"));
            msgIntent.putExtra("cMessage", chat.optString("cMessage"));
            context.sendBroadcast(msgIntent);
            return;
        }
        Gson gson = new Gson();
        // One timestamp is shared by all rows of this push.
        String date = DateUtils.currentDate("yyyy-MM-dd HH:mm:ss");
        List<NormalPushList> infos = new ArrayList<NormalPushList>();
        if (push.getiType() == 1) {
            List<MsgPushList> rows = gson.fromJson(push.getcMsg(), JSMsgPushResult.class).getRows();
            for (MsgPushList row : rows) {
                // Message rows map to their title and content.
                infos.add(newInfo(push, row.getiID(), row.getcTitle(), row.getcContent(), date));
            }
            if (Global.msgPushDataList == null)
                Global.msgPushDataList = new ArrayList<MsgPushList>();
            Global.msgPushDataList.addAll(rows);
        } else if (push.getiType() == 2) {
            List<TaskPushList> rows = gson.fromJson(push.getcMsg(), JSTaskPushResult.class).getRows();
            for (TaskPushList row : rows) {
                // Task rows use the status description as the notification text.
                infos.add(newInfo(push, row.getiTaskID(), row.getcTaskName(), row.getcStatusDesc(), date));
            }
            if (Global.taskPushDataList == null)
                Global.taskPushDataList = new ArrayList<TaskPushList>();
            Global.taskPushDataList.addAll(rows);
        } else if (push.getiType() == 3) {
            List<InvitationPushList> rows = gson.fromJson(push.getcMsg(), JSInvitationPushResult.class).getRows();
            for (InvitationPushList row : rows) {
                // Invitation rows use the site as the notification text.
                infos.add(newInfo(push, row.getiInvitationID(), row.getcInvitationName(), row.getcSite(), date));
            }
            if (Global.invitationPushDataList == null)
                Global.invitationPushDataList = new ArrayList<InvitationPushList>();
            Global.invitationPushDataList.addAll(rows);
        }
        // Other iType values, or a push with no rows, end here without saving or notifying.
        if (infos.isEmpty())
            return;
        if (Global.myDBHelper == null) {
            // Created here when null, so a push that arrives first still has a database helper.
            Global.myDBHelper = new MySqliteHelper(context, "crm.db", null, 1);
        }
        PushDAO.addPushInfo(context, infos);
        // Only the first row's title and content are shown, however many rows arrived.
        showNotification(context, push.getiType(), infos.get(0).getcTitle(), infos.get(0).getcContent());
    }

    /**
     * Copies one row into the common record that PushDAO stores.
     */
    private NormalPushList newInfo(JSPushResult push, int id, String title, String content, String date) {
        NormalPushList info = new NormalPushList();
        info.setiType(push.getiType());
        info.setiUserID(push.getiUserID());
        info.setiPushMsgId(id);
        info.setcTitle(title);
        info.setcContent(content);
        info.setdDate(date);
        return info;
    }

    private void showNotification(Context context, int iType, String title, String content) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        // A channel is required from Android O on; creating an existing channel id again does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("push", "消息提醒", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "push");
        }
        Intent intent = new Intent(context, JumpToActivity.class);
        intent.putExtra("tiptype", iType);
        // Needed to start an activity from a receiver's context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code and the notification id are both iType, so a new push replaces the
        // earlier notification of the same type. FLAG_UPDATE_CURRENT refreshes its extras, and
        // FLAG_IMMUTABLE is required on newer Android versions.
        PendingIntent pi = PendingIntent.getActivity(context, iType, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(content)
                .setContentIntent(pi).setAutoCancel(true);
        nm.notify(iType, builder.build());
    }
}
