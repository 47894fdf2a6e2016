/*
 * Runs the app's main screen: a five-tab bottom bar whose radio buttons switch fragments through
 * FragmentTabAdapter, with push service registration at creation. On each new intent it makes sure
 * the shared database helper exists. It then either sends the user to LoginActivity or, when
 * already logged in, selects the first tab for a push tip type and clears the matching cached push
 * list. Results for request 3001 lead to a process exit, a logout or a company switch. Logout
 * posts a Logout request and, on every outcome, opens LoginActivity, clears the stored login and
 * finishes. A company switch posts changeCompany and, on success, saves the new org id and
 * restarts through JumpToActivity.
 */
package com.dorteren.cn31360;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.dorteren.cn31360.adapter.FragmentTabAdapter;
import com.dorteren.cn31360.fragment.AddFragment;
import com.dorteren.cn31360.fragment.BusinessFragment;
import com.dorteren.cn31360.fragment.ConnectionFragment;
import com.dorteren.cn31360.fragment.UserFragment;
import com.dorteren.cn31360.fragment.XinFragment;
import com.dorteren.cn31360.model.CompanyList;
import com.dorteren.cn31360.model.JSAuthResult;
import com.dorteren.cn31360.model.JSResult;
import com.dorteren.cn31360.sql.MySqliteHelper;
import com.dorteren.cn31360.sql.SystemDAO;
import com.dorteren.cn31360.util.PushUtils;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnHttpConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 起始页，业务处理中心
 *
 */
public class IndexActivity extends FragmentActivity {
    /**
     * Built once in onCreate from fragments, the R.id.content container and radioGroup, so the tab
     * switching itself happens inside the adapter, not in this class.
     */
    private FragmentTabAdapter tabAdapter;
    private FragmentManager fragmentManager;
    private RadioGroup radioGroup;
    /**
     * radioBtn0 is the first tab; openTips checks it for each of the three push tip types it
     * handles.
     */
    private RadioButton radioBtn0;
    private RadioButton radioBtn1;
    private RadioButton radioBtn2;
    private RadioButton radioBtn3;
    private RadioButton radioBtn4;
    /**
     * Holds the last changeCompany reply, assigned in onDone and then read for its result code and
     * message.
     */
    private JSAuthResult jsAuthResult;
    /**
     * Set by changeCompany just before the post and dismissed on every path of its callback:
     * success, server refusal, parse failure and network error.
     */
    AlertDialog waitDialog;

    public List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Stays true for two seconds after the first back press, until mHandler clears it.
     */
    private boolean isExit;  // 是否退出标示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        // Starts the Baidu push service with the value PushUtils returns for the name api_key;
        // Global.pushChannelId and Global.pushUserId, later posted by pushUnbind, are read from
        // Global, not set here.
        PushManager.startWork(getApplicationContext(), 0,
                PushUtils.getMetaValue(this, "api_key"));
        fragmentManager = getSupportFragmentManager();
        radioGroup = (RadioGroup) findViewById(R.id.rg_tab);
        radioBtn0 = (RadioButton) findViewById(R.id.nav_radio0);
        radioBtn1 = (RadioButton) findViewById(R.id.nav_radio1);
        radioBtn2 = (RadioButton) findViewById(R.id.nav_radio2);
        radioBtn3 = (RadioButton) findViewById(R.id.nav_radio3);
        radioBtn4 = (RadioButton) findViewById(R.id.nav_radio4);

