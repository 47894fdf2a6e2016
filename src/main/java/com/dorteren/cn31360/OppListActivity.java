/*
 * Shows a paged, pull-to-refresh list of opportunities for the customer id passed in the launching
 * intent, and opens pages to add an opportunity or view one. Every load goes through getOppList,
 * which requests 20 rows of the page held in iOppPage. It then either replaces the list ("down")
 * or appends to it ("up"), and advances the page on success. Callers that want the first page must
 * reset iOppPage to 1 before calling, because getOppList never resets it. Coming back from the add
 * or detail screen with an accepted result code reloads page 1, and leaving this screen reports
 * result code 1002.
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

import com.dorteren.cn31360.adapter.OppAdapter;
import com.dorteren.cn31360.model.JSOppResult;
import com.dorteren.cn31360.model.OppList;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnHttpConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * 商机列表
 * 获取商机列表
 * 添加商机
 */
public class OppListActivity extends Activity {
	/**
	 * Rows currently shown; the same list object is handed to the adapter, so rows appended here
	 * appear after notifyDataSetChanged. Null until the first successful load.
	 */
	private List<OppList> oppList;
	
	//UI faces
	Button btnBack;
	private Button oppAddBtn;
	private Button oppSeaBtn;
	private TextView textViewOpp;
	private PullToRefreshListView ptrOpp;
	private AlertDialog waitDialog;
	
	//JSon
	private JSOppResult jsOppResult;
	
	private AlertDialog alertOpp;
	private OppAdapter oppAdapter;
	
