/*
 * Drives app start-up. It prepares the data folder and shared settings, asks the server for its
 * clock, then runs a device login, an optional client upgrade and a user login before moving to
 * the next screen. Control passes through chained async callbacks in a fixed order: syncTime, then
 * login, then updateApplication, then either update or userLogin, and finally one of the index,
 * web-detail, login or photo screens. Each step passes its results on through instance fields and
 * the static Global and DcnGlobalVar holders, so each step relies on the earlier ones having
 * filled them. Many failures finish this activity and open LoginActivity.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.dorteren.cn31360.model.JSAuthResult;
import com.dorteren.cn31360.model.JSLoginResult;
import com.dorteren.cn31360.model.JSUpdateResult;
import com.dorteren.cn31360.model.SvrTime;
import com.dorteren.cn31360.sql.MySqliteHelper;
import com.dorteren.cn31360.sql.SystemDAO;
import com.dorteren.cn31360.util.ImageUtil;
import com.dorteren.cn31360.util.SyncTime;
import com.dorteren.commpv1.DcnParams.AuthParams;
import com.dorteren.commpv1.DcnParams.DcnGlobalVar;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnHttpConnection;
import dcn.libs.Utils.SystemInfo;
import dcn.libs.Utils.XsAppUtils;

import digicloud.DCNEH.DCNEH;

import java.io.File;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InitActivity extends Activity {
    /**
     * Created in onStartDownload of update and then used by the later progress callbacks. It stays
     * null until a download has started, which is why onError checks it.
     */
    ProgressDialog progressDialog;
    /**
     * Filled by the login response and read afterwards by updateApplication, so updateApplication
     * must only run after login has parsed a successful result.
     */
    JSLoginResult jsLoginResult;
    JSUpdateResult jsUpdateResult;
    JSAuthResult jsAuthResult;
    /**
     * Kept in a field so the retry buttons of its own error dialog can pass the same callback
     * object back to syncTime.
     */
    SyncTime.OnSyncTime syncTimeObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        // The helper lives in static Global, so it is built only on the first start of the process
        // and reused when this activity is created again.
        if (Global.myDBHelper==null){
            Global.myDBHelper = new MySqliteHelper(this, "crm.db", null, 1);
        }

        // Stored in the shared DcnGlobalVar holder before the first request is issued from this
        // activity.
        DcnGlobalVar.setAndroidId(Global.getAndroid_Id(this));
        DcnGlobalVar.setAppId(Global.appId);
        DcnGlobalVar.setKey(Global.key);

        // Must run before update, which writes the downloaded package into the data path.
        initPath();

        syncTimeObj=new SyncTime.OnSyncTime() {
            @Override
            public void onSyncSuccess(Date dt) {
                // syncTime has already applied this date before calling back, so after storing the
                // offset the device login starts.
                updateTime(dt);
                login();
            }

            @Override
            public void onSyncError(int errorCode, Exception ex) {
                // Both buttons retry. The positive one first requires a saved auto-login and
                // otherwise leaves for LoginActivity, while the negative one resyncs without that
                // check.
                new AlertDialog.Builder(InitActivity.this).setTitle("网络不给力").setMessage("重新登录？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (SystemDAO.autoLogin(InitActivity.this)){
                                    syncTime(syncTimeObj);
                                }else{
                                    Intent intent = new Intent(InitActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }).setNegativeButton("重新登录",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        syncTime(syncTimeObj);
                    }
                }).show();
            }
        };

        // Starts the chain; every later step in this activity is triggered from callbacks of this
        // request.
        syncTime(syncTimeObj);

    }


    private void initPath(){
        // Creates the data folder, including missing parents, only when it does not exist yet; the
        // result of mkdirs is not checked.
        File _file = new File(Global.getDataPath());
        if (!_file.exists()){
            _file.mkdirs();
        }

        ImageUtil.initPath();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.init, menu);
        // Returning true makes the inflated init menu show.
        return true;
    }

    /**
     * Fetches the server time and reports through the given callback. A parsed date is reported as
     * success, a null date reports -998, and any exception while parsing reports -999; transport
     * errors pass the library's code through. A null callback drops the result silently.
     */
    private void syncTime(final SyncTime.OnSyncTime onSyncTime) {

        DcnHttpConnection.AsyncHttpGetStr(Global.serverAddrdf + "action=getSvrTime", new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
            @Override
            public void onError(int errorCode, Exception ex) {
                ex.printStackTrace();
                if (onSyncTime!=null){
                    onSyncTime.onSyncError(errorCode,ex);
                }
            }

            @Override
            public void onDone(String str) {
                Log.i("time=", str);
                try {
                    Gson gson = new Gson();
                    SvrTime svrTime = gson.fromJson(str, SvrTime.class);

                    Date dt = Global.getDateTime(svrTime.getTime());

                    // A null date from Global.getDateTime is reported as code -998 instead of
                    // being used.
                    if (dt!=null){
                        updateTime(dt);
                        if (onSyncTime!=null) {
                            onSyncTime.onSyncSuccess(dt);
                        }
                    }else{
                        if (onSyncTime!=null){
                            onSyncTime.onSyncError(-998,new Exception("Date Formate Error!"));
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (onSyncTime!=null){
                        onSyncTime.onSyncError(-999, ex);
                    }
                }
            }
        });
    }

    /**
     * Device-level login that must follow a successful time sync. On a zero result it stores the
     * session and continues with updateApplication; any failure shows a network toast and opens
     * LoginActivity.
     */
    private void login(){
        // Keep this before the AuthParams construction, so the offset from updateTime is already
        // in DcnGlobalVar when the parameters are built.
        DcnGlobalVar.setTimeDiff(Global.timeDiff);
        AuthParams ap = new AuthParams();

        // The query carries protocol version, installed version code, app id and the encrypted
        // device data, with Time and Hash taken from the same AuthParams instance so they match
        // each other.
        DcnHttpConnection.AsyncHttpGetStr(Global.serverAddr + "action=login" +
                        "&Ver=" + String.valueOf(Global.ver) +
                        "&ClientVer=" + String.valueOf(Global.getVerCode(this)) +
                        "&AppId=" + String.valueOf(Global.appId) +
                        "&Data=" + ap.getEncryptDeviceInfo() +
                        "&Time=" + ap.getTime() +
                        "&Hash=" + ap.getHash(),
                new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
                    @Override
                    public void onDone(String str) {
                        try {
                            Gson gson = new Gson();
                            jsLoginResult = gson.fromJson(str, JSLoginResult.class);

                            // A non-zero result is turned into an exception carrying the server
                            // message, so it takes the same toast-and-LoginActivity path as a
                            // parse failure.
                            if (jsLoginResult.getResult() != 0) {
                                throw new Exception(jsLoginResult.getMsg());
                            }

                            // The session is kept twice: as an int in DcnGlobalVar and as text in
                            // Global.sessionId. The text form later goes into the userLogin URL
                            // and the uk parameter of the web pages.
                            DcnGlobalVar.setSession(jsLoginResult.getSession());
                            Global.sessionId=Integer.toString(jsLoginResult.getSession());

                            // Safe to call here only because jsLoginResult was set and checked
                            // above.
                            updateApplication();

                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(),"网络不给力",Toast.LENGTH_LONG).show();
                            ex.printStackTrace();

                            Intent intent = new Intent(InitActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onError(int errorCode, Exception ex) {
                        Toast.makeText(getApplicationContext(),"网络不给力",Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(InitActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();

                    }
                });
    }

    /**
     * Logs the saved user in when SystemDAO.autoLogin allows it, then routes by the server's
     * answer; otherwise it opens InitPhotoActivity. It depends on Global.sessionId from login.
     */
    private void userLogin(){
        if (SystemDAO.autoLogin(this)){

            String sysInfo = SystemInfo.getBriefSystemInfo(this);
            // Credentials are read only inside the autoLogin branch. The auto flag is captured now
            // and written back onto userLoginInfo after a successful response.
            final String pwd=Global.userLoginInfo.getPassword();
            final String loginName=Global.userLoginInfo.getUserLoginName();
            final int auto=Global.userLoginInfo.getAuto();

            RequestParams rp = new RequestParams();

            Map<String, String> params = new HashMap<String, String>();
            params.put("action", "userlogin");
            params.put("cLogin", loginName);
            // Sends the organisation id held before this request; on success it is replaced by the
            // server's value.
            params.put("iOrgID",String.valueOf(Global.iOrgID));

            // The password is AES-encrypted with the same rp.getTime() value that is sent as Time
            // in the URL.
            params.put("cPassword", DCNEH.getAESEncryptStr(pwd,rp.getTime()));
            params.put("sysInfo", sysInfo);

            // Posted as UTF-8 form fields with a 15000 ms timeout, while the session, Time and
            // Hash travel in the query string.
            DcnHttpConnection.AsyncHttpPostStr(Global.serverAddr + "Session="+ Global.sessionId +
                    "&Time=" + rp.getTime() +
                    "&Hash=" + rp.getHash(), params, "utf-8", 15000, null, new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
                @Override
                public void onError(int errorCode, Exception ex) {
                    CheckError.handleExceptionError(InitActivity.this,errorCode,ex);

                    Intent intent = new Intent(InitActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onDone(String str) {
                    try {
                        Gson gson = new Gson();
                        jsAuthResult = gson.fromJson(str, JSAuthResult.class);

                        if (jsAuthResult.getResult() == 0) {
                            Global.userLoginInfo.setUserId(jsAuthResult.getiUserID());
                            Global.userLoginInfo.setiOrgID(jsAuthResult.getiOrgID());

                            // parseInt throws NumberFormatException for a non-numeric user id,
                            // which lands in the catch below with an error dialog.
                            Global.iUserID=Integer.parseInt(jsAuthResult.getiUserID());
                            Global.companyList=jsAuthResult.getCompanyList();
                            Global.iOrgID=jsAuthResult.getiOrgID();

                            Global.userLogin=1;

                            Global.userLoginInfo.setAuto(auto);


                            // Called after the user id and organisation have been set on
                            // userLoginInfo.
                            SystemDAO.bindingUser(InitActivity.this);

                            Global.status= Global.ClientStatus.csOnline;

                            // Routing order: an inactive account ('N') opens the activation page
                            // with request 2002, then a null or empty company list opens
                            // organisation creation with 2001, otherwise IndexActivity. The first
                            // two do not finish, so this activity stays to receive the result. A
                            // null cStatus throws here and ends in the catch.
                            if (jsAuthResult.getcStatus().equals("N")) {
                                Intent intent = new Intent(InitActivity.this, DetailActivity.class);
                                intent.putExtra("webUrl", Global.webAddr +
                                        "Wx/UserActive.aspx?App=1" +
                                        "&uk=" + Global.sessionId
                                );
                                startActivityForResult(intent, 2002);

                            } else if (Global.companyList == null || Global.companyList.size() < 1) {
                                Intent intent = new Intent(InitActivity.this, DetailActivity.class);
                                intent.putExtra("webUrl", Global.webAddr +
                                        "CRM/Mobile/OrgCreate.aspx?App=1" +
                                        "&uk=" + Global.sessionId
                                );
                                startActivityForResult(intent, 2001);
                            } else {
                                Intent intent = new Intent(InitActivity.this, IndexActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        }else {
                            // A non-zero result sends the user to LoginActivity without a message.
                            Intent intent = new Intent(InitActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Global.showMsgDlg(InitActivity.this,"用户名密码验证失败，请重新输入！");

                        Intent intent = new Intent(InitActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            });
        }else{

            // Without a saved auto-login, the user login is skipped and InitPhotoActivity opens.
            Intent intent = new Intent(InitActivity.this, InitPhotoActivity.class);
            startActivity(intent);
            finish();

        }


    }



    /**
     * Decides on upgrading from the login result. When the installed version code is lower than
     * the server's ClientVer, forceUpdate 1 downloads at once and any other value asks first;
     * otherwise it goes straight to userLogin. Example: installed 12, server 13 and forceUpdate 0
     * show the dialog, whose confirm downloads and whose cancel continues with userLogin.
     */
    private void updateApplication(){
        try {

            String msg = "";

            if (jsLoginResult.getUpdateContent()!=null) {
                // UpdateContent is Base64 of UTF-8 text that is appended to the dialog message; a
                // null value leaves the message empty.
                msg = new String(Base64.decode(jsLoginResult.getUpdateContent(), Base64.DEFAULT), "UTF-8");
            }


            Global.svrClientVer = jsLoginResult.getClientVer();



            // A null ClientUrl makes decode throw, which ends in the catch and opens
            // LoginActivity.
            Global.clientUrl = URLDecoder.decode(jsLoginResult.getClientUrl(), "UTF-8");


            if (Global.getVerCode(this)<Global.svrClientVer) {

                if (jsLoginResult.getForceUpdate()==1){
                    update();

                } else {

                    AlertDialog.Builder infbuilder = new AlertDialog.Builder(this);
                    // Not cancelable, so back cannot dismiss it; one of the two buttons must be
                    // chosen and the flow always goes on.
                    infbuilder.setCancelable(false)
                            .setMessage("有新版本，是否现在升级？\n"+msg)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    update();
                                }
                            });

                    infbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            userLogin();
                        }
                    });
                    infbuilder.create();
                    infbuilder.show();
                }
            }else{
                userLogin();
            }
        }catch(Exception ex){
            ex.printStackTrace();

            Intent intent = new Intent(InitActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Makes the same version decision as updateApplication, but from a fresh JSUpdateResult
     * fetched with action=update and the current session. A non-zero result shows the server
     * message, hands the code to CheckError and leaves the user on this screen; parse and network
     * failures open LoginActivity.
     */
    private void updateApp() {
        RequestParams rp = new RequestParams();

        DcnHttpConnection.AsyncHttpGetStr(Global.serverAddrdf + "action=update" +
                        "&Session=" + Global.sessionId +
                        "&Time=" + rp.getTime() +
                        "&Hash=" + rp.getHash(),
                new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
                    @Override
                    public void onDone(String str) {
                        try {
                            Gson gson = new Gson();
                            jsUpdateResult = gson.fromJson(str, JSUpdateResult.class);

                            if (jsUpdateResult.getResult()==0){
                                String msg="";
                                if (jsUpdateResult.getUpdateContent()!=null) {
                                    msg = new String(Base64.decode(jsUpdateResult.getUpdateContent(), Base64.DEFAULT), "UTF-8");
                                }

                                Global.svrClientVer=jsUpdateResult.getClientVer();

                                // As in updateApplication, a null ClientUrl throws here and takes
                                // the catch path.
                                Global.clientUrl = URLDecoder.decode(jsUpdateResult.getClientUrl(), "UTF-8");

                                if (Global.getVerCode(InitActivity.this)<Global.svrClientVer) {

                                    if (jsUpdateResult.getForceUpdate()==1){
                                        update();

                                    } else {

                                        AlertDialog.Builder infbuilder = new AlertDialog.Builder(InitActivity.this);
                                        infbuilder.setCancelable(false)
                                                .setMessage("有新版本，是否现在升级？\n"+msg)
                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        update();
                                                    }
                                                });

                                        infbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                userLogin();
                                            }
                                        });
                                        infbuilder.create();
                                        infbuilder.show();
                                    }
                                }else{
                                    userLogin();
                                }
                            }else{
                                Global.showMsgDlg(InitActivity.this, jsUpdateResult.getMsg());
                                CheckError.handleSvrErrorCode(InitActivity.this,jsUpdateResult.getResult(),jsUpdateResult.getMsg());
                            }

                        }catch(Exception ex){
                            Toast.makeText(getApplicationContext(),"网络不给力",Toast.LENGTH_LONG).show();
                            ex.printStackTrace();

                            Intent intent = new Intent(InitActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onError(int errorCode, Exception ex) {
                        Toast.makeText(getApplicationContext(),"网络不给力",Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(InitActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
    }



    /**
     * Downloads the package from Global.clientUrl to new.apk in the data path, showing progress in
     * kilobytes. On success the file goes to XsAppUtils.updateApk; on failure a message is shown
     * and start-up continues with userLogin.
     */
    private void update(){


        DcnHttpConnection.AsyncHttpDownFileWithProgress(Global.clientUrl,
                Global.getDataPath() + "new.apk", true,
                new DcnHttpConnection.OnDownLoadListener() {
                    @Override
                    public void onStartDownload(String fileName, long fileSize) {
                        // The int cast applies to fileSize before dividing, and sizes are
                        // truncated. A 5,242,880-byte file shows 5 in the text with a maximum of
                        // 5120 KB, while 1.9 MB shows as 1.
                        progressDialog = Global.showProgressDlg(InitActivity.this, "正在下载最新版客户端,共" +
                                (int) fileSize / (1024*1024) + "M，请稍等...", (int) fileSize / 1024, 0);
                    }

                    @Override
                    public void onFinishDownload(long totalRecviceSize) {
                        // The final progress is set before dismissing, so the bar reaches the
                        // total.
                        progressDialog.setProgress((int) totalRecviceSize / 1024);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onDownloading(long recviceSize) {
                        progressDialog.setProgress((int) recviceSize / 1024);
                    }
                }, new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseDownFile() {

                    @Override
                    public void onError(int errorCode, Exception ex) {
                        ex.printStackTrace();
                        // The dialog is still null when the error happens before onStartDownload.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Global.showMsgDlg(InitActivity.this, "无法获取升级包" + ex.getMessage());
                        CheckError.handleExceptionError(InitActivity.this, errorCode, ex);
                        // Start-up goes on with the installed version after a failed download.
                        userLogin();
                    }

                    @Override
                    public void onDone(boolean isSuccess) {
                        if (isSuccess) {
                            XsAppUtils.updateApk(InitActivity.this,Global.getDataPath() + "new.apk");
                        } else {
                            Global.showMsgDlg(InitActivity.this, "无法获取升级包");
                            userLogin();
                        }
                    }
                });
    }


    /**
     * Stores server time minus local time in milliseconds. If the server says 10:00:05 while the
     * device reads 10:00:00, the offset is 5000; a negative value means the device clock is ahead.
     */
    private void updateTime(Date dt){
        Global.timeDiff=dt.getTime()-new Date().getTime();
        DcnGlobalVar.setTimeDiff(Global.timeDiff);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes 1001 and 1002 go to resolverResult, which decides by request code, and 9001
        // restarts userLogin. The two checks are independent, and any other code leaves this
        // activity as it is.
        if (resultCode == 1001 || resultCode == 1002) {
            ContentResolver cr = this.getContentResolver();
            resolverResult(data, cr ,requestCode);
        }

        if (resultCode == 9001){
            userLogin();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }




    /**
     * Only the request code decides here; codes other than 2001 and 2002 leave the activity open.
     */
    private void resolverResult(Intent data, ContentResolver cr, int requestCode) {
        // Back from the user-activation or organisation-creation page: log in again
        if (requestCode == 2001 || requestCode == 2002) {
            Intent intent = new Intent(InitActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
