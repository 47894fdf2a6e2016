/*
 * Builds and drives the potential-customer panel shown inside a ConnectionFragment. It inflates
 * the layout, wires search, add, refresh and item taps, and loads pages of customers from the
 * server. The fragment takes the panel through getView, and activities started from the panel go
 * through the fragment with request code 2003, so their results arrive there. All loading goes
 * through getList, which shares _CurrentPage, _Filter and the search text across calls: pull-down
 * and search restart at page 1, while pull-up continues from the page the last non-empty response
 * left. When the first page comes back empty, it may offer a one-time import from the phone's
 * contacts.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorteren.cn31360.adapter.PotCusAdapter;
import com.dorteren.cn31360.fragment.ConnectionFragment;
import com.dorteren.cn31360.model.JSPotCusResult;
import com.dorteren.cn31360.model.PotCusList;
import com.dorteren.cn31360.sql.UserDataDAO;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnHttpConnection;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 潜在客户管理
 * 功能包括
 * 0 通过Fragment加载
 * 1.潜在客户列表显示
 * 2.潜在客户下拉刷新
 * 3.给潜在客户添加新的动态
 * 4.添加潜在客户
 * 
 * 
 * 主体应该是Listview
 */
public class PotentialCustomerManage {

	/**
	 * Next page to request; getList advances it only when a response has rows, so an empty page is
	 * asked for again on the next pull-up.
	 */
	private int 	_CurrentPage=1;
	
	Activity 		_Activity;
	ConnectionFragment _Fragment;

	EditText		_ExtSearch;
	
	TextView		_TvSearch;
	Button 			_BtnAdd;
	Button 			_BtnSearch;

	PullToRefreshListView _PtrView;
	View			_View;
	
	private PotCusAdapter	_DataAdapter;
	private List<PotCusList> _DataList;
	/**
	 * Filter code sent with each request; the default 1 matches the first search option, and
	 * initDlgSearch maps the chosen option to a value from 1 to 4.
	 */
	private int 	_Filter=	1;		
	
	AlertDialog		_WaitDialog;
	AlertDialog		_DlgSearch;
	/**
	 * @param fragment	主体Fragment
	 */
	public PotentialCustomerManage(ConnectionFragment fragment)
	{
		// init runs straight away and reads getActivity, so the fragment must already be attached
		// to an activity when this object is constructed.
		_Fragment=fragment;
		init();
	}
	
	public View getView()
	{
		return _View;
	}
	
