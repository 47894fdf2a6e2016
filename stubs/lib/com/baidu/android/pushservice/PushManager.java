/*
 * Stand-in for the Baidu push SDK's PushManager (com.baidu.android.pushservice, not served by
 * Maven): own code written from IndexActivity's call. Binding is done at once on this device.
 *
 * Contract with the app's push receiver (com.dorteren.cn31360.PushMessageReceiver, declared in
 * the manifest for these actions), broadcasts sent with setPackage(the app's package):
 * - bind: action "com.baidu.android.pushservice.action.RECEIVE", String extra "method" =
 *   "method_bind", int extra "error_msg" = 0 (nonzero, here 1, when startWork got no api key;
 *   then "content" holds no response_params), String extra "content" =
 *   {"response_params":{"appid":"..","channel_id":"..","user_id":".."}} (values are Strings,
 *   the same for the same device, package and api key).
 * - message: action "com.baidu.android.pushservice.action.MESSAGE", String extra
 *   "message_string" = the pushed text. Not sent from here: a run or test sends it in the
 *   service's place.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class PushManager {

    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

    /** loginType 0: apiKey is the application's api key. */
    public static void startWork(Context context, int loginType, String apiKey) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("method", "method_bind");
        JSONObject content = new JSONObject();
        try {
            if (apiKey == null || apiKey.length() == 0) {
                intent.putExtra("error_msg", 1);
            } else {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                UUID app = UUID.nameUUIDFromBytes(apiKey.getBytes("UTF-8"));
                UUID device = UUID.nameUUIDFromBytes((context.getPackageName() + "|" + apiKey + "|" + androidId).getBytes("UTF-8"));
                JSONObject params = new JSONObject();
                params.put("appid", String.valueOf((app.getMostSignificantBits() & Long.MAX_VALUE) % 10000000L));
                params.put("channel_id", String.valueOf(device.getMostSignificantBits() & Long.MAX_VALUE));
                params.put("user_id", String.valueOf(device.getLeastSignificantBits() & Long.MAX_VALUE));
                content.put("response_params", params);
                intent.putExtra("error_msg", 0);
            }
        } catch (JSONException e) {
            intent.putExtra("error_msg", 1);
        } catch (java.io.UnsupportedEncodingException e) {
            intent.putExtra("error_msg", 1);
        }
        intent.putExtra("content", content.toString());
        context.sendBroadcast(intent);
    }
}