        fragments.add(new XinFragment());
        fragments.add(new ConnectionFragment());
        fragments.add(new AddFragment());
        fragments.add(new BusinessFragment());
        fragments.add(new UserFragment());
        // The list order given here is the order of tabs handed to the adapter.
        tabAdapter = new FragmentTabAdapter(this, fragments, R.id.content, radioGroup);
        // The extra listener only prints the checked index; it adds no behaviour to the tab
        // switch.
        tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
            @Override
            public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {
                System.out.println("Extra---- " + index + " checked!!! ");
            }

        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Lazily creates the shared helper for crm.db at version 1, so later code that reads
        // Global.myDBHelper does not find it null.
        if (Global.myDBHelper == null) {
            Global.myDBHelper = new MySqliteHelper(this, "crm.db", null, 1);
        }
        // Without setIntent, getIntent would keep returning the launch intent, and isLogin and
        // openTips would read stale tiptype extras.
        this.setIntent(intent);
        isLogin();
    }

    /**
     * 判断是否已经 登录
     */
    private void isLogin() {
        // The user counts as logged in when userLogin is 1, or when the saved login info has auto
        // set to 1; otherwise the login screen is opened.
        if (Global.userLogin == 1) {
            openTips();
        } else {
            if (Global.userLoginInfo != null && Global.userLoginInfo.getAuto() == 1) {
                openTips();
            } else {
                // The current intent is reused, so its extras such as tiptype travel on to
                // LoginActivity; resolverResult acts only on request 3001, so a 3002 result does
                // nothing here.
                Intent intentLogin = this.getIntent();
                intentLogin.setClass(this, LoginActivity.class);
                startActivityForResult(intentLogin, 3002);
            }
        }
    }

    /**
     * 根据 推送通知  转到不同页面。
     */
    private void openTips() {
        Intent intentMain = this.getIntent();
        // Missing extras give -1, and any value other than 1, 2 or 3 changes nothing; for example,
        // tiptype 2 checks the first tab and sets taskPushDataList to null.
        int type = intentMain.getIntExtra("tiptype", -1);
        switch (type) {
            case 1:
                radioBtn0.setChecked(true);
                Global.msgPushDataList = null;
                break;
            case 2:
                radioBtn0.setChecked(true);
                Global.taskPushDataList = null;
                break;
            case 3:
                radioBtn0.setChecked(true);
                Global.invitationPushDataList = null;
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.index, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        super.onOptionsItemSelected(item);
        // The method returns true for every item, matched or not.
        switch (item.getItemId()) {
            case R.id.action_Ver:
                Global.showMsgDlg(IndexActivity.this, "当前版本号：" + Global.getVerName(this));
                break;
            case R.id.action_Logout:
                AlertDialog.Builder infbuilder = new AlertDialog.Builder(IndexActivity.this);
                infbuilder.setMessage("退出后将不再接收系统信息提醒！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Global.isSysLogin = false;
                        // As the more menu's sign-out: posts Logout with the push ids, then opens
                        // LoginActivity, clears the stored login and finishes.
                        pushUnbind();
                    }
                });
                infbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                infbuilder.create();
                infbuilder.show();
                break;
            // Quit only finishes this activity, while the double back press in exit also kills the
            // process.
            case R.id.action_Quit:
                this.finish();
                break;
        }
        return true;
    }

    /**
     * Handler:重置退出标示
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * 按两次返回键退出系统！
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Because super is not called for the back key, the default back handling that would
        // finish the activity does not run; exit decides instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * First press: sets the flag, shows a toast and schedules the reset. A second press within the
     * window exits; for example, presses at 0 ms and 1500 ms quit, but a second press at 2500 ms
     * finds the flag cleared and only shows the toast again.
     */
    public void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            // The home screen is brought forward first, so the launcher is what remains visible
            // once System.exit ends the process.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            System.exit(0);
        }
    }

    //由其他页面返回后，处理返回结果。
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results reach resolverResult, and only those are expected to carry the
        // data intent it reads.
        if (resultCode == RESULT_OK) {
            ContentResolver cr = this.getContentResolver();
            resolverResult(data, cr, requestCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * resolverResult
     *
     * @param data        intentData
     * @param cr          ContentResolver
     * @param requestCode requestCode
     */
    private void resolverResult(Intent data, ContentResolver cr, int requestCode) {
        // Only request 3001 is handled; its type extra chooses among sysLogout, userLogout and
        // change, and any other value does nothing.
        if (requestCode == 3001) {
            String cType = data.getStringExtra("type");
            // sysLogout goes home, finishes and ends the process without contacting the server.
            if (cType.equals("sysLogout")) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                IndexActivity.this.finish();
                System.exit(0);
            } else if (cType.equals("userLogout")) {
                AlertDialog.Builder infbuilder = new AlertDialog.Builder(IndexActivity.this);
                infbuilder.setMessage("退出后将不再接收系统信息提醒！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Global.isSysLogin = false;
                        // Posts Logout with the push channel and user ids before the local login
                        // is cleared.
                        pushUnbind();
                    }
                });
                infbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                infbuilder.create();
                infbuilder.show();
            } else if (cType.equals("change")) {
              // Switching company reuses the company list already held in Global; nothing is
              // fetched here.
              alertCompanyDialog();
            }
        }
    }

    /**
     * PushService Unbind
     */
    private void pushUnbind() {
        // The push channel and user ids are sent as post fields, while the action, session and
        // signing values travel in the URL.
        Map<String, String> params = new HashMap<String, String>();
        params.put("cBChannelID", Global.pushChannelId);
        params.put("cBUserID", Global.pushUserId);
        RequestParams rp = new RequestParams();
        // Global.serverAddr is joined directly to action=, so it must already end where a query
        // parameter can start; the Time and Hash both come from the same RequestParams instance.
        DcnHttpConnection.AsyncHttpPostStr(Global.serverAddr + "action=Logout" + "&Session=" + Global.sessionId + "&Time=" + rp.getTime() + "&Hash=" + rp.getHash(), params, new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
            @Override
            public void onError(int errorCode, Exception e) {
                // A network error still ends in a local logout: the login screen opens, the stored
                // login is cleared and this activity finishes.
                e.printStackTrace();
                //退出后将需要重新登录
                Intent intent = new Intent(IndexActivity.this, LoginActivity.class);
                startActivity(intent);
                SystemDAO.userLogout(IndexActivity.this);
                IndexActivity.this.finish();
            }

            @Override
            public void onDone(String str) {
                try {
                    Gson gson = new Gson();
                    JSResult jsResult = gson.fromJson(str, JSResult.class);
                    // Both branches perform the same local logout, so a non-zero result only skips
                    // the success toast.
                    if (jsResult.getResult() == 0) {
                        Toast.makeText(getApplicationContext(), "退出成功", Toast.LENGTH_SHORT).show();
                        //退出后将需要重新登录
                        Intent intent = new Intent(IndexActivity.this, LoginActivity.class);
                        startActivity(intent);
                        SystemDAO.userLogout(IndexActivity.this);
                        IndexActivity.this.finish();
                    } else {
                        //退出后将需要重新登录
                        Intent intent = new Intent(IndexActivity.this, LoginActivity.class);
                        startActivity(intent);
                        SystemDAO.userLogout(IndexActivity.this);
                        IndexActivity.this.finish();
                    }
                } catch (Exception e) {
                    // A reply that fails to parse also ends in the same local logout, so the user
                    // is never left on this screen after confirming.
                    e.printStackTrace();
                    //退出后将需要重新登录
                    Intent intent = new Intent(IndexActivity.this, LoginActivity.class);
                    startActivity(intent);
                    SystemDAO.userLogout(IndexActivity.this);
                    IndexActivity.this.finish();
                }
            }
        });
    }

    /**
     * 切换公司弹出框
     */
    private void alertCompanyDialog()
    {
        // With no company list, a toast is shown instead of the chooser.
        if (Global.companyList != null) {
            List<String> names=new ArrayList<String>();
            final List<String> orgIds=new ArrayList<String>();
            // names and orgIds are filled in the same loop, so a position in the dialog items points
            // to the same company in both lists.
            for (CompanyList company : Global.companyList) {
                names.add(company.getcName());
                orgIds.add(String.valueOf(company.getiOrgID()));
            }
            String[] items = names.toArray(new String[names.size()]);
            new AlertDialog.Builder(this).setTitle("切换公司").setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Picking the company already in use only closes the dialog; for example,
                        // with iOrgID 12, choosing the entry whose id string is 12 sends no
                        // request.
                        if (!orgIds.get(which).equals(String.valueOf(Global.iOrgID))) {
                            changeCompany(orgIds.get(which));
                        }
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Global.showMsgDlg(IndexActivity.this, "数据解码失败!");
                    }
                }
            }).show();
        } else {
            Toast.makeText(getApplicationContext(), "您还没有添加幼儿", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * 切换公司  orgId,  公司编号
     */
    private void changeCompany(final String orgId) {
        // The wait dialog is opened before the request starts, so it must be dismissed on each
        // branch of the callback below.
        waitDialog = Global.showWaitDlg(IndexActivity.this, "正在切换公司，请耐心等待");
        RequestParams rp = new RequestParams();
        Map<String, String> params = new HashMap<String, String>();
        // Unlike pushUnbind, the action goes in the post body; the URL carries only the session,
        // time and hash, and the charset and 15000 value are passed through to the library.
        params.put("action", "changeCompany");
        params.put("iOrgID", orgId);
        DcnHttpConnection.AsyncHttpPostStr( Global.serverAddr + "Session=" + Global.sessionId + "&Time="
                + rp.getTime() + "&Hash=" + rp.getHash(), params, "utf-8", 15000, null,
                new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
                    @Override
                    public void onDone(String str) {
                        try {
                            Gson gson = new Gson();
                            jsAuthResult = gson.fromJson(str, JSAuthResult.class);
                            if (jsAuthResult.getResult() == 0) {
                                // The org id is stored only after a result of 0, and before
                                // updateLogin persists the login state; parseInt cannot fail here
                                // because orgId was built with String.valueOf from an int.
                                Global.iOrgID = Integer.parseInt(orgId);
                                SystemDAO.updateLogin(IndexActivity.this);
                                Toast.makeText(getApplicationContext(), "切换公司成功", Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                                Intent intent = new Intent(IndexActivity.this, JumpToActivity.class);
                                startActivity(intent);
                                // This activity finishes after JumpToActivity is started,
                                // so it is not left beneath it.
                                IndexActivity.this.finish();
                            } else {
                                // On a non-zero result the server's message is shown and the user
                                // stays on the current company.
                                Global.showMsgDlg(IndexActivity.this, jsAuthResult.getMsg());
                                waitDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A reply that cannot be parsed is reported the same way as a network
                            // error.
                            Toast.makeText(getApplicationContext(), "网络不给力", Toast.LENGTH_LONG).show();
                            waitDialog.dismiss();
                        }
                    }
                    @Override
                    public void onError(int errorCode, Exception e) {
                        Toast.makeText(getApplicationContext(), "网络不给力", Toast.LENGTH_LONG).show();
                        // CheckError receives the error code and exception after the toast is
                        // shown, and the wait dialog is closed last.
                        CheckError.handleExceptionError(IndexActivity.this, errorCode, e);
                        waitDialog.dismiss();
                    }
                });
    }
}
