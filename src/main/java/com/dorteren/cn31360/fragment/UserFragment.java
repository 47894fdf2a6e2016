/*
 * Shows a fixed menu of eight labels in a list and turns a tap into navigation. onActivityCreated
 * builds one BusinessList item per label, each with the launcher icon, hands the list to a
 * BusinessAdapter, and wires a click listener that passes the tapped label to openPage. openPage
 * maps the label to a relative page path, appends it to Global.webAddr with Global.sessionId as
 * the uk query value, and opens DetailActivity. The last label instead starts MoreActivity for a
 * result.
 */
package com.dorteren.cn31360.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorteren.cn31360.DetailActivity;
import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.MoreActivity;
import com.dorteren.cn31360.R;
import com.dorteren.cn31360.adapter.BusinessAdapter;
import com.dorteren.cn31360.model.BusinessList;

import java.util.ArrayList;
import java.util.List;

public class UserFragment extends Fragment {

	/**
	 * The array order is the display order, and each label must match one of the string
	 * comparisons in openPage exactly to reach its page.
	 */
	private String[] strList = new String[] { "个人信息", "日程", "邮件", "修改密码", 
			"找回密码","邀请用户","切换组织", "更多" };
	private BusinessAdapter businessAdapter;
	List<BusinessList> businessList;
	ListView listView1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.user_view, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The list is found through the host activity rather than through the inflated view, so it
		// can only be found once the fragment's layout is attached to the activity, which holds
		// from onActivityCreated on.
		listView1 = (ListView)getActivity().findViewById(R.id.listViewUser);
		
		BusinessList business;
		businessList = new ArrayList<BusinessList>();
		for(int i=0;i<strList.length;i++)
		{
			business = new BusinessList();
			business.setMenuName(strList[i]);
			business.setMenuImg(R.drawable.ic_launcher);
			businessList.add(business);
		}
		businessAdapter = new BusinessAdapter(getActivity());
		businessAdapter.setData(businessList);
		listView1.setAdapter(businessAdapter);
		businessAdapter.notifyDataSetChanged();
		
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				   // The position indexes businessList directly; this works because the adapter
				   // was given this same list in the same order.
				   openPage(businessList.get(position).getMenuName());
			}
		});

	}

	public void openPage(String pageName)
	{
		String html = "";
		Intent intent = new Intent();;
		// A label that matches no branch leaves html empty, so DetailActivity gets the base
		// address with only the session query. Example: "日程" gives Global.webAddr +
		// "CRM/Mobile/UserSchedule.aspx?uk=" + Global.sessionId.
		if (pageName.equals("个人信息")) {
			html = "CRM/Mobile/UserInfo.aspx";
		} else if (pageName.equals("日程")) {
			html = "CRM/Mobile/UserSchedule.aspx";
		} else if (pageName.equals("邮件")) {
			html = "OA/Mobile/MailManage.aspx";
		} else if (pageName.equals("修改密码")) {
			html = "CRM/Mobile/UserPassword.aspx";
		}else if (pageName.equals("找回密码")) {
			html = "CRM/Mobile/ForgetPasswordManage.aspx";
		}else if (pageName.equals("邀请用户")) {
			html = "CRM/Mobile/UserApplyManag.aspx";
		}
		 else if (pageName.equals("切换组织")) {
			html = "CRM/Mobile/UserOrgManage.aspx";
		} else if (pageName.equals("更多")) {
			  intent.setClass(getActivity(), MoreActivity.class);
			  // Started through the activity, so the result for request code 3001 goes to the
			  // activity's onActivityResult. The return skips the DetailActivity launch below.
			  getActivity().startActivityForResult(intent, 3001);
			  return;
		}

		intent.setClass(getActivity(), DetailActivity.class);
		intent.putExtra("webUrl", Global.webAddr + html + "?uk=" + Global.sessionId);
		getActivity().startActivity(intent);
	}
}
