/*
 * Lists invitations for one customer, whose id arrives as the "id" extra, 20 rows per page with
 * pull-to-refresh. getInvList() requests page iInvPage, increments it on each success, and either
 * replaces the list ("down") or appends to it. Both the add button and item taps open web pages
 * under request code 2001, and a return with RESULT_OK or 1002 reloads from page 1. The back
 * button and the back key both finish with result 1002.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorteren.cn31360.adapter.InvAdapter;
import com.dorteren.cn31360.model.InvList;
import com.dorteren.cn31360.model.JSInvResult;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnHttpConnection;

import java.util.ArrayList;
import java.util.List;

public class MarketListActivity extends Activity {

	private Button btnBack;

	private Button invAddBtn;
	private Button invSeaBtn;

	private TextView textViewInv;

	private List<InvList> invList;

	private AlertDialog alertInv;

	private InvAdapter invAdapter;

	/**
	 * iInvPage is the next page to request; filterInv is only read in this class, so every pull
	 * sends type 0.
	 */
	private int iInvPage = 1;
	private int filterInv = 0;

	private PullToRefreshListView ptrInv;

	private JSInvResult jsInvResult;

	private AlertDialog waitDialogInv;
	private int iCusId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market_list);

		Intent data = getIntent();
		// Defaults to -1 when no id is passed, and that value is still sent as iCustomerId.
		iCusId = data.getIntExtra("id", -1);

		InitControl();

		InitPTRInv();

		// The first load relies on iInvPage already being 1 from its initialiser.
		getInvList("down", 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.market_list, menu);
		return true;
	}

	private void InitControl() {
		btnBack = (Button) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result 1002 with no data matches what the back key returns.
				setResult(1002, null);
				finish();

			}
		});

		invAddBtn = (Button) findViewById(R.id.buttonAdd);

		invAddBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MarketListActivity.this,
						AddActivity.class);
				// The add page receives pType=101 and the customer id as pRefID.
				intent.putExtra("webUrl", Global.webAddr
						+ "CRM/Mobile/AppInvitationAdd.aspx?id=54&uk="
						+ Global.sessionId + "&pType=101&pRefID=" + iCusId);
				MarketListActivity.this.startActivityForResult(intent, 2001);

			}
		});

	}

	private void InitPTRInv() {

		ptrInv = (PullToRefreshListView) findViewById(R.id.ptr_inv);
		ptrInv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The page is reset before fetching so the reply replaces the list. Example: after
				// the first load iInvPage is 2; a pull-up requests page 2, appends it and leaves
				// iInvPage at 3.
				iInvPage = 1;
				getInvList("down", filterInv);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getInvList("up", filterInv);
			}
		});

		ptrInv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(MarketListActivity.this, DetailActivity.class);
				// the list header occupies position 0
				intent.putExtra("webUrl", Global.webAddr + "CRM/Mobile/AppInvitationDetail.aspx?id="
						+ invList.get(arg2 - 1).getiInvitationID() + "&uk=" + Global.sessionId);

				MarketListActivity.this.startActivityForResult(intent, 2001);
			}
		});

		// The empty view is added to the list's parent before it is registered, so it is shown
		// only while the adapter has no rows.
		View viewEmpty = Global.getEmptyView(this, "目前没有活动");
		((ViewGroup) ptrInv.getParent()).addView(viewEmpty);
		ptrInv.setEmptyView(viewEmpty);

		// The adapter is created empty and attached to the list only once a response arrives.
		invAdapter = new InvAdapter(this);
	}

	/**
	 * rType "down" replaces the rows and reattaches the adapter; any other value appends. tType is
	 * sent as the type filter.
	 */
	public void getInvList(String rType, int tType) {
		waitDialogInv = Global.showWaitDlg(MarketListActivity.this,
				"正在获取数据，请耐心等待");
		RequestParams rp = new RequestParams();

		DcnHttpConnection.AsyncHttpGetStr(Global.serverAddr
				+ "action=GetInvitation" + "&Session="
				+ Global.sessionId + "&Time=" + rp.getTime() + "&Hash="
				+ rp.getHash() + "&rows=20&page=" + iInvPage + "&type="
				+ tType
				+ "&iCustomerId="+ iCusId+ "&sort=iInvitationID&order=desc",
				new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {

					@Override
					public void onError(int errorCode, Exception ex) {
						waitDialogInv.dismiss();
						ptrInv.onRefreshComplete();
						Global.showMsgDlg(MarketListActivity.this, "网络通讯失败!");
						CheckError.handleExceptionError(MarketListActivity.this, errorCode, ex);
					}

					@Override
					public void onDone(String str) {

						try {
							Gson gson = new Gson();
							jsInvResult = gson.fromJson(str, JSInvResult.class);
							if (jsInvResult.getResult() == 0) {

								// Advanced on every successful reply, even one that returns no
								// rows.
								iInvPage++;

								if (rType.equals("down")) {
									invList = jsInvResult.getRows();
									invAdapter.setData(invList);
									ptrInv.setAdapter(invAdapter);
								} else {
									// Covers a pull-up arriving before any pull-down has filled
									// the list: an empty list is created and attached first, then
									// extended.
									if (invList == null) {
										invList = new ArrayList<InvList>();
										invAdapter.setData(invList);
										ptrInv.setAdapter(invAdapter);

									}
									invList.addAll(jsInvResult.getRows());

								}
								invAdapter.notifyDataSetChanged();

								waitDialogInv.dismiss();
							} else {
								waitDialogInv.dismiss();
								Global.showMsgDlg(MarketListActivity.this, jsInvResult.getMsg());

								// The server's message is shown first, then its error code is
								// handed to CheckError.
								CheckError.handleSvrErrorCode(
										MarketListActivity.this,
										jsInvResult.getResult(),
										jsInvResult.getMsg());
							}

							// Reached on every reply path, so the pull indicator always stops.
							ptrInv.onRefreshComplete();

						} catch (Exception e) {
							e.printStackTrace();
							waitDialogInv.dismiss();
							Global.showMsgDlg(MarketListActivity.this, "数据解码失败!");
							ptrInv.onRefreshComplete();
						}
					}
				});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK and 1002 are handled the same way; other result codes cause no reload.
		if (resultCode == RESULT_OK) {

			ContentResolver cr = getContentResolver();
			resolverResult(data, cr, requestCode);

		} else if (resultCode == 1002) {
			ContentResolver cr = getContentResolver();
			resolverResult(data, cr, requestCode);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void resolverResult(Intent data, ContentResolver cr, int requestCode) {
		// Only returns from the add or detail pages (request 2001) reload, restarting at page 1
		// with type 0.
		if (requestCode == 2001 ) {
			iInvPage = 1;
			getInvList("down", 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consumes the key and finishes with 1002, the same result as the back button.
			setResult(1002, null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
