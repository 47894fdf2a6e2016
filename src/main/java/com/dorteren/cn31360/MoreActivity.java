/*
 * Shows a fixed seven-entry menu built by pairing strList labels with imgList icons by index.
 * Tapping an entry passes its label to openPage. Three labels return a "type" result to the
 * calling activity and finish. Every other label opens DetailActivity on a server page URL that
 * carries the session id.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.dorteren.cn31360.adapter.BusinessAdapter;
import com.dorteren.cn31360.model.BusinessList;

import java.util.ArrayList;
import java.util.List;

public class MoreActivity extends Activity {
    private BusinessAdapter businessAdapter;
    List<BusinessList> businessList;
    ListView listView1;
    Button btnBack;
    /**
     * Must stay the same length as imgList and in matching order, since onCreate pairs them by
     * index.
     */
    private String[] strList = { "我的资料", "我的邮件", "修改密码", "切换公司", "用户邀请",
            "退出当前账号", "退出系统"
    };
    private int[] imgList = { R.drawable.c16, R.drawable.c15, R.drawable.c17,
            R.drawable.c18, R.drawable.c21, R.drawable.c19, R.drawable.c20
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        listView1 = (ListView) findViewById(R.id.listViewMore);
        btnBack = (Button) findViewById(R.id.btnBack);


        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        businessList = new ArrayList<BusinessList>();
        for (int i = 0; i < strList.length; i++) {
            BusinessList business = new BusinessList();
            business.setMenuName(strList[i]);
            business.setMenuImg(imgList[i]);
            businessList.add(business);
        }

        businessAdapter = new BusinessAdapter(this);
        businessAdapter.setData(businessList);
        listView1.setAdapter(businessAdapter);
        businessAdapter.notifyDataSetChanged();

        listView1.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatch is by the displayed label text, so renaming an entry in strList also
                // requires changing the matching branch in openPage.
                openPage(businessList.get(position).getMenuName());
            }

        });

    }

    public void openPage(String pageName) {

        String html = "";

        // These three entries only report a "type" string through setResult. The caller decides
        // what logging out or switching company does.
        if (pageName.equals("退出系统")) {
            Intent intent = new Intent();
            intent.putExtra("type", "sysLogout");
            setResult(RESULT_OK, intent);
            finish();
        } else if (pageName.equals("退出当前账号")) {
            Intent intent = new Intent();
            intent.putExtra("type", "userLogout");
            setResult(RESULT_OK, intent);
            finish();
        } else if (pageName.equals("切换公司")) {
            Intent intent = new Intent();
            intent.putExtra("type", "change");
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent();
            if (pageName.equals("我的资料")) {
                html = "CRM/Mobile/UserInfo.aspx";
            } else if (pageName.equals("我的邮件")) {
                html = "OA/Mobile/MailManage.aspx";
            } else if (pageName.equals("修改密码")) {
                html = "CRM/Mobile/UserPassword.aspx";
            } else if (pageName.equals("找回密码")) {
                html = "CRM/Mobile/ForgetPasswordManage.aspx";
            } else if (pageName.equals("用户邀请")) {
                html = "CRM/Mobile/UserApplyManag.aspx";
            } else if (pageName.equals("注销")) {
                html = "CRM/Mobile/UserOrgManage.aspx";
            }
            intent.setClass(MoreActivity.this, DetailActivity.class);
            // The session id is appended as the "uk" parameter without URL encoding.
            intent.putExtra("webUrl", Global.webAddr + html + "?uk=" + Global.sessionId );
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.more, menu);
        return true;
    }

}
