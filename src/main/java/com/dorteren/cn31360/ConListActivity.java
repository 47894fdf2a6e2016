/*
 * Shows a paged list of contacts for the customer id passed in the intent, fetched from the server
 * as JSON and parsed with Gson. Pulling down resets to page 1 and replaces the list; pulling up
 * requests the next page and appends it. Tapping a row fills a reusable dialog that can call or
 * text that contact. Adding a contact, or returning from a request started with code 2001,
 * triggers a fresh reload of page 1. Leaving with the back button or back key returns result code
 * 1002.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorteren.cn31360.adapter.ContactsAdapter;
import com.dorteren.cn31360.model.ContactsList;
import com.dorteren.cn31360.model.JSContactsResult;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnHttpConnection;

import java.util.ArrayList;
import java.util.List;

public class ConListActivity extends Activity {
	Button btnBack;
	private Button conAddBtn;
	private PullToRefreshListView ptrContacts;
	private TextView textViewCon, tvName, tvPhone;
	private Button conSeaBtn,btnPhone,btnSMS;
	private ContactsAdapter contactsAdapter;
	private View phoneView;
	private AlertDialog alertCon,waitDialog,phoneDialog;
	/**
	 * The same list object is handed to the adapter, so appending to it on a pull-up changes what
	 * the adapter shows.
	 */
	private List<ContactsList> contactsList;
	/**
	 * iContactsPage is the next page to request; it starts at 1 and grows only after a successful
	 * response. iCusId is -1 when the intent has no "id" extra, and that value is still sent to
	 * the server.
	 */
	private int iContactsPage = 1, iCusId;
	private JSContactsResult jsContactsResult;
 
	private final int FILTER_ALL = 1;

	/**
	 * Filter value sent on pull-to-refresh requests; it starts as FILTER_ALL.
	 */
	private int filterCon = FILTER_ALL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_con_list);
		iCusId = getIntent().getIntExtra("id", -1);
		// This order matters: InitPTRContacts creates the adapter that the first response uses,
		// and InitPhoneDlg creates the text views that the row click listener fills.
		InitControl();
		InitPTRContacts();
		InitPhoneDlg();
		getContactsList("down", FILTER_ALL);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.con_list, menu);
		return true;
	}
	/**
	 * Builds the call/SMS dialog once; it is reused for every tapped row, and the row click sets
	 * its name and number.
	 */
	private void InitPhoneDlg()
	{
		// 操作对话框
				phoneView = LayoutInflater.from(this).inflate(
						R.layout.phone_sms_view, null);
				phoneDialog = new AlertDialog.Builder(this)
						.setView(phoneView).create();
				tvName = (TextView) phoneView
						.findViewById(R.id.textViewPName);
				tvPhone = (TextView) phoneView.findViewById(R.id.textViewPNo);
				btnPhone = (Button) phoneView.findViewById(R.id.btnPhone);
				btnSMS = (Button) phoneView.findViewById(R.id.btnSMS);
				
				
				btnPhone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String strMobile = tvPhone.getText().toString();
						// An empty number only shows a toast and keeps the dialog open.
						if (strMobile.equals("")) {
							Toast.makeText(ConListActivity.this
									.getApplicationContext(), "电话号码不能为空",
									Toast.LENGTH_LONG).show();
						} else {
							// 拨打此号码
							Intent intent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:" + strMobile));
							// ACTION_CALL dials at once instead of opening the dialer, which
							// requires the CALL_PHONE permission.
							startActivity(intent);
							// The fields are cleared before dismissing, so the dialog shows no
							// stale contact until the next row click fills it.
							tvPhone.setText("");
							tvName.setText("");
							phoneDialog.dismiss();
						}
					}
				});
				btnSMS.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String strMobile = tvPhone.getText().toString();
						if (strMobile.equals("")) {
							Toast.makeText(ConListActivity.this
									.getApplicationContext(), "电话号码不能为空",
									Toast.LENGTH_LONG).show();
						} else {
							// The smsto: URI addresses the message to the number, and the body
							// extra starts it empty.
							Intent intent = new Intent(Intent.ACTION_SENDTO,
									Uri.parse("smsto:" + strMobile));
							intent.putExtra("sms_body", "");
							startActivity(intent);
							tvPhone.setText("");
							tvName.setText("");
							phoneDialog.dismiss();
						}
					}
				});
	}
	private void InitControl() {
		btnBack = (Button) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Returns code 1002 with no data, the same result the back key gives.
				ConListActivity.this.setResult(1002,null);
				ConListActivity.this.finish();
			}
		});
		conAddBtn = (Button) findViewById(R.id.buttonAdd);
		conAddBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConListActivity.this,
						AddActivity.class);
				// pCustomerID attaches the new contact to this list's customer. Request code 2001
				// makes onActivityResult reload the list when AddActivity returns with RESULT_OK
				// or 1002.
				intent.putExtra("webUrl", Global.webAddr
						+ "CRM/Mobile/AppContactAdd.aspx?uk="
						+ Global.sessionId+"&pCustomerID="+iCusId);
				startActivityForResult(intent, 2001);

			}
		});

	}
	private void InitPTRContacts()
	{
		ptrContacts= (PullToRefreshListView)findViewById(R.id.ptr_con);
		ptrContacts.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				iContactsPage = 1;
				// The page is reset before the request so a pull-down always fetches page 1.
				getContactsList("down",filterCon);
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 上拉刷新
				getContactsList("up",filterCon);

			}
		});

		ptrContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Row positions are one ahead of contactsList indexes, so position 1 maps to
				// contactsList.get(0).
				tvName.setText(contactsList.get(arg2 - 1).getcName());
				tvPhone.setText(contactsList.get(arg2 - 1).getcMobile());
				phoneDialog.show();
			}
		});

		// The empty view is added to the refresh view's parent so it is part of the layout before
		// setEmptyView can show it when the list has no rows.
		View viewEmpty = Global.getEmptyView(this, "目前没有联系人");
		((ViewGroup) ptrContacts.getParent()).addView(viewEmpty);
		ptrContacts.setEmptyView(viewEmpty);
		contactsAdapter = new ContactsAdapter(this);
	}
	

	/**
	 * Shows a new wait dialog on each call and requests 20 rows of page iContactsPage. rType
	 * "down" replaces the list; any other value appends to it.
	 */
	public void getContactsList(final String rType,int tType) {
		waitDialog = Global.showWaitDlg(this, "正在获取数据，请耐心等待");
		RequestParams rp = new RequestParams();
		// Time and Hash come from the same RequestParams instance and are sent with the session
		// id. With the defaults, a first load sends page=1, Filter=1 and iCustomerId=-1.
		DcnHttpConnection.AsyncHttpGetStr(Global.serverAddr
				+ "action=GetContact" + "&Session=" + Global.sessionId + "&Time="
				+ rp.getTime() + "&Hash=" + rp.getHash() + "&rows=20&page="
				+ iContactsPage + "&Filter=" + tType
				+ "&sort=iContactID&order=desc"
				+"&iCustomerId="+ iCusId,
				new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
					@Override
					public void onError(int ErrorCode, Exception ex) {
						// A network failure stops the refresh spinner and shows a message;
						// handleExceptionError is called, but its return value is ignored.
						waitDialog.dismiss();
						ptrContacts.onRefreshComplete();
						Global.showMsgDlg(ConListActivity.this, "网络通讯失败!");
						CheckError.handleExceptionError(ConListActivity.this,
								ErrorCode, ex);
					}

					@Override
					public void onDone(String json) {
						try {
							Gson gson = new Gson();
							jsContactsResult = gson.fromJson(json,
									JSContactsResult.class);
							// A result of 0 means success. The page counter rises only here, so a
							// failed pull-up retries the same page. After the first load the next
							// pull-up asks for page 2, then page 3.
							if (jsContactsResult.getResult() == 0) {
								iContactsPage++;
								if (rType.equals("down")) {
									// A pull-down takes the response's list as the new backing
									// list and sets the adapter again.
									contactsList = jsContactsResult.getRows();
									contactsAdapter.setData(contactsList);
									ptrContacts.setAdapter(contactsAdapter);
								} else {
									// Appending changes the list the adapter received on the last
									// "down" load (or a new one when none loaded), and
									// notifyDataSetChanged then shows the new rows.
									if (contactsList == null) {
										contactsList = new ArrayList<ContactsList>();
										contactsAdapter.setData(contactsList);
										ptrContacts.setAdapter(contactsAdapter);
									}
									contactsList.addAll(jsContactsResult
											.getRows());
								}
								contactsAdapter.notifyDataSetChanged();
								waitDialog.dismiss();
							} else {
								waitDialog.dismiss();
								Global.showMsgDlg(ConListActivity.this,
										jsContactsResult.getMsg());
								CheckError.handleSvrErrorCode(
										ConListActivity.this,
										jsContactsResult.getResult(),
										jsContactsResult.getMsg());
							}
							// onRefreshComplete runs on every path, so the pull-to-refresh
							// indicator never stays spinning.
							ptrContacts.onRefreshComplete();
						} catch (Exception ex) {
							// This covers JSON that Gson cannot parse and any exception thrown
							// while the rows are applied; the page counter is left unchanged.
							ex.printStackTrace();
							waitDialog.dismiss();
							Global.showMsgDlg(ConListActivity.this, "数据解码失败!");
							ptrContacts.onRefreshComplete();
						}
					}
				});
	}

	/**
	 * Opens a contact's detail page, using its id and the session id, with request code 2001 so
	 * that a return reloads the list.
	 */
	public void openDetailCon(ContactsList contacts) {
		Intent intent = new Intent(ConListActivity.this,
				DetailActivity.class);
		intent.putExtra("webUrl", Global.webAddr
				+ "CRM/Mobile/AppContactDetail.aspx?id="
				+ contacts.getiContactID() + "&uk="
				+ Global.sessionId);
		startActivityForResult(intent, 2001);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK and 1002 lead to a reload; any other result code, such as a cancel,
		// leaves the list as it is.
		if (resultCode == Activity.RESULT_OK) {
			ContentResolver cr = getContentResolver();
			resolverResult(data, cr, requestCode);
		} else if (resultCode == 1002) {
			ContentResolver cr = getContentResolver();
			resolverResult(data, cr, requestCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Only request code 2001 reloads, resetting to page 1 and sending FILTER_ALL.
	 */
	private void resolverResult(Intent data, ContentResolver cr, int requestCode) {
		if (requestCode == 2001) {
			iContactsPage = 1;
			getContactsList("down",FILTER_ALL);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns 1002 like the back button and consumes the event; other keys go to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ConListActivity.this.setResult(1002,null);
			ConListActivity.this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
