/*
 * Process-wide static state shared by the app's screens and receivers: server addresses, session
 * and login data, the current organisation, company and pushed-message lists, the database helper
 * and the push channel ids. Callers read and write these fields directly; PushMessageReceiver, for
 * example, sets the push ids, appends to the push lists and creates myDBHelper when it is null.
 * The static helpers cover the data directory, date parsing, package version, dp-to-pixel
 * conversion, screen size, the three dialog kinds and a list empty view.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorteren.cn31360.model.CompanyList;
import com.dorteren.cn31360.model.InvitationPushList;
import com.dorteren.cn31360.model.MsgPushList;
import com.dorteren.cn31360.model.TaskPushList;
import com.dorteren.cn31360.sql.MySqliteHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 全局变量及公用方法
 */
public class Global {

    /**
     * status starts as csOffline.
     */
    public enum ClientStatus {
        csOffline, csOnline
    }

    /**
     * 当前登录用户信息（保存在本地数据库 user 表中）
     */
    public static class UserLoginInfo {
        private String userId;
        private String userName;
        /**
         * kindName has a setter but no getter here.
         */
        private String kindName;
        private String className;
        private String password;
        private int auto;
        private String userLoginName;
        private String logoUrl;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setKindName(String kindName) {
            this.kindName = kindName;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public int getAuto() {
            return auto;
        }

        public void setAuto(int auto) {
            this.auto = auto;
        }

        public String getUserLoginName() {
            return userLoginName;
        }

        public void setUserLoginName(String userLoginName) {
            this.userLoginName = userLoginName;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public void setLogoUrl(String logoUrl) {
            this.logoUrl = logoUrl;
        }

        /** The user's organisation is the current one, Global.iOrgID (switched by changeCompany). */
        public int getiOrgID() {
            return Global.iOrgID;
        }

        public void setiOrgID(int iOrgID) {
            Global.iOrgID = iOrgID;
        }
    }

    // 服务器地址（serverAddr/serverAddrdf 以 ? 结尾，webAddr/mediaAddr 以 / 结尾）
    public static String serverAddr = "http://127.0.0.1:28360/api?";
    public static String serverAddrdf = "http://127.0.0.1:28360/api?";
    public static String webAddr = "http://127.0.0.1:28360/";
    public static String mediaAddr = "http://127.0.0.1:28360/";
    // 名片识别地址
    public static String bcrAddr = "http://127.0.0.1:28360/BCRService/BCR_VCF2?";

    public static final String key = "dcn31360key";
    public static final int appId = 31360;
    public static final int ver = 1;

    /**
     * The fields below are plain mutable statics with no locking. The push fields are written from
     * a broadcast receiver.
     */
    public static String sessionId = "";
    public static long timeDiff = 0;
    public static int userLogin = 0;
    public static boolean isSysLogin = false;
    public static ClientStatus status = ClientStatus.csOffline;
    public static UserLoginInfo userLoginInfo = new UserLoginInfo();
    public static int iUserID = 0;
    public static int iOrgID = 0;
    /**
     * Null until filled, so readers must check for null.
     */
    public static List<CompanyList> companyList = null;
    /**
     * Null until created. PushMessageReceiver creates it on demand when a push arrives.
     */
    public static MySqliteHelper myDBHelper = null;

    public static int svrClientVer = 0;
    public static String clientUrl = "";

    public static String pushChannelId = "";
    public static String pushUserId = "";
    /**
     * Each list stays null until the first push of its type. PushMessageReceiver then creates it
     * and only ever appends to it.
     */
    public static List<MsgPushList> msgPushDataList = null;
    public static List<TaskPushList> taskPushDataList = null;
    public static List<InvitationPushList> invitationPushDataList = null;

    /**
     * 数据目录，以 / 结尾，不存在时创建
     */
    public static String getDataPath() {
        // Built under the external storage root. The result of mkdirs is not checked, so the path
        // is returned whether or not the directory now exists.
        String path = Environment.getExternalStorageDirectory().getPath() + "/cn31360/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * 解析 yyyy-MM-dd HH:mm:ss，无法解析时返回 null
     */
    public static Date getDateTime(String str) {
        try {
            // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
            // thread-safe. A null string or a value without the time part throws, and the catch
            // turns that into null.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVerCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed package lookup gives 0 for the code here and "" for the name below.
            return 0;
        }
    }

    public static String getVerName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getAndroid_Id(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds half up for positive values, e.g. 3dp at density 1.5
        // gives 4.5 + 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Both size helpers read the default display's metrics and return pixels.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * 等待框，由调用方 dismiss
     */
    public static AlertDialog showWaitDlg(Context context, String msg) {
        // Not cancelable, so the back key cannot close it. It is returned as an AlertDialog, its
        // superclass.
        ProgressDialog dlg = new ProgressDialog(context);
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setMessage(msg);
        dlg.setCancelable(false);
        dlg.show();
        return dlg;
    }

    /**
     * The OK button only dismisses; the dialog stays cancelable by default.
     */
    public static void showMsgDlg(Context context, String msg) {
        new AlertDialog.Builder(context).setTitle("提示").setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    public static ProgressDialog showProgressDlg(Context context, String msg, int max, int progress) {
        // Horizontal bar starting at progress out of max. The caller updates it and dismisses it.
        ProgressDialog dlg = new ProgressDialog(context);
        dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dlg.setMessage(msg);
        dlg.setMax(max);
        dlg.setProgress(progress);
        dlg.setCancelable(false);
        dlg.show();
        return dlg;
    }

    /**
     * 列表无数据时显示的提示
     */
    public static View getEmptyView(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts GONE so it stays hidden until something shows it, such as
        // AdapterView.setEmptyView when the adapter is empty. The caller must add it to a parent.
        tv.setVisibility(View.GONE);
        return tv;
    }
}
