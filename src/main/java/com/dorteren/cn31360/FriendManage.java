/*
 * Builds a pull-to-refresh list of colleague friends for a ConnectionFragment and opens a chat
 * screen when a friend is tapped. The constructor inflates the view and wires the listeners, and
 * the owner then places getView() in its layout. Each pull calls getList, which requests one page
 * of 20 users sorted by Chinese name from the server. A pull-down replaces the list and a pull-up
 * appends the next page. _CurrentPage, _DataList and _WaitDialog are shared between the pull
 * listeners and the asynchronous response callbacks.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dorteren.cn31360.adapter.FriendAdapter;
import com.dorteren.cn31360.fragment.ConnectionFragment;
import com.dorteren.cn31360.model.FriendList;
import com.dorteren.cn31360.model.JSFriendResult;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnHttpConnection;

import java.util.ArrayList;
import java.util.List;

public class FriendManage {
	Button _BtnSearch;
	EditText _ExtSearch;
	PullToRefreshListView _PtrView;
	View _View;
	/**
	 * Next page to request; it starts at 1 and advances only after a page comes back with at least
	 * one row.
	 */
	private int _CurrentPage = 1;
	private List<FriendList> _DataList;
	private FriendAdapter _DataAdapter;
	ConnectionFragment _Fragment;
	Activity _Activity;
	AlertDialog _WaitDialog;
	
	/**
	 * The fragment must already be attached, because init reads its activity straight away.
	 */
	public FriendManage(ConnectionFragment fragment) {
		_Fragment = fragment;
		
		init();
	}
	
	public View getView() {
		return _View;
	}
	
	private void init() {
		_Activity = _Fragment.getActivity();
		_View = _Activity.getLayoutInflater().inflate(
				R.layout.friend_list_view, null);
		
		_BtnSearch = (Button)_View.findViewById(R.id.buttonSearch);
		_ExtSearch = (EditText)_View.findViewById(R.id.editTextKeyword);
		_PtrView = (PullToRefreshListView)_View.findViewById(R.id.ptrList);
		
		// The empty view is added to the list's own parent before it is registered, so it is laid
		// out in the same container and shown whenever the adapter has no rows.
		View viewEmpty = Global.getEmptyView(_Activity, "目前没有同事好友");
		((ViewGroup)_PtrView.getParent()).addView(viewEmpty);
		_PtrView.setEmptyView(viewEmpty);
		
		_DataAdapter = new FriendAdapter(_Activity);
		
		_PtrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Page 1 resets paging, so a pull-down always reloads from the top.
				getList("down", 1);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Page 0 leaves _CurrentPage alone, so the next page after the last non-empty one
				// is requested.
				getList("up", 0);
			}
		});
		
		_PtrView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long arg3) {
				// The click position counts the pull-to-refresh header row, so pos - 1 indexes
				// _DataList.
				FriendList friend = _DataList.get(pos - 1);
				//发起聊天界面
				Intent intent = new Intent(_Fragment.getActivity(), ChatActivity.class);
				intent.putExtra("id", String.valueOf(friend.getiUserID()));
				intent.putExtra("name", friend.getcUserChiName());
				intent.putExtra("url", "");
				// Started from the fragment rather than the activity, so the result arrives in the
				// fragment's onActivityResult with request code 310.
				_Fragment.startActivityForResult(intent, 310);
			}
		});
	}
	
	public void getList(final String listType, int page) {
		
		// For example, after a pull-down loads 20 rows _CurrentPage becomes 2, and the next
		// pull-up (page 0) asks for page 2. An empty page leaves the counter unchanged, so later
		// pull-ups repeat that page.
		if (page > 0)
			_CurrentPage = page;
		RequestParams rp = new RequestParams();
		
		// Stored in a field so the asynchronous callbacks can dismiss the dialog that this call
		// opened.
		_WaitDialog = Global.showWaitDlg(_Activity, "正在获取同事好友数据，请耐心等待");
		
		DcnHttpConnection.AsyncHttpGetStr(Global.serverAddr + "action=GetCommon" +
				"&Session=" + Global.sessionId +
				"&Time=" + rp.getTime() + 
				"&Hash=" + rp.getHash() +
				"&rows=20" + 
				"&page=" + _CurrentPage +
				"&SettingCode=Mobile_UserList" +
				"&sort=cUserChiName&order=asc"
				, new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
			
			@Override
			public void onError(int errorCode, Exception ex) {
				_WaitDialog.dismiss();
				_PtrView.onRefreshComplete();
				Global.showMsgDlg(_Activity, "网络通讯失败!");
				CheckError.handleExceptionError(_Activity, errorCode, ex);
			}
			
			@Override
			public void onDone(String json) {
				try {
					Gson gson = new Gson();
					JSFriendResult jsResult = gson.fromJson(json, JSFriendResult.class);
					if (jsResult.getResult() == 0) {
						if (jsResult.getRows().size() > 0)
							_CurrentPage += 1;
					
						if (listType.equals("down")) {
							// Pull-down swaps in the new rows and sets the adapter again, dropping
							// any rows appended earlier.
							_DataList = jsResult.getRows();
							_DataAdapter.setData(_DataList);
							_PtrView.setAdapter(_DataAdapter);
						} else {
							// A pull-up can come before any pull-down, so the list and adapter are
							// created here before the rows are appended.
							if (_DataList == null) {
								_DataList = new ArrayList<FriendList>();
								_DataAdapter.setData(_DataList);
								_PtrView.setAdapter(_DataAdapter);
							}
							_DataList.addAll(jsResult.getRows());
						}
						_DataAdapter.notifyDataSetChanged();
						_WaitDialog.dismiss();
						
					} else {
						_WaitDialog.dismiss();
						Global.showMsgDlg(_Activity, jsResult.getMsg());
						CheckError.handleSvrErrorCode(_Activity, jsResult.getResult(), jsResult.getMsg());
					}
					
					// The refresh indicator is stopped on success, on server error and on decode
					// failure alike.
					_PtrView.onRefreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
					_WaitDialog.dismiss();
					Global.showMsgDlg(_Activity, "数据解码失败!");
					_PtrView.onRefreshComplete();
				}
			}
		});
	}
}
