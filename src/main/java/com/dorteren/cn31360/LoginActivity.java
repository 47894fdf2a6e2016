/*
 * Signs a user in through up to two asynchronous server calls and then routes the app to its next
 * screen. When Global.isSysLogin is false, login() first obtains a session with a signed GET,
 * stores it in DcnGlobalVar and Global.sessionId, and only then calls userLogin(); otherwise
 * userLogin() runs at once with the existing Global.sessionId. userLogin() posts the normalised
 * user name and an AES-encrypted password, copies the reply into Global, and opens an activation
 * page, an organisation-creation page or the next screen. Leaving by the back key takes two
 * presses within two seconds, coordinated through isExit and mHandler.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorteren.cn31360.model.JSAuthResult;
import com.dorteren.cn31360.model.JSLoginResult;
import com.dorteren.cn31360.model.JSResult;
import com.dorteren.cn31360.sql.SystemDAO;
import com.dorteren.commpv1.DcnParams.AuthParams;
import com.dorteren.commpv1.DcnParams.DcnGlobalVar;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnHttpConnection;
import dcn.libs.Utils.SystemInfo;

import digicloud.DCNEH.DCNEH;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity {

    Button buttonLogin;
    EditText editTextUserId;
    EditText editTextPassword;
    CheckBox checkBoxAuto;

    TextView textView1;
    TextView textViewForgetPwd;

    AlertDialog waitDialog;

    /**
     * Hold the most recently parsed server replies; each is overwritten inside its network
     * callback and read only there.
     */
    JSLoginResult jsLoginResult;
    JSAuthResult jsAuthResult;
    JSResult jsResult;

    Intent intentLogin;

    /**
     * True only during the two seconds after a first back press; set by exit() and cleared by
     * mHandler.
     */
    private boolean isExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        buttonLogin = (Button) findViewById(R.id.buttonInfo);
        editTextUserId = (EditText) findViewById(R.id.editTextUserId);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        checkBoxAuto = (CheckBox) findViewById(R.id.checkBox1);
        textView1 = (TextView) findViewById(R.id.textView3);
        textViewForgetPwd = (TextView) findViewById(R.id.textView4);

        // The agreement link is built from Global.mediaAddr; the LinkMovementMethod set next is
        // what makes the anchor respond to taps rather than render as plain styled text.
        textView1.setText(Html.fromHtml("通过登录，即表示我可以接受数云CRM的<a href=\""
                + Global.mediaAddr + "ci/Agreement.html\">服务条款和隐私政策</a> "));
        textView1.setMovementMethod(LinkMovementMethod.getInstance());

        textViewForgetPwd.setText(Html.fromHtml("<a href=\"" + Global.mediaAddr
                + "CRM/mobile/ForgetPassword.aspx\">忘记密码</a> "));
        textViewForgetPwd.setMovementMethod(LinkMovementMethod.getInstance());

        // With Global.isSysLogin set, a session is taken to exist already and only the user login
        // runs; otherwise login() fetches a session first and chains into userLogin() on success.
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if (Global.isSysLogin) {
                        userLogin();
                    } else {
                        login();
                    }
            }
        });
        // Prefills the user name once at creation; the password field is never prefilled.
        autoComplate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    private void autoComplate() {
        // Copies the name already held in Global.userLoginInfo only when SystemDAO reports a
        // stored record, so a first run leaves the field empty.
        if (SystemDAO.isExist(LoginActivity.this)) {
            editTextUserId.setText(Global.userLoginInfo.getUserLoginName());

        }
    }

    /**
     * Posts the number to Global.serverAddrdf, signed with the current session, time and hash;
     * only a reply with result 0 and msg "1" stays silent, while every other reply brings up the
     * failure dialog.
     */
    private void checkMobile(String cMobile) {


            RequestParams rp = new RequestParams();

            Map<String, String> params = new HashMap<String, String>();

            params.put("action", "checkMobile");
            params.put("cMobileNO", cMobile);

            DcnHttpConnection.AsyncHttpPostStr(Global.serverAddrdf + "Session="
                    + Global.sessionId + "&Time=" + rp.getTime() + "&Hash="
                    + rp.getHash(), params, "utf-8", 15000, null,
                    new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
                        @Override
                        public void onError(int errorCode, Exception ex) {
                            Log.e("LoginAuth", ex.getMessage());
                            Global.showMsgDlg(LoginActivity.this, "网络通讯失败!");
                            CheckError.handleExceptionError(LoginActivity.this,
                                    errorCode, ex);

                        }

                        @Override
                        public void onDone(String str) {
                            try {
                                Gson gson = new Gson();
                                jsResult = gson
                                        .fromJson(
                                                str,
                                                JSResult.class);
                                // Example: result 0 with msg "1" shows nothing, result 0 with msg
                                // "0" shows the dialog, and result 3 shows the same dialog; a
                                // parse failure or null msg lands in the catch and shows a toast
                                // instead.
                                if (jsResult.getResult() == 0) {
                                    if(!jsResult.getMsg().equals("1")){
                                        Global.showMsgDlg(LoginActivity.this,
                                                "用户名密码验证失败，请重新输入！");
                                    }
                                } else {
                                    Global.showMsgDlg(LoginActivity.this,
                                            "用户名密码验证失败，请重新输入！");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Toast.makeText(getApplicationContext(), "网络不给力",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
    }

    /**
     * Accepts exactly eleven digits with a leading 1: "13800000000" matches, while "1380000000"
     * (ten digits) and "23800000000" do not. The anchors make find() behave as a whole-string
     * match.
     */
    private boolean isMobileNo(String value) {
        String regExp = "^[1][0-9]{10}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(value);
        return m.find();
    }

    /**
     * Without a "tiptype" extra (read as -1) the screen was the app's entry point, so
     * IndexActivity is started; otherwise the original intent goes back to the caller with
     * RESULT_OK.
     */
    private void isTipsLogin() {

        Intent data = getIntent();
        int type = data.getIntExtra("tiptype", -1);

        if (type == -1) {
            intentLogin = new Intent(this, IndexActivity.class);
            this.startActivity(intentLogin);
            this.finish();
        } else {
            setResult(RESULT_OK, data);
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false after exit() stops the default back handling, so the activity is not
        // finished on the first press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A first press sets isExit, shows a hint and schedules a reset 2000 ms later. A second press
     * inside that window opens the home screen and then ends the whole process with
     * System.exit(0).
     */
    public void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序",
                    Toast.LENGTH_SHORT).show();
            // 利用handler延迟发送更改状态信息
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            System.exit(0);
        }
    }

    /**
     * Created during instance initialisation, so it runs on the thread that builds the activity;
     * its only job is to clear isExit when the delayed message from exit() arrives.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }

    };

    private void login() {

        // The clock offset is pushed to DcnGlobalVar before AuthParams is created and read for
        // Time and Hash.
        DcnGlobalVar.setTimeDiff(Global.timeDiff);
        AuthParams ap = new AuthParams();
        // Signed GET carrying the protocol version, the client version code, the app id and the
        // encrypted device data; the reply is expected as JSON for JSLoginResult.
        DcnHttpConnection.AsyncHttpGetStr(Global.serverAddr
                        + "action=login" + "&Ver="
                        + Global.ver
                        + "&ClientVer="
                        + Global.getVerCode(this)
                        + "&AppId=" + Global.appId + "&Data="
                        + ap.getEncryptDeviceInfo() + "&Time="
                        + ap.getTime() + "&Hash=" + ap.getHash(),
                new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
                    @Override
                    public void onDone(String str) {
                        try {
                            Gson gson = new Gson();
                            jsLoginResult = gson
                                    .fromJson(str, JSLoginResult.class);
                            // A non-zero result is turned into an exception, so server rejection,
                            // malformed JSON and a null parse all end in the single toast below.
                            if (jsLoginResult.getResult() != 0) {
                                throw new Exception(jsLoginResult.getMsg());
                            }
                            // The session is stored twice: as an int in DcnGlobalVar and as a
                            // string in Global.sessionId, which later URLs such as the one in
                            // userLogin() read.
                            DcnGlobalVar.setSession(jsLoginResult.getSession());
                            Global.sessionId = Integer.toString(jsLoginResult
                                    .getSession());

                            // Reached only when the response parses with result 0. Any failure ends in the toast
                            // and the user login is not attempted.
                            userLogin();

                        } catch (Exception ex) {

                            Toast.makeText(getApplicationContext(), "网络不给力",
                                    Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int errorCode, Exception ex) {
                        // No wait dialog is open on this path, so the failure only shows a toast.
                        Toast.makeText(getApplicationContext(), "网络不给力",
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void userLogin() {

            // The wait dialog opened here is dismissed on every outcome in the callback below:
            // network error, success, rejection and parse failure.
            waitDialog = Global.showWaitDlg(LoginActivity.this,
                    "正在登录，请耐心等待");

            String sysInfo = SystemInfo.getBriefSystemInfo(this);
            RequestParams rp = new RequestParams();
            // Both values are captured as final before the request so the callback saves exactly
            // what was sent. trim() then replaceAll(" ", "") strips every space, e.g. " ab c "
            // becomes "abc".
            final String Password = editTextPassword.getText().toString().trim()
                    .replaceAll(" ", "");
            final String UserLoginName = editTextUserId.getText().toString().trim()
                    .replaceAll(" ", "");
            // Stored as 1 or 0 in Global.userLoginInfo only when the login succeeds.
            final int Auto = checkBoxAuto.isChecked() ? 1 : 0;

            Map<String, String> params = new HashMap<String, String>();

            params.put("action", "userlogin");
            params.put("cLogin", editTextUserId.getText().toString().trim()
                    .replaceAll(" ", ""));
            params.put("iStudentID", "0");

            String pw = editTextPassword.getText().toString().trim()
                    .replaceAll(" ", "");
            // The password never travels in plain text; it is encrypted with
            // DCNEH.getAESEncryptStr, which is given rp.getTime(), the same source as the Time
            // parameter in the URL.
            params.put("cPassword", DCNEH.getAESEncryptStr(pw, rp.getTime()));
            params.put("sysInfo", sysInfo);

            // POST signed with the session from login() or an earlier sign-in, with a 15000 ms
            // timeout.
            DcnHttpConnection.AsyncHttpPostStr(Global.serverAddr + "Session="
                    + Global.sessionId + "&Time=" + rp.getTime() + "&Hash="
                    + rp.getHash(), params, "utf-8", 15000, null,
                    new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
                        @Override
                        public void onError(int errorCode, Exception ex) {
                            Global.showMsgDlg(LoginActivity.this, "网络通讯失败!");
                            CheckError.handleExceptionError(LoginActivity.this,
                                    errorCode, ex);
                            waitDialog.dismiss();
                        }

                        @Override
                        public void onDone(String str) {
                            try {
                                Gson gson = new Gson();
                                jsAuthResult = gson
                                        .fromJson(
                                                str,
                                                JSAuthResult.class);
                                // getiUserID() is a string parsed with Integer.parseInt; a
                                // non-numeric id throws and falls into the catch, which reports a
                                // credential failure.
                                if (jsAuthResult.getResult() == 0) {
                                    Global.userLoginInfo.setUserId(jsAuthResult.getiUserID());
                                    Global.userLoginInfo.setiOrgID( jsAuthResult.getiOrgID());
                                    Global.iUserID = Integer.parseInt(jsAuthResult.getiUserID());
                                    Global.companyList = jsAuthResult.getCompanyList();
                                    Global.iOrgID = jsAuthResult.getiOrgID();

                                    Global.userLoginInfo.setPassword(Password);
                                    Global.userLoginInfo.setAuto(Auto);
                                    Global.userLoginInfo.setUserLoginName(UserLoginName);
                                    // From here Global marks the client as online and logged in,
                                    // even when the user is then sent to activation or
                                    // organisation creation.
                                    Global.status = Global.ClientStatus.csOnline;
                                    Global.userLogin = 1;
                                    waitDialog.dismiss();

                                    // 账号未激活时打开激活页面
                                    if (jsAuthResult.getcStatus().equals("N")) {
                                        Intent intent = new Intent(
                                                LoginActivity.this,
                                                DetailActivity.class);
                                        intent.putExtra(
                                                "webUrl",
                                                Global.webAddr
                                                        + "Wx/UserActive.aspx?App=1" + "&uk=" + Global.sessionId);
                                        LoginActivity.this.startActivityForResult(intent, 2002);
                                    } else {
                                        // A null or empty company list means the account has no
                                        // organisation yet, so the creation page opens under
                                        // request code 2001.
                                        if (Global.companyList == null || Global.companyList
                                                .size() < 1) {
                                            Intent intent = new Intent(
                                                    LoginActivity.this,
                                                    DetailActivity.class);
                                            intent.putExtra(
                                                    "webUrl",
                                                    Global.webAddr
                                                            + "CRM/Mobile/OrgCreate.aspx?App=1" + "&uk=" + Global.sessionId);
                                            LoginActivity.this
                                                    .startActivityForResult(
                                                            intent, 2001);
                                        } else {
                                            // The user is bound through SystemDAO before
                                            // isTipsLogin() finishes this screen.
                                            SystemDAO
                                                    .bindingUser(LoginActivity.this);
                                            isTipsLogin();

                                        }
                                    }
                                } else {
                                    Global.showMsgDlg(LoginActivity.this,
                                            "用户名密码验证失败，请重新输入！");
                                    waitDialog.dismiss();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Global.showMsgDlg(LoginActivity.this,
                                        "用户名密码验证失败，请重新输入！");
                                waitDialog.dismiss();
                            }
                        }
                    });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 1001 or RESULT_CANCELED, e.g. the creation page left with request 2001, only
        // shows a reminder toast. Result 9001 repeats userLogin() with the fields as they now
        // stand.
        if (resultCode == 1001 || resultCode == RESULT_CANCELED) {
            ContentResolver cr = getContentResolver();
            resolverResult(data, cr, requestCode);
        }

        if (resultCode == 9001) {
            userLogin();
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * data and cr are not read; only the request code picks the toast, and codes other than 2001
     * and 2002 show nothing.
     */
    private void resolverResult(Intent data, ContentResolver cr, int requestCode) {
        if (requestCode == 2001) {
            Toast.makeText(getApplicationContext(), "请创建公司", Toast.LENGTH_LONG).show();

        }
        if (requestCode == 2002) {
            Toast.makeText(getApplicationContext(), "请激活账号", Toast.LENGTH_LONG).show();
        }
    }


}
