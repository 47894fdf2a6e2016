/*
 * Shows a business menu and a row of record counts fetched from the server. Tapping a menu entry
 * passes its label to openPage, which maps it to a server page opened in DetailActivity with the
 * session id. getCount runs once the activity is created. It sends an asynchronous GET for the
 * counts and writes each known category's total into one of four text views.
 */
package com.dorteren.cn31360.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorteren.cn31360.CheckError;
import com.dorteren.cn31360.DetailActivity;
import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.R;
import com.dorteren.cn31360.adapter.BusinessAdapter;
import com.dorteren.cn31360.model.BusinessList;
import com.dorteren.cn31360.model.JSCountResult;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnHttpConnection;

import java.util.ArrayList;
import java.util.List;

public class BusinessFragment extends Fragment {

	/**
	 * Labels both shown in the list and matched by openPage; the build loop runs over this array's
	 * length.
	 */
	private String[] strList={"报表统计","公告通知","市场活动","合同","产品","订单","服务跟踪","解决方案"};
	/**
	 * Icons are taken by the same index as strList, so entries past its length are not read.
	 */
	private int[] imgList={R.drawable.c13,R.drawable.c14,R.drawable.c3_2,R.drawable.c5_2,
			                             R.drawable.c10_2,R.drawable.c12_2,R.drawable.c10_1,R.drawable.c4_2,
			                             R.drawable.c11_2,R.drawable.c7_2};
	private BusinessAdapter businessAdapter;
	List<BusinessList> businessList;
	ListView listView1;
	/**
	 * The four count views receive, in order, the customer, potential-customer, opportunity and
	 * order totals.
	 */
	TextView textView1;
	TextView textView2;
	TextView textView3;
	TextView textView4;
	AlertDialog waitDialog;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.business_view, container,false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView1=(ListView)getActivity().findViewById(R.id.listViewBus);
		textView1=(TextView)getActivity().findViewById(R.id.textViewCount1);
		textView2=(TextView)getActivity().findViewById(R.id.textViewCount2);
		textView3=(TextView)getActivity().findViewById(R.id.textViewCount3);
		textView4=(TextView)getActivity().findViewById(R.id.textViewCount4);
		
		businessList=new ArrayList<BusinessList>();
		for(int i=0;i<strList.length;i++)
		{
			BusinessList business=new BusinessList();
			business.setMenuName(strList[i]);
			business.setMenuImg(imgList[i]);
			businessList.add(business);
		}
		businessAdapter=new BusinessAdapter(getActivity());
		businessAdapter.setData(businessList);
		listView1.setAdapter(businessAdapter);
		businessAdapter.notifyDataSetChanged();

		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				openPage(businessList.get(position).getMenuName());
			}
		});
		// The counts are requested every time the activity is created, so they refresh when the
		// fragment is rebuilt.
		getCount();
	}
	
	
	
	/**
	 * A label with no match leaves html empty, and the page opened is then the base address with
	 * only the uk query.
	 */
	public void openPage(String pageName)
	{
		String html="";
		Intent intent = new Intent();
		if(pageName.equals("商机"))
				html="CRM/Mobile/OpportunityManage.aspx";
		else if(pageName.equals("市场活动"))
			html="CRM/Mobile/MarketingManage.aspx";
		else if(pageName.equals("任务活动"))
			html="CRM/Mobile/TaskManage.aspx";
		else if(pageName.equals("合同"))
			html="CRM/Mobile/ContractManage.aspx";
		else if(pageName.equals("订单"))
			html="CRM/Mobile/SalesOrderManage.aspx";
		else if(pageName.equals("服务跟踪"))
			html="CRM/Mobile/CaseManage.aspx";
		else if(pageName.equals("解决方案"))
			html="CRM/Mobile/SolutionManage.aspx";
		else if(pageName.equals("报表统计"))
			html="CRM/Mobile/ChartManage.aspx";
		else if(pageName.equals("公告通知"))
			html="CRM/Mobile/NoticeManage.aspx";
		else if(pageName.equals("我的邮件"))
			html="OA/Mobile/MailManage.aspx";
		else if(pageName.equals("产品"))
			html="CRM/Mobile/ProductManage.aspx";
		else if(pageName.equals("地图标注"))
			html="Map/Mobile/MapSearchManage.aspx";
        intent.setClass(getActivity(), DetailActivity.class);
        intent.putExtra("webUrl", Global.webAddr+html+"?uk="+Global.sessionId);
        getActivity().startActivity(intent);
	}
	
	/**
	 * RequestParams supplies the Time and Hash values sent with the session id, and the response
	 * arrives in the callbacks below.
	 */
	public void getCount()
	{
		RequestParams rp=new RequestParams();
		DcnHttpConnection.AsyncHttpGetStr(
				Global.serverAddr+ "action=GetCount" +
																	"&Session=" + Global.sessionId +
																	"&Time=" + rp.getTime() +
																	"&Hash="+rp.getHash()+
																	"&rows=10"+
																	"&page=1",
				new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr(){
			                    @Override
                                public void onError(int errorCode, Exception ex) {
			                    	// A network failure shows a message and then passes the error
			                    	// code and exception to CheckError.
			                    	Global.showMsgDlg(getActivity(), "网络通讯失败!");
			                    	CheckError.handleExceptionError(getActivity(), errorCode, ex);
			                    }
			                    @Override
			                    public void onDone(String Str){
                                    try{
                                		Gson gson = new Gson();
                                		JSCountResult jsCountResult =gson.fromJson(Str, JSCountResult.class);
    				                	// A result of 0 is treated as success; any other value is
    				                	// shown as the server's message and passed to CheckError.
    				                	if (jsCountResult.getResult()==0)
    				                	{
    				                		for(int i=0;i<jsCountResult.getRows().size();i++)
    				                		{
    				                			String name=jsCountResult.getRows().get(i).getcName();
    				                			// Each view shows the name followed by the count, so
    				                			// a row named "客户" with count 12 displays "客户12".
    				                			// Rows with other names are skipped, and a category
    				                			// missing from the reply leaves its view unchanged.
    				                			if(name.equals("客户"))
    				                				textView1.setText(name+jsCountResult.getRows().get(i).getiCount());
    				                			else if(name.equals("潜在客户"))
    				                				textView2.setText(name+jsCountResult.getRows().get(i).getiCount());
    				                			else if(name.equals("商机"))
    				                				textView3.setText(name+jsCountResult.getRows().get(i).getiCount());
    				                			else if(name.equals("订单"))
    				                				textView4.setText(name+jsCountResult.getRows().get(i).getiCount());
    				                		}
    				                	}
    				                	else
    				                	{
    				                		Global.showMsgDlg(getActivity(), jsCountResult.getMsg());
    				                		CheckError.handleSvrErrorCode(getActivity(), jsCountResult.getResult(), jsCountResult.getMsg());
    				                	}
                                	}catch(Exception e)
                                	{
                                	    // Parse or display errors are only logged, and the count
                                	    // views keep their previous text.
                                	    e.printStackTrace();	
                                	}
			                    }
				
				} );
	}

}
