/*
 * Builds and runs the contacts page shown inside a ConnectionFragment: it inflates contacts_view,
 * wires its buttons and pull-to-refresh list, and loads contacts from the server a page at a time.
 * getList sends a paged GET request. Its asynchronous reply either replaces _DataList (pull down,
 * search, filter change) or appends to it (pull up), and _CurrentPage advances after each
 * non-empty page. Tapping a row fills a call/SMS dialog that initPhoneDialog builds once, while
 * the add button and openDetailCon open server web pages carrying the session id. An empty first
 * page can prompt an import from the phone's address book, guarded by a stored ContactImport flag.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorteren.cn31360.adapter.ContactsAdapter;
import com.dorteren.cn31360.fragment.ConnectionFragment;
import com.dorteren.cn31360.model.ContactsList;
import com.dorteren.cn31360.model.JSContactsResult;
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

public class ContractManage {
	Activity _Activity;
	ConnectionFragment _Fragment;
	View _View;
	TextView _TvSearch;
	Button _BtnAdd;
	Button _BtnSearch;
	EditText _ExtSearch;
	PullToRefreshListView _PtrView;
	
	/**
	 * Next page number to request; getList overwrites it when given a positive page and increments
	 * it after each non-empty reply, so it stays one past the last page loaded.
	 */
	private int _CurrentPage = 1;
	/**
	 * Server filter code chosen in the search dialog, taken from the parallel array {1,2,3,4};
	 * starts at 1, the code paired with the first option.
	 */
	private int _Filter = 1;
	/**
	 * Rows backing the adapter; null until the first successful reply, then replaced on pull down
	 * or search and extended on pull up.
	 */
	private List<ContactsList> _DataList;
	private ContactsAdapter _DataAdapter;
	AlertDialog _WaitDialog;
	AlertDialog _DlgSearch;
	
	/**
	 * One call/SMS dialog shared by every row; _TvName and _TvPhone hold the tapped contact until
	 * a button clears them.
	 */
	AlertDialog _PhoneDialog;
	TextView _TvName;
	TextView _TvPhone;
	Button _BtnPhone;
	Button _BtnSMS;
	
	
	public ContractManage(ConnectionFragment fragment) {
		this._Fragment = fragment;
		// init must run first because initPhoneDialog inflates through _Activity, which init sets;
		// the fragment must already be attached so that getActivity returns an activity.
		init();
		initPhoneDialog();
	}
	
	/**
	 * 
	 * @return 所属的Activity对象
	 */
	public Activity getActivity(){
		return this._Activity;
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
		// Reports 0 before any list has loaded, while _DataList is still null.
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
		this._Activity = this._Fragment.getActivity();
		this._View = this._Activity.getLayoutInflater().inflate(R.layout.contacts_view, null);
		
		this._TvSearch = (TextView) _View.findViewById(R.id.textViewCon);
		_BtnAdd = (Button)_View.findViewById(R.id.buttonConAdd);
		_BtnSearch = (Button)_View.findViewById(R.id.buttonConSea);
		_ExtSearch = (EditText)_View.findViewById(R.id.editTextCon);
		_PtrView = (PullToRefreshListView)_View.findViewById(R.id.ptr_contacts);
		
		// The placeholder is added to the list's parent so it has a place in the layout, and the
		// list shows it whenever the adapter has no rows.
		View viewEmpty =Global.getEmptyView(_Activity, "目前没有联系人");
		((ViewGroup)this._PtrView.getParent()).addView(viewEmpty);				  
		this._PtrView.setEmptyView(viewEmpty);	
		
		_DataAdapter = new ContactsAdapter(this);
		
		this._TvSearch.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is built lazily on the first tap; later taps reuse it, so the last
				// chosen option stays checked.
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
				// The add page is a server web page; the session id in uk identifies the user, and
				// request code 2001 lets the fragment react when it closes.
				intent.putExtra("webUrl", Global.webAddr + "CRM/Mobile/AppContactAdd.aspx?app=1&uk=" + Global.sessionId);
				_Fragment.startActivityForResult(intent, 2001);
			}
		});
		
		this._BtnSearch.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Searching restarts at page 1 and replaces the list, sending the current keyword
				// and filter.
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
				// Passing 0 keeps _CurrentPage, so pull up asks for the page after the last one
				// loaded.
				getList("up", 0);
				
			}
		});
		
		this._PtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position counts one row ahead of _DataList, so position 1 maps to
				// element 0.
				ContactsList contacts =  _DataList.get(position-1);
				_TvName.setText(contacts.getcName());
				_TvPhone.setText(contacts.getcMobile());				
				_PhoneDialog.show();				
			}
		});
	}
	
	/**
	 * 初始化查询对话框
	 */
	private void initDlgSearch(){
		final String[] strType = {"全部","我的","共享","最新"};
		// Building the dialog resets the label to the first option, which the single-choice list
		// also pre-checks at index 0.
		_TvSearch.setText(strType[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this._Activity);  
		builder.setTitle("联系人类型");  

		final int[] iType = {1,2,3,4};


		builder.setSingleChoiceItems(strType, 0, new DialogInterface.OnClickListener() {  
		 public void onClick(DialogInterface dialog, int which) {  
		    // which indexes both arrays, so choosing index 2 sets Filter to 3 and reloads from
		    // page 1.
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
	 * 获取联系人列表
	 * @param type : down:下拉，重新获取数据、up:上拉，获取下一页数据
	 * @param currentPage ： 开始获取的页码
	 */
	public void getList(final String type,int currentPage){
		// A positive page restarts from that page; 0 continues. Example: getList("down", 1)
		// requests page 1, 20 rows arrive and _CurrentPage becomes 2, so a later getList("up", 0)
		// requests page 2.
		if(currentPage > 0)
		 _CurrentPage =currentPage;
        RequestParams rp = new RequestParams();      
        // Each call replaces _WaitDialog, and every reply path below dismisses the one stored
        // here.
        _WaitDialog = Global.showWaitDlg(_Activity, "正在获取联系人数据，请耐心等待");
        // Asks for 20 rows per page, newest id first. The keyword is trimmed and URL-encoded so
        // spaces and non-ASCII text survive in the query. Time and Hash come from a fresh
        // RequestParams on each call.
        String strURL = Global.serverAddr + "action=GetContact&Session=" + Global.sessionId + "&Time=" + rp.getTime()
				+ "&Hash=" + rp.getHash() + "&rows=20&page=" + _CurrentPage
				+ "&Filter=" + _Filter + "&keyword=" + URLEncoder.encode(_ExtSearch.getText().toString().trim())
				+ "&sort=iContactID" + "&order=desc" ;
		DcnHttpConnection.AsyncHttpGetStr(strURL,
				new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
					@Override
					public void onError(int errorCode, Exception ex) {
						// The wait dialog and the refresh indicator are closed before the error is
						// reported, so the list does not stay stuck in its refreshing state.
						_WaitDialog.dismiss();
						_PtrView.onRefreshComplete();
						Global.showMsgDlg(_Activity, "网络通讯失败!");
						CheckError.handleExceptionError(_Activity, errorCode, ex);
					}

					@Override
					public void onDone(String response) {

						try {
							Gson gson = new Gson();
							JSContactsResult jsResult = gson.fromJson(response, JSContactsResult.class);
							// A result of 0 means success; any other code carries a server message
							// in getMsg.
							if (jsResult.getResult() == 0) {

								// Any returned row marks contacts as present, which stops the
								// import prompt, and moves the page forward; an empty page leaves
								// _CurrentPage unchanged so pulling up retries it.
								if(jsResult.getRows().size()>0){
									UserDataDAO.setParams("ContactImport", "1");	
									_CurrentPage++;
								}
								// Pull down installs the reply's list as the new data source; pull
								// up appends, creating an empty list first if nothing has loaded
								// yet.
								if(type.equals("down")){
									_DataList = jsResult.getRows();
									_DataAdapter.setData(_DataList);
									_PtrView.setAdapter(_DataAdapter);
								}else{
									if(_DataList == null){
										_DataList = new ArrayList<ContactsList>();
										_DataAdapter.setData(_DataList);
										_PtrView.setAdapter(_DataAdapter);
									}
									_DataList.addAll(jsResult.getRows());
								}
								_DataAdapter.notifyDataSetChanged();
								_WaitDialog.dismiss();
								
								// _CurrentPage can only still be 1 here if page 1 was requested
								// and came back empty, meaning the user has no contacts at all.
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
							// Ends the pull animation on both the success and the server-error
							// paths.
							_PtrView.onRefreshComplete();
						} catch (Exception e) {
							// Any exception from parsing or handling the reply, including missing
							// rows, ends up here and is shown as a decode failure.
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
	 * 联系人为空时提示导入数据
	 */
	private void showImportDialog(){
		// The prompt appears only while ContactImport is stored as empty; it is set before the
		// dialog shows, so later empty results skip it whichever button is pressed.
		if(UserDataDAO.getParams("ContactImport").equals("")){									
			UserDataDAO.setParams("ContactImport", "1");
			AlertDialog.Builder builder = new AlertDialog.Builder(_Activity);
		    builder.setMessage("目前没有联系人记录，是否从手机通信录导入数据？")
		           .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   dialog.dismiss();
		            	   Intent intent = new Intent();
		            	   intent.putExtra("pageName", "添加联系人");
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
	
	/**
	 * 打开联系人详细页面
	 * @param contacts ：联系人对象
	 */
	public void openDetailCon(ContactsList contacts){
		 Intent intent = new Intent(this._Activity,DetailActivity.class);
		 // Opens the server's detail page for this contact's iContactID, reusing request code 2001
		 // so the fragment handles its return like the add page.
		 intent.putExtra("webUrl", Global.webAddr 
				 + "CRM/Mobile/AppContactDetail.aspx?app=1&uk=" + Global.sessionId  + "&id=" + contacts.getiContactID());
		 _Fragment.startActivityForResult(intent, 2001);
	}
	
	/**
	 * 初始化拨打电话对话框
	 */
	private void initPhoneDialog(){
		// The dialog is built once around phone_sms_view; its buttons read the number from
		// _TvPhone at click time.
		View view = _Activity.getLayoutInflater().inflate(R.layout.phone_sms_view, null);		
		
		_PhoneDialog = new AlertDialog.Builder(_Activity)
						.setView(view)
						.create();
				
		_TvName  = (TextView) view.findViewById(R.id.textViewPName);
		_TvPhone = (TextView) view.findViewById(R.id.textViewPNo);
		_BtnPhone = (Button) view.findViewById(R.id.btnPhone);
		_BtnSMS = (Button) view.findViewById(R.id.btnSMS);
		
		_BtnPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank number only shows a toast and leaves the dialog open.
				String strMobile = _TvPhone.getText().toString().trim();
				if(strMobile.equals("")){
					Toast.makeText(_Activity.getApplicationContext(), "电话号码不能为空", Toast.LENGTH_LONG).show();
				}else{
	                // ACTION_CALL dials directly rather than opening the dialer; the fields are
	                // then cleared so a later tap starts blank.
	                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strMobile));
	                _Activity.startActivity(intent);
	                _TvPhone.setText("");
	        		_TvName.setText("");
	        		_PhoneDialog.dismiss();  
				}
			}
		});
		
		
		_BtnSMS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strMobile = _TvPhone.getText().toString().trim();
				if(strMobile.equals("")){
					Toast.makeText(_Activity.getApplicationContext(), "电话号码不能为空", Toast.LENGTH_LONG).show();
				}else{
					// Opens a messaging app addressed to the number with an empty body, then
					// clears and closes the dialog as the call button does.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + strMobile));
		        	intent.putExtra("sms_body", "");  
		        	_Activity.startActivity(intent); 
		        	_TvPhone.setText("");
		    		_TvName.setText("");
	        		_PhoneDialog.dismiss();                   
				}
			}
		});
			
	}
}
