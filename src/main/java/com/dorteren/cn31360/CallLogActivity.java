/*
 * Loads the device call log on a background thread and shows it as a list. Tapping an entry opens
 * AddActivity with a web form URL, prefilled with that entry's name and number. The loadData
 * runnable fills the shared callLogs field, then posts an empty message. loadDataHandler then
 * shows the list and dismisses the wait dialog. The click listener reads callLogs by position, so
 * the list it indexes is the same one given to the adapter.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dorteren.cn31360.adapter.CallLogAdapter;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallLogActivity extends Activity {
	ListView lvCallLog;
	Button btnBack;
	private CallLogAdapter adapter;
	/**
	 * Replaced on the worker thread by loadData and read afterwards on the UI thread by the
	 * handler and the item click listener.
	 */
	private List<com.dorteren.cn31360.model.CallLog> callLogs;
	private Thread mThread;
	private AlertDialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_log);
		lvCallLog = (ListView) findViewById(R.id.lvCallLog);
		btnBack = (Button) findViewById(R.id.btnBack);
		lvCallLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stays empty when pageName matches none of the three names, so the URL then has
				// only the query string after Global.webAddr.
				String html = "";
				String pageName = getIntent().getStringExtra("pageName");
				if (pageName.equals("添加客户")) {
					html = "CRM/Mobile/AppCustomerAdd.aspx";
				} else if (pageName.equals("添加潜在客户")) {
					html = "CRM/Mobile/AppPotentialCustomerAdd.aspx";
				} else if (pageName.equals("添加联系人")) {
					html = "CRM/Mobile/AppContactAdd.aspx";
				}
				com.dorteren.cn31360.model.CallLog callLog = callLogs.get(position);
				Intent intent = new Intent();
				intent.setClass(CallLogActivity.this, AddActivity.class);
				// Name and number are URL-encoded so characters such as '+' or spaces survive in
				// the query string, e.g. a leading "+" becomes "%2B".
				intent.putExtra("webUrl", Global.webAddr + html + "?uk="
						+ Global.sessionId + "&aName=" + URLEncoder.encode(callLog.getName())
						+ "&aMobile=" + URLEncoder.encode(callLog.getNumber()));
				startActivity(intent);
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CallLogActivity.this.finish();
			}
		});

		// The dialog is shown before the thread starts; the handler dismisses it once loading
		// ends, whether the query succeeded or threw.
		waitDialog = Global.showWaitDlg(this, "正在加载通话记录，请耐心等待");
		mThread = new Thread(loadData);
		mThread.start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.call_log, menu);
		return true;
	}

	/**
	 * Runs off the UI thread, so it touches no views itself and hands off to loadDataHandler at
	 * the end.
	 */
	Runnable loadData = new Runnable() {
		@Override
		public void run() {
			Cursor cursor = null;
			try {
				// A fresh list is assigned first, so a failed query leaves an empty list rather
				// than null, which the handler's size check relies on.
				callLogs = new ArrayList<com.dorteren.cn31360.model.CallLog>();
				ContentResolver cr = getContentResolver(); // 获得内容解析者对象
				Uri uri = CallLog.Calls.CONTENT_URI;
				String[] projection = new String[] { CallLog.Calls.DATE, // 日期
						CallLog.Calls.NUMBER, // 号码
						CallLog.Calls.TYPE, // 类型
						CallLog.Calls.CACHED_NAME, // 名字
						CallLog.Calls._ID, };
				// Sorted by date descending, so the newest calls come first.
				cursor = cr
						.query(uri, projection, null, null, "date DESC"); // 获取查询结果集
				if (cursor != null) { // 判断是否真的有通话记录
					SimpleDateFormat sfd = new SimpleDateFormat("MM-dd HH:mm");
					while (cursor.moveToNext()) {
						Date date = new Date(
								cursor.getLong(cursor
										.getColumnIndex(CallLog.Calls.DATE)));
						// Spaces are stripped from the number, e.g. "138 0000 0000" becomes
						// "13800000000".
						String number = cursor
								.getString(
										cursor.getColumnIndex(CallLog.Calls.NUMBER))
								.replaceAll(" ", "");
						int type = cursor.getInt(cursor
								.getColumnIndex(CallLog.Calls.TYPE));
						String cachedName = cursor
								.getString(cursor
										.getColumnIndex(CallLog.Calls.CACHED_NAME));
						int id = cursor.getInt(cursor
								.getColumnIndex(CallLog.Calls._ID));
						com.dorteren.cn31360.model.CallLog callLog = new com.dorteren.cn31360.model.CallLog();
						callLog.setId(id);
						callLog.setNumber(number);
						callLog.setName(cachedName);
						// With no cached contact name, the number is shown as the name.
						if (cachedName == null || "".equals(cachedName)) {
							callLog.setName(number);
						}
						// The call type becomes a drawable id for the row icon; every type other
						// than incoming or outgoing gets the missed-call icon.
						if (type == CallLog.Calls.INCOMING_TYPE) {
							callLog.setType(R.drawable.clogin);// 拨入
						} else if (type == CallLog.Calls.OUTGOING_TYPE) {
							callLog.setType(R.drawable.clogout);// 拨出
						} else {
							callLog.setType(R.drawable.clogmiss);// 未接通
						}
						// Shown as month-day and hours:minutes, without a year.
						callLog.setDate(sfd.format(date));
						callLogs.add(callLog);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// The message carries no data; the handler reads the callLogs field directly.
			Message message = loadDataHandler.obtainMessage();
			loadDataHandler.sendMessage(message);
		}
	};

	/**
	 * Created during construction on the main thread with the no-argument constructor, so it uses
	 * that thread's looper and handleMessage runs on the UI thread.
	 */
	private Handler loadDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The adapter is set only when at least one entry was read; otherwise the list view
			// keeps no adapter.
			if (callLogs.size() > 0) {
				setAdapter(callLogs);
			}
			waitDialog.dismiss();
		}
	};

	private void setAdapter(List<com.dorteren.cn31360.model.CallLog> logs) {
		adapter = new CallLogAdapter(this, logs);
		lvCallLog.setAdapter(adapter);
	}
}
