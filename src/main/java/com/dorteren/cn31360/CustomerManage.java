/*
 * Builds and runs the customer page inside a ConnectionFragment: it inflates customer_view, wires
 * search, add and pull-to-refresh controls, and loads customers page by page. getList sends a
 * paged GET request whose asynchronous reply replaces _DataList on pull down or search and appends
 * to it on pull up, advancing _CurrentPage after non-empty pages. Tapping a row opens
 * CusDynamicActivity with that customer's details, and add opens a server web page. Both use
 * request code 2002. A stored CustomerImport flag controls a prompt to import from the phone's
 * address book when the first page is empty.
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

import com.dorteren.cn31360.adapter.CustomerAdapter;
import com.dorteren.cn31360.fragment.ConnectionFragment;
import com.dorteren.cn31360.model.CustomerList;
import com.dorteren.cn31360.model.JSCustomerResult;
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

public class CustomerManage{
	Activity _Activity;
	ConnectionFragment _Fragment;
	View _View;
	TextView _TvSearch;
	Button _BtnAdd;
	Button _BtnSearch;
	EditText _ExtSearch;
	PullToRefreshListView _PtrView;
	
	/**
	 * Next page to request; set by a positive argument to getList and incremented after each
	 * non-empty reply, so pull up continues from where loading stopped.
	 */
	private int _CurrentPage = 1;
	/**
	 * Filter code sent to the server, taken from {1,2,3,4} by the index chosen in the search
	 * dialog.
	 */
	private int _Filter = 1;
	/**
	 * Null until the first successful reply; getDataSize treats that as 0 rows.
	 */
	private List<CustomerList> _DataList;
	private CustomerAdapter _DataAdapter;
	AlertDialog _WaitDialog;
	AlertDialog _DlgSearch;
	
	public CustomerManage(ConnectionFragment fragment) {
		this._Fragment = fragment;
		// Requires the fragment to be attached, because init reads _Activity from getActivity and
		// inflates through it.
		init();
	}
	
	/**
	 * 
	 * @return 返回View 对象
	 */
	public View getView(){
		return this._View;
	}

	/**
	 * 返回数据总数
	 * @return 数据总数
	 */
	public int getDataSize(){
		int iSize = 0;
		if(this._DataList == null){
			iSize = 0;			
		}else{
			iSize = this._DataList.size();
		}
		return iSize;
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		this._Activity =  this._Fragment.getActivity();
		this._View = this._Activity.getLayoutInflater().inflate(R.layout.customer_view, null);
		
		this._TvSearch = (TextView) _View.findViewById(R.id.textViewCus);
		_BtnAdd = (Button)_View.findViewById(R.id.buttonCusAdd);
		_BtnSearch = (Button)_View.findViewById(R.id.buttonCusSea);
		_ExtSearch = (EditText)_View.findViewById(R.id.editTextCus);
		_PtrView = (PullToRefreshListView)_View.findViewById(R.id.ptr_customer);
		// The placeholder is attached to the list's parent and registered as its empty view, so it
		// shows while no customers are loaded.
		View viewEmpty =Global.getEmptyView(_Activity, "目前没有客户");
		((ViewGroup)this._PtrView.getParent()).addView(viewEmpty);				  
		this._PtrView.setEmptyView(viewEmpty);	
		
		_DataAdapter = new CustomerAdapter(_Activity);
		
		this._TvSearch.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Built on first tap and then reused, so the previous choice remains checked.
				if(_DlgSearch == null)
					initDlgSearch();
				else{
					_DlgSearch.show();
				}
			}
		});
		
		this._BtnAdd.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_Activity,AddActivity.class);
				intent.putExtra("webUrl", Global.webAddr + "CRM/Mobile/AppCustomerAdd.aspx?app=1&uk=" + Global.sessionId);
				// Request code 2002 lets the fragment tell this page's results apart from the
				// contacts page, which uses 2001.
				_Fragment.startActivityForResult(intent, 2002);
			}
		});
		
		this._BtnSearch.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getList("down", 1);
			}
		});
		
		 this._PtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				 getList("down", 1);
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 0 leaves _CurrentPage as it is, so the next page after the last loaded one is
				// fetched.
				getList("up", 0);
				
			}
		});
		
		this._PtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions run one ahead of _DataList, so position 1 reads element 0.
				CustomerList customer =  _DataList.get(position-1);
				
				Intent intent = new Intent(_Activity,CusDynamicActivity.class);
				intent.putExtra("id", customer.getiCustomerID());
				intent.putExtra("name", customer.getcName());
				// With cFileUrl "Upload/" and cFileName "a.jpg", this gives mediaAddr +
				// "Upload/72/a.jpg".
				intent.putExtra("photo", Global.mediaAddr + customer.getcFileUrl() + "72/" + customer.getcFileName());
				// type marks the target as a customer; tel and isOwner pass the row's phone and
				// ownership flag unchanged.
				intent.putExtra("type", "cus");
				intent.putExtra("tel", customer.getcTel());
				intent.putExtra("isOwner", customer.getbIsOwner());
				_Fragment.startActivityForResult(intent, 2002);				
			}
		});
	}
	
	
	/**
	 * 初始化查询对话框
	 */
	private void initDlgSearch(){
		final String[] strType = {"全部","我的","共享","最新"};
		_TvSearch.setText(strType[0]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this._Activity);
		
		builder.setTitle("客户类型");  

		final int[] iType = {1,2,3,4};


		builder.setSingleChoiceItems(strType, 0, new DialogInterface.OnClickListener() {  
		 public void onClick(DialogInterface dialog, int which) {  
		    // Example: choosing index 1 sets Filter to 2, updates the label and reloads from page
		    // 1.
		    _Filter =  iType[which]; 
		    _TvSearch.setText(strType[which]);
		    getList("down", 1);
		    _DlgSearch.dismiss();
		  }  
		}); 
		_DlgSearch = builder.create();  
        _DlgSearch.show();
	}
	
	/**
	 * 获取客户列表
	 * @param type : down:下拉，重新获取数据、up:上拉，获取下一页数据
	 * @param currentPage ： 开始获取的页码
	 */
	public void getList(final String type,int currentPage){
		// Example: after getList("down", 1) returns 20 rows, _CurrentPage is 2, so getList("up",
		// 0) requests page 2.
		if(currentPage > 0)
		 _CurrentPage =currentPage;
        RequestParams rp = new RequestParams();      
        _WaitDialog = Global.showWaitDlg(_Activity, "正在获取客户数据，请耐心等待");
        // Requests 20 rows sorted by iCustomerID descending, with a trimmed and URL-encoded
        // keyword and a fresh Time/Hash pair.
        String strURL = Global.serverAddr + "action=GetCustomer&Session=" + Global.sessionId + "&Time=" + rp.getTime()
				+ "&Hash=" + rp.getHash() + "&rows=20&page=" + _CurrentPage
				+ "&Filter=" + _Filter + "&keyword=" + URLEncoder.encode(_ExtSearch.getText().toString().trim())
				+ "&sort=iCustomerID" + "&order=desc" ;
        
		DcnHttpConnection.AsyncHttpGetStr(strURL,
				new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
					@Override
					public void onError(int errorCode, Exception ex) {
						_WaitDialog.dismiss();
						_PtrView.onRefreshComplete();
						Global.showMsgDlg(_Activity, "网络通讯失败!");
						CheckError.handleExceptionError(_Activity, errorCode, ex);
					}

					@Override
					public void onDone(String response) {

						try {
							Gson gson = new Gson();
							JSCustomerResult jsResult = gson.fromJson(response, JSCustomerResult.class);
							if (jsResult.getResult() == 0) {

								// Non-empty pages record that customers exist, which suppresses
								// the import prompt, and advance the page; an empty page leaves it
								// so a retry asks again.
								if(jsResult.getRows().size()>0){
									UserDataDAO.setParams("CustomerImport", "1");	
									_CurrentPage++;
								}
								// Down replaces the list and rebinds the adapter, and up appends
								// to the existing list, creating it when none has loaded.
								if(type.equals("down")){
									_DataList = jsResult.getRows();
									_DataAdapter.setData(_DataList);
									_PtrView.setAdapter(_DataAdapter);
								}else{
									if(_DataList == null){
										_DataList = new ArrayList<CustomerList>();
										_DataAdapter.setData(_DataList);
										_PtrView.setAdapter(_DataAdapter);
									}
									_DataList.addAll(jsResult.getRows());
								}
								_DataAdapter.notifyDataSetChanged();
								_WaitDialog.dismiss();
								
								// True only when page 1 was requested and returned no rows.
								if (_CurrentPage == 1
										&& jsResult.getRows().size() == 0) {
									showImportDialog();
								}
							} else {
								_WaitDialog.dismiss();
								Global.showMsgDlg(_Activity, jsResult.getMsg());
								CheckError.handleSvrErrorCode(_Activity,
										jsResult.getResult(), jsResult.getMsg());
							}
							_PtrView.onRefreshComplete();
						} catch (Exception e) {
							// Parsing or handling errors land here and end the refresh so the list
							// is not left spinning.
							e.printStackTrace();
							_WaitDialog.dismiss();
							Global.showMsgDlg(_Activity, "数据解码失败!");
							_PtrView.onRefreshComplete();
						}

					}
				}

		);
	}
	
	
	
	/**
	 * 客户为空时提示导入数据
	 */
	private void showImportDialog(){
		// Shows at most while CustomerImport is stored empty; setting it first means later empty
		// pages skip the prompt whichever button the user presses.
		if(UserDataDAO.getParams("CustomerImport").equals("")){									
			UserDataDAO.setParams("CustomerImport", "1");
			AlertDialog.Builder builder = new AlertDialog.Builder(_Activity);
		    builder.setMessage("目前没有客户记录，是否从手机通信录导入数据？")
		           .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   dialog.dismiss();
		            	   Intent intent = new Intent();
		            	   intent.putExtra("pageName", "添加客户");
		            	   intent.putExtra("OperType", "1");
		            	   intent.setClass(_Activity, MobContactsActivity.class);
		            	   _Activity.startActivity(intent);
		           }
		    });
		    builder.setNegativeButton("取消", null);
		    builder.create();
		    builder.show();
		}  
	}
	
}