	/**
	 * Page number the next request asks for; it starts at 1 and goes up by one after each
	 * successful response, so after the first load a pull-up asks for page 2.
	 */
	private int iOppPage=1;
	private int filterOpp=0;
	private int iCusId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opp_list);
		
		
		// Customer whose opportunities are listed; -1 when the intent carries no id, and that
		// value is sent unchanged both in the list request and in the add page URL.
		iCusId = getIntent().getIntExtra("id", -1);
		
		InitControl();
		
		InitPTROpp();
		// This first load relies on iOppPage still holding its initial value of 1.
		getOppList("down",0);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.opp_list, menu);
		return true;
	}
	
	/**
	 * 初始化控件
	 */
	private void InitControl(){
		btnBack=(Button)findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Result code 1002 is also what the Back key sets in onKeyDown, so both ways out
				// report the same code.
				setResult(1002,null);
				finish();
			}
		});
		
		oppAddBtn=(Button)findViewById(R.id.buttonAdd);
		oppAddBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intentAdd = new Intent(OppListActivity.this, AddActivity.class);
				intentAdd.putExtra("webUrl",	Global.webAddr + "CRM/Mobile/AppOpportunityAdd.aspx?uk="
									+ Global.sessionId+"&pCustomerID="+iCusId);
				
				// Request code 2001 is shared with the detail screen, so onActivityResult reloads
				// the list after either one.
				startActivityForResult(intentAdd, 2001);
			}
		});
		
	}
	
	//下拉刷新
	private void InitPTROpp() {
		ptrOpp = (PullToRefreshListView)findViewById(R.id.ptr_opp);
		ptrOpp.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				//下拉获得的 都是第一页的更新数据
				iOppPage=1;
				getOppList("down", filterOpp);
			}
			// Pull-up keeps iOppPage as the last success left it, e.g. 2 after the first 20 rows,
			// so it fetches the next page and appends it.
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				//上拉获得的是下面的数据
				getOppList("up", filterOpp);
			}
		});
		//回调 项目点击时的方法
		ptrOpp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				Intent intentOppDetail = new Intent(OppListActivity.this, OppDynActivity.class);
				// List positions are one past the data index here, so position 1 maps to element 0
				// of oppList.
				OppList opp = oppList.get(position - 1);
				intentOppDetail.putExtra("id", opp.getiOpportunityID());
				intentOppDetail.putExtra("name", opp.getcName());
				intentOppDetail.putExtra("owner", opp.getcOwner());
				intentOppDetail.putExtra("isOwner", opp.getbIsOwner());
				intentOppDetail.putExtra("stage", opp.getcStageDesc());
				intentOppDetail.putExtra("cusName", opp.getcCustomerName());
				intentOppDetail.putExtra("state", opp.getcStateDesc());
				intentOppDetail.putExtra("prob", opp.getfProbability());
				startActivityForResult(intentOppDetail,2001);
			}
		});
		
		//设定ListView的空数据界面
		View viewEmpty = Global.getEmptyView(this, "目前没有商机");
		((ViewGroup)ptrOpp.getParent()).addView(viewEmpty);
		// The empty view is added to the list's parent layout before it is registered, so it shows
		// in place of the list while the adapter has no rows.
		ptrOpp.setEmptyView(viewEmpty);
		
		//传递List进入ListView的Adapter
		oppAdapter = new OppAdapter(this);
	}
	//从服务器获得刷新的数据
	public void getOppList(String rType,int tType) {
		//绘制等待对话框
		waitDialog=Global.showWaitDlg(OppListActivity.this, "正在获取数据，请耐心等待");
		
		// Supplies the Time and Hash values sent with the request.
		RequestParams rp = new RequestParams();
		
		// Asks for 20 rows per page, highest opportunity id first, filtered by tType and limited
		// to iCusId.
		String strUrl=Global.serverAddr+ "action=GetOpportunit"			//获得商机数据
				+"&Session="+Global.sessionId
				+"&Time="+rp.getTime()
				+"&Hash="+rp.getHash()
				+"&rows=20&page="+iOppPage
				+"&type="+tType
				+ "&iCustomerId="+iCusId
				+"&sort=iOpportunityID&order=desc";

		DcnHttpConnection.AsyncHttpGetStr(strUrl,new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
			
			// Every failure path dismisses the wait dialog and calls onRefreshComplete so the pull
			// indicator stops.
			public void onError(int errorCode, Exception ex) {
				waitDialog.dismiss();
				ptrOpp.onRefreshComplete();
				Global.showMsgDlg(OppListActivity.this, "网络通讯失败!");
				CheckError.handleExceptionError(OppListActivity.this, errorCode, ex);
			}
			
			public void onDone(String response) {
				try {
					Gson gson = new Gson();
					jsOppResult=gson.fromJson(response, JSOppResult.class);
					if(jsOppResult.getResult()==0){
						// The page advances on any successful result, including one with zero
						// rows.
						iOppPage++;
						if(rType.equals("down")){		
							oppList=jsOppResult.getRows();
							oppAdapter.setData(oppList);
							// Setting the adapter again on a full reload binds the new row list;
							// an append only needs notifyDataSetChanged.
							ptrOpp.setAdapter(oppAdapter);
						}else{
							// A pull-up before any successful load starts from an empty list, so
							// addAll has a target.
							if(oppList==null){
								oppList=new ArrayList<OppList>();
								oppAdapter.setData(oppList);
								ptrOpp.setAdapter(oppAdapter);
							}
							oppList.addAll(jsOppResult.getRows());
						}
						oppAdapter.notifyDataSetChanged();
						
						waitDialog.dismiss();
					}
					else{
						waitDialog.dismiss();
						Global.showMsgDlg(OppListActivity.this,jsOppResult.getMsg());
						CheckError.handleSvrErrorCode(OppListActivity.this, jsOppResult.getResult(), jsOppResult.getMsg());
					}
					
					ptrOpp.onRefreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
					waitDialog.dismiss();
					Global.showMsgDlg(OppListActivity.this, "数据解码失败!");
					ptrOpp.onRefreshComplete();
				}	
			}

		});
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK and 1002 are handled the same way; any other result code leaves the list as it
		// is.
		if(resultCode == Activity.RESULT_OK){  
			ContentResolver cr=this.getContentResolver();
			resolverResult(data, cr,requestCode);
        }else if(resultCode==1002){
        	ContentResolver cr=this.getContentResolver();
        	resolverResult(data, cr,requestCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 返回方法
	 * 如果增加了商机重新获得列表
	 * @param data
	 * @param cr
	 * @param requestCode
	 */
	private void resolverResult(Intent data, ContentResolver cr,int requestCode) {
		// Only request code 2001 triggers a reload, which restarts from page 1 with type 0.
		if(requestCode==2001){
				iOppPage=1;
				getOppList("down", 0);
			}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=false;
		// Back is consumed here by returning true, so the default handling does not run; the
		// activity sets result 1002 and finishes itself.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			setResult(1002,null);
			finish();
			flag=true;
		} else {
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
}
