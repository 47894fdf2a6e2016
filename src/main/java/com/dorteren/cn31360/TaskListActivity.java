/*
 * Shows one customer's tasks as a paged pull-to-refresh list loaded from the server as JSON, and
 * opens web pages for adding a task or viewing one. getTaskList is the single load path. Pulling
 * down, or coming back from a child page with result code RESULT_OK or 1002, restarts at page 1
 * and replaces the rows, while pulling up asks for the next page and appends it. iTaskPage is
 * shared by these calls and advances only after a successful response. The back button and the
 * back key both report result code 1002 to the caller.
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

import com.dorteren.cn31360.adapter.TaskAdapter;
import com.dorteren.cn31360.model.JSTaskResult;
import com.dorteren.cn31360.model.TaskList;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnHttpConnection;

import java.util.ArrayList;
import java.util.List;

public class TaskListActivity extends Activity {
	private PullToRefreshListView ptrTask;
	private TaskAdapter taskAdapter;
	private List<TaskList> taskList;
	private JSTaskResult jsTaskResult;
	private AlertDialog waitDialogTask;
	
	private int filterTask = 0;
	/**
	 * Customer whose tasks are listed, read from the "id" extra; it is -1 when the extra is
	 * absent, and that value is still sent to the server and to the add page.
	 */
	private int iCusId;
	/**
	 * Next page to request, counted from 1; it is reset to 1 before a replacing load and
	 * incremented only when the server returns result 0.
	 */
	private int iTaskPage = 1;
	private AlertDialog alertTask;
	
	private TextView textViewTask;
	
	private Button taskAddBtn;
	private Button taskSeaBtn;
	private Button btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_list);
		
		iCusId=getIntent().getIntExtra("id",-1);
		
		InitControl();
		InitPTRTask();
		
		getTaskList("down",0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.task_list, menu);
		return true;
	}
	
	private void InitControl() {
		
		btnBack=(Button)findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				setResult(1002,null);
				finish();
			}			
		});
		
		taskAddBtn=(Button)findViewById(R.id.buttonAdd);
		taskAddBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskListActivity.this, com.dorteren.cn31360.AddActivity.class);
				intent.putExtra("webUrl", Global.webAddr+"CRM/Mobile/AppTaskAdd.aspx?uk="+Global.sessionId+"&pType=101&pRefID="+iCusId);
				// The detail page uses the same request code 2001, so coming back from either page
				// with an accepted result code reloads the first page.
				startActivityForResult(intent,2001);
			}
		});
		
	}
	
	private void InitPTRTask(){
		ptrTask=(PullToRefreshListView)findViewById(R.id.ptr_task);
		ptrTask.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				iTaskPage = 1;
				getTaskList("down",filterTask);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// iTaskPage is not reset here, so after a first load of page 1 (which leaves
				// iTaskPage at 2) this asks for page 2 and appends its rows.
				getTaskList("up",filterTask);
			}			
		});
		
		ptrTask.setOnItemClickListener(new AdapterView.OnItemClickListener(){			
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				
				Intent intent = new Intent(TaskListActivity.this, com.dorteren.cn31360.DetailActivity.class);
				// The clicked position runs one ahead of taskList, so position 1 reads
				// taskList.get(0).
				intent.putExtra("webUrl", Global.webAddr+"CRM/Mobile/AppTaskDetail.aspx?id="+taskList.get(position-1).getiTaskID()+"&uk="+Global.sessionId);
				startActivityForResult(intent,2001);
			    
			  }
			});
			
			//空数据设置
			View viewEmpty=Global.getEmptyView(TaskListActivity.this, "目前没有任务");
			
			((ViewGroup) ptrTask.getParent()).addView(viewEmpty);
			ptrTask.setEmptyView(viewEmpty);
	
			// The adapter is only attached to the list after the first successful load.
			taskAdapter=new TaskAdapter(TaskListActivity.this);	
	}
	
	public void getTaskList(final String rType, int tType){
		// Every callback path below dismisses this dialog and calls onRefreshComplete, so the pull
		// indicator stops whether the load succeeds, fails or cannot be parsed.
		waitDialogTask=Global.showWaitDlg(TaskListActivity.this, "正在获取数据，请耐心等待");
		
		RequestParams rp=new RequestParams();
		
		// Asks for 20 rows of the current page, filtered by type tType and this customer, newest
		// iTaskID first; Time and Hash come from a fresh RequestParams.
		DcnHttpConnection.AsyncHttpGetStr(Global.serverAddr+
				"action=GetTask"
				+"&Session="+Global.sessionId
				+"&Time="+rp.getTime()
				+"&Hash="+rp.getHash()
				+"&rows=20"
				+"&page="+iTaskPage
				+"&type="+tType
				+"&iCustomerId="+iCusId
				+"&sort=iTaskID"
				+"&order=desc"
				,new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr(){
			@Override
			public void onError(int errorCode, Exception ex) {
				waitDialogTask.dismiss();
				ptrTask.onRefreshComplete();
				Global.showMsgDlg(TaskListActivity.this, "网络通讯失败!");
				CheckError.handleExceptionError(TaskListActivity.this, errorCode, ex);
			}

			@Override
			public void onDone(String json) {
				try {
					Gson gson = new Gson();  
					jsTaskResult = gson.fromJson(json, JSTaskResult.class);
					if(jsTaskResult.getResult()==0){						
						// The page advances before the rows are applied, so a non-zero result or a
						// failure inside fromJson leaves the same page to be asked for again.
						iTaskPage++;
						
						// "down" replaces taskList with the response rows and re-attaches the
						// adapter; any other rType appends to the existing list.
						if (rType.equals("down")) {
							taskList=jsTaskResult.getRows();
							taskAdapter.setData(taskList);
							ptrTask.setAdapter(taskAdapter);
							
						} else {
							// A pull-up before any successful down load finds no list yet, so an
							// empty one is created and attached first.
							if (taskList==null) {
								taskList=new ArrayList<TaskList>();
								taskAdapter.setData(taskList);
								ptrTask.setAdapter(taskAdapter);
							}
							taskList.addAll(jsTaskResult.getRows());
						}	
						
						taskAdapter.notifyDataSetChanged();
						waitDialogTask.dismiss();
						
					}else{
						waitDialogTask.dismiss();
						Global.showMsgDlg(TaskListActivity.this, jsTaskResult.getMsg());
						// A non-zero result keeps the current rows and page; the server's message
						// is shown and its code is passed to CheckError.
						CheckError.handleSvrErrorCode(TaskListActivity.this, jsTaskResult.getResult(), jsTaskResult.getMsg());
					}
					
					ptrTask.onRefreshComplete();
				} catch (Exception ex) {
					ex.printStackTrace();
					waitDialogTask.dismiss();
					Global.showMsgDlg(TaskListActivity.this, "数据解码失败!");
					ptrTask.onRefreshComplete();
				}
			}			
		});	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){

		// RESULT_OK and 1002 are handled alike; any other result code reloads nothing.
		if (resultCode == Activity.RESULT_OK) {
			ContentResolver cr = this.getContentResolver();
			resolverResult(data,cr,requestCode);
		}else if (resultCode==1002){
			ContentResolver cr = this.getContentResolver();
			resolverResult(data,cr,requestCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void resolverResult(Intent data, ContentResolver cr,int requestCode){
		if (requestCode==2001){
			iTaskPage=1;
			getTaskList("down",0);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Same result code as the back button, so the caller sees one code for both ways of
			// leaving.
			setResult(1002,null);
			finish();
			
			return true;	
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