	public int getDataSize()
	{
		// Returns 0 before the first successful load, while _DataList is still null.
		return _DataList != null ? _DataList.size() : 0;
	}
	/**
	 * 初始化
	 */
	private void init()
	{
		_Activity=_Fragment.getActivity();
        // Inflated without a parent; getView hands this root out for the caller to place.
        _View=_Activity.getLayoutInflater().inflate(R.layout.pot_customer_view, null);
		_TvSearch=(TextView)_View.findViewById(R.id.textViewPot);
		_BtnAdd=(Button)_View.findViewById(R.id.buttonPotAdd);
		_BtnSearch=(Button)_View.findViewById(R.id.buttonPotSea);
		_ExtSearch=(EditText)_View.findViewById(R.id.editTextPot);
		
		_PtrView = (PullToRefreshListView)_View.findViewById(R.id.ptr_pot);
		//以下准备了空视图部分
		View viewEmpty = Global.getEmptyView(_Activity, "目前没有潜在客户");
		((ViewGroup)_PtrView.getParent()).addView(viewEmpty);
		
		_PtrView.setEmptyView(viewEmpty);
		
		_DataAdapter = new PotCusAdapter(_Activity);
		
		//事件连接
		_TvSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is built on the first tap, which also shows it, and is reused on
				// later taps.
				if(_DlgSearch==null)
					initDlgSearch();
				else
					_DlgSearch.show();
			}
		});
		
		_BtnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//可以使用AddActivity页面进行潜在客户的手机版添加
				Intent intentPot = new Intent(_Activity, AddActivity.class);
				intentPot.putExtra("webUrl", 
						Global.webAddr + "CRM/Mobile/AppPotentialCustomerAdd.aspx?app=1&uk=" +
						Global.sessionId);
				_Fragment.startActivityForResult(intentPot, 2003);
			}
		});
		//搜索
		_BtnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Search restarts at page 1 and replaces the list, applying the current keyword
				// and filter.
				getList("down",1);
			}
		});
		//上拉 下拉刷新功能
		_PtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getList("down",1);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Passing 0 leaves _CurrentPage as it is, so the next page is fetched and
				// appended.
				getList("up",0);
			}
		});
		//用户点击作用
		_PtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are one past the data index, so position 1 is element 0 of _DataList.
				PotCusList pcl = _DataList.get(position - 1);
				Intent intentPotDyn = new Intent(_Activity,PotDynActivity.class);
				intentPotDyn.putExtra("id", pcl.getiCustomerID());
				intentPotDyn.putExtra("name",pcl.getcName());
				// The photo URL joins the media address, the row's file path, a fixed "72/"
				// segment and the file name.
				intentPotDyn.putExtra("photo",Global.mediaAddr+pcl.getcFileUrl()+"72/"+pcl.getcFileName());
				intentPotDyn.putExtra("isOwner", pcl.getbIsOwner());
				intentPotDyn.putExtra("tel", pcl.getcCMobile());
				intentPotDyn.putExtra("intent", pcl.getcIntentDesc());
				intentPotDyn.putExtra("type", "pot");
				_Fragment.startActivityForResult(intentPotDyn, 2003);
			}
		});
	}
	
	/**
	 * 搜索范围是使用的单选框功能
	 */
	private void initDlgSearch()
	{
		String[] strType={"全部","我的","共享","最新"};
		// Resets the label to the first option, which matches the preselected index 0 in the
		// dialog.
		_TvSearch.setText(strType[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(_Activity);
		builder.setTitle("潜在客户类型");
		final int[] iType={1,2,3,4};		
		builder.setSingleChoiceItems(strType,0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The option index maps through iType: picking the third entry (which is 2) sets
				// _Filter to 3, and the list then reloads from page 1.
				_Filter=iType[which];
				_TvSearch.setText(strType[which]);
				getList("down",1);
				_DlgSearch.dismiss();
			}
		});

		_DlgSearch=builder.create();
		_DlgSearch.show();
	}
	/**
	 * 获取潜在客户列表
	 * 
	 * @param ci_strType		刷新类型 up-上拉 down-下拉
	 * @param ci_iCurrentPage	页码
	 * 
	 */
	public void getList(final String ci_strType,int ci_iCurrentPage)
	{
		//说明是刷新的数据 那么是第一页
		if(ci_iCurrentPage>0)
			_CurrentPage=ci_iCurrentPage;
		
		// Example: after page 1 returns 20 rows, _CurrentPage is 2. A pull-up passes 0 and
		// requests page 2, while a pull-down passes 1 and requests page 1 again.
		RequestParams rp = new RequestParams();
		_WaitDialog=Global.showWaitDlg(_Activity, "正在获取潜在客户数据，请耐心等待");
		//带有搜索关键词的 网络请求地址
		DcnHttpConnection.AsyncHttpGetStr(Global.serverAddr
				+ "action=GetPotCustomer&Session=" + Global.sessionId
				+ "&Time="+rp.getTime()
				+ "&Hash="+rp.getHash()
				+ "&rows=20&page=" + _CurrentPage
				+ "&Filter=" + _Filter
				+ "&keyword=" + URLEncoder.encode(_ExtSearch.getText().toString().trim())
				+ "&sort=iCustomerID&order=desc",
				new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr(){
					
					@Override
					public void onDone(String response) {
						try {
							//网络访问成功 获取到潜在客户的Json内容
							Gson gson = new Gson();
							JSPotCusResult jsResult = gson.fromJson(response, JSPotCusResult.class);
							// On success, a non-empty page sets the import flag and advances
							// _CurrentPage, while an empty page changes neither. So _CurrentPage
							// still being 1 after this branch means the first page came back
							// empty, and that is when showImportDialog is called.
							if (jsResult.getResult() == 0) {
								if(jsResult.getRows().size()>0){
									UserDataDAO.setParams("PotentialCustomerImport","1");
									_CurrentPage++;		//页码加1
								}
								if(ci_strType.equals("down")){		//如果刷新
									_DataList = jsResult.getRows();						//下拉时 把原本的清空		
									_DataAdapter.setData(_DataList);
									// The adapter is re-attached only on a full reload. An append
									// to a loaded list relies on the notifyDataSetChanged call below.
									_PtrView.setAdapter(_DataAdapter);
								}else{
									//用户上拉获得的数据
									if(_DataList==null){
										// A pull-up before any successful load starts from an
										// empty list, so addAll has a target.
										_DataList=new ArrayList<PotCusList>();
										_DataAdapter.setData(_DataList);
										_PtrView.setAdapter(_DataAdapter);
									}
									_DataList.addAll(jsResult.getRows());				
								}
								
								//将数据通知给_DataAdapter
								_DataAdapter.notifyDataSetChanged();
								//销毁Dialog
								_WaitDialog.dismiss();
								//第一页没有数据时 显示提示导入的提示对话框
								if(_CurrentPage==1&&jsResult.getRows().size()==0)
									showImportDialog();
							} else {
								//其他错误情况
								_WaitDialog.dismiss();
								Global.showMsgDlg(_Activity, jsResult.getMsg());
								// The server's error code is passed on after the message dialog is
								// shown, and the list and page are left unchanged.
								CheckError.handleSvrErrorCode(_Activity, jsResult.getResult(), jsResult.getMsg());
							}
							//下拉刷新组件的信号量，代表工作结束
							_PtrView.onRefreshComplete();
						} catch (Exception e) {
							// Parsing failures land here before the page or the list change, so a
							// retry asks for the same page.
							e.printStackTrace();
							//网络访问异常 结束进度条显示
							_WaitDialog.dismiss();
							Global.showMsgDlg(_Activity, "数据解码失败!");
							_PtrView.onRefreshComplete();
						}
					}
					@Override
					public void onError(int errorCode, Exception ex) {
						// Every failure path dismisses the wait dialog and ends the refresh
						// indicator.
						_WaitDialog.dismiss();
						_PtrView.onRefreshComplete();
						Global.showMsgDlg(_Activity, "网络通讯失败!");
						CheckError.handleExceptionError(_Activity, errorCode, ex);
					}
			
		});
		
	}
	
	private void showImportDialog()
	{
		// The prompt appears only while the stored flag is unset. The flag is set to "1" before
		// the dialog shows, and any non-empty load also sets it, so the prompt appears at most
		// once.
		if(UserDataDAO.getParams("PotentialCustomerImport").equals("")){
			UserDataDAO.setParams("PotentialCustomerImport","1");		//设置第一次导入
			AlertDialog.Builder builder = new AlertDialog.Builder(_Activity);
			builder.setMessage("目前没有潜在客户记录，是否从手机通信录导入数据？")
			       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.dismiss();
			        	   Intent intent=new Intent();
			        	   intent.putExtra("pageName", "添加潜在客户");
			        	   intent.putExtra("OperType", "1");
			        	   intent.setClass(_Activity, MobContactsActivity.class);		//跳转到手机通信录导入数据
			        	   // Started from the activity without a request code, so no result comes
			        	   // back to this panel.
			        	   _Activity.startActivity(intent);
			           }
			       });
			builder.setNegativeButton("取消", null);
			builder.create();
			builder.show();
		}
	}
}
