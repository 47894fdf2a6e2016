/*
 * Shows one opportunity record's header fields and a paged feed of its posts, and lets the user
 * add text, voice and photo posts to that record. onCreate reads the record from the launching
 * Intent, wires the controls, fetches the order count and loads page 1 of the feed; every
 * successful post resets the page to 1 and reloads. Text and voice posts use the async AddPost
 * call on the UI thread, with voice first uploaded by uploadMedia. Photo batches arrive by
 * broadcast and are uploaded and posted by blocking calls on a worker thread, which report back
 * through main-thread handlers. waitDialog is shared by all these paths: each one replaces it when
 * it shows a dialog, and each callback dismisses whichever dialog it holds at that moment.
 */
package com.dorteren.cn31360;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorteren.cn31360.Global.ClientStatus;
import com.dorteren.cn31360.adapter.DynamicAdapter;
import com.dorteren.cn31360.dyn.VoiceRecordEvent;
import com.dorteren.cn31360.dyn.VoiceRecordView;
import com.dorteren.cn31360.model.DynList;
import com.dorteren.cn31360.model.JSCountResult;
import com.dorteren.cn31360.model.JSDynResult;
import com.dorteren.cn31360.model.JSResult;
import com.dorteren.cn31360.model.JSUploadFileOrgResult;
import com.dorteren.cn31360.util.Bimp;
import com.dorteren.cn31360.util.ComUtil;
import com.dorteren.cn31360.util.ImageUtil;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr;
import dcn.libs.HttpConnection.DcnHttpConnection;
import dcn.libs.HttpConnection.HttpResponseStr;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements VoiceRecordEvent so voiceRecordView reports press and recording events here, and
 * OnClickListener so the send button can use the activity as its listener.
 */
public class OppDynActivity extends Activity implements 
VoiceRecordEvent, OnClickListener{

	LinearLayout linearLayoutDyn;
	TextView textViewName, textViewOwner, textViewStage, textViewState,
			textViewProb, textViewCusName;

	private EditText txtMsg;
	Button btnBack, btnAdd;
	private ImageView btnPic, btnPho, btnHistroy;
	/**
	 * Built in initControl over rcChat_popup. It only sees touches while btn_vocie is true,
	 * through onTouchEvent.
	 */
	public VoiceRecordView voiceRecordView;
	private ImageView chatting_mode_btn;
	/**
	 * True while the input bar is in voice mode, with the record button shown and the text box
	 * hidden; each click on chatting_mode_btn flips it.
	 */
	private boolean btn_vocie = false;
	/**
	 * Gets the millisecond id of each recording that resolverVoice renames.
	 */
	public List<Long> tempVoiceList = new ArrayList<Long>();
	private Button mBtnSend;
	private TextView mBtnRcd;
	private Button mBtnMore;
	private RelativeLayout mRlBottom;
	private RelativeLayout mRlToolbar_more;
	private View rcChat_popup;
	/**
	 * Comes from the "id" extra and is -1 when that extra is absent. It is sent as RecordID, ID or
	 * OpportunityID in requests and forms the record key recordCode + oppId.
	 */
	protected int oppId;
	// 本页的记录：商机；客户页和潜在客户页由子类设定
	protected String recordCode = "Opportunity";
	/**
	 * onCreate and PopupWindows read these values. Subclass field initializers run during
	 * construction, before onCreate, so values a subclass assigns there are the ones used.
	 * powerType is sent as PowerType to the share and transfer pages.
	 */
	protected int layoutId = R.layout.activity_opp_dyn, popupLayoutId = R.layout.opp_dyn_popup_item, powerType = 7;
	/**
	 * String extras shown unchanged in the header; isOwner equal to "1" keeps the owner-only popup
	 * buttons visible.
	 */
	private String name, owner, isOwner, stage, cusName, state, prob;
	private ImageView imageView2, imageView3, imageView4;
	private LinearLayout linear2, linear3, linear4;
	TextView textView4;
	/**
	 * Single slot for the current progress dialog. getCusDynList, saveDynData, delOpp and the
	 * receiver each overwrite it, and callbacks dismiss whatever it holds when they run.
	 */
	private AlertDialog waitDialog;
	private PullToRefreshListView ptrDyn;
	private JSDynResult jsDynResult;
	/**
	 * Feed rows in display order. A "down" load replaces the list, an "up" load appends to it, and
	 * item clicks index into it.
	 */
	private List<DynList> dynList;
	private DynamicAdapter dynAdapter;
	/**
	 * Next page to request. It starts at 1 and rises by one after each successful load; callers
	 * reset it to 1 before a full reload.
	 */
	private int iDynPage = 1;
	private PullToRefreshListView lv_comm;
	private ListView listView_comm;
	/**
	 * Set when the camera is launched and read when its result returns, which links one capture to
	 * its result.
	 */
	private String filePath = "";
	// 已上传照片的附件ID
	public String photoNameList = "";
	/**
	 * Instance used for the blocking file post in cycleUploadFile; the other requests use the
	 * static async methods.
	 */
	public DcnHttpConnection dcnHttpConnection = new DcnHttpConnection();
	private List<DynList> unloadList;
	/**
	 * Worker that runs runnableSave for broadcast photo batches.
	 */
	private Thread mThread;
	private TextView topTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		// Keeps the soft keyboard hidden when the page first opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// 初始化广播接口用于接收返回数据
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.UP_RECEIVER");
		// On API 33 and later the export flag can be given; RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps out of MyReceiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		
		// -1 when the launching Intent has no "id" extra.
		oppId = getIntent().getIntExtra("id", -1);
		name = getIntent().getStringExtra("name");
		owner = getIntent().getStringExtra("owner");
		isOwner = getIntent().getStringExtra("isOwner");
		stage = getIntent().getStringExtra("stage");
		cusName = getIntent().getStringExtra("cusName");
		state = getIntent().getStringExtra("state");
		prob = getIntent().getStringExtra("prob");
		// Order matters. InitRelControl must run before getCount, whose callback writes to
		// textView4. InitPTRDyn must run before getCusDynList, whose callback uses ptrDyn and
		// dynAdapter.
		init();
		initControl();
		InitRelControl();
		getCount();
		InitPTRDyn();
		getCusDynList("down");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.opp_dyn, menu);
		return true;
	}

	private void init() {
		ImageUtil.initPath();
	}

	private void initControl() {
		textViewName = (TextView) findViewById(R.id.textViewName);
		textViewOwner = (TextView) findViewById(R.id.textViewOwner);
		textViewCusName = (TextView) findViewById(R.id.textViewCusName);
		textViewStage = (TextView) findViewById(R.id.textViewStage);
		textViewState = (TextView) findViewById(R.id.textViewState);
		textViewProb = (TextView) findViewById(R.id.textViewProb);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnAdd = (Button) findViewById(R.id.buttonMore);
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		mBtnRcd = (TextView) findViewById(R.id.btn_rcd);
		mBtnMore = (Button) findViewById(R.id.btn_more);
		mRlBottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		mRlToolbar_more = (RelativeLayout) findViewById(R.id.commu_toolbar_more);
		txtMsg = (EditText) findViewById(R.id.et_sendmessage);
		chatting_mode_btn = (ImageView) findViewById(R.id.ivPopUp);
		rcChat_popup = findViewById(R.id.rcChat_popup);
		// Recordings are written under ComUtil.VOICE_PATH(), and completed ones come back through
		// onCompleteRecordVoice.
		voiceRecordView = new VoiceRecordView(OppDynActivity.this, rcChat_popup);
		voiceRecordView.setVoiceRecordEvent(this);
		voiceRecordView.setRecordTempPath(ComUtil.VOICE_PATH());

		btnPic = (ImageView) findViewById(R.id.btnPic);
		btnPho = (ImageView) findViewById(R.id.btnPho);
		btnHistroy = (ImageView) findViewById(R.id.btnHistroy);

		linearLayoutDyn = (LinearLayout) findViewById(R.id.linearLayoutDyn);
		linearLayoutDyn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(OppDynActivity.this, DetailActivity.class);
				// With recordCode "Opportunity" and oppId 42 the page is
				// CRM/Mobile/AppOpportunityDetail.aspx?id=42&uk=<session>. Request code 1001 has
				// no case in resolverResult, so returning from it does nothing.
				intent.putExtra("webUrl", Global.webAddr + "CRM/Mobile/App" + recordCode + "Detail.aspx?id=" + oppId + "&uk=" + Global.sessionId);
				startActivityForResult(intent, 1001);
			}
		});
		
		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new PopupWindows(OppDynActivity.this, getWindow()
						.getDecorView());
			}
		});
		
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		textViewName.setText(name);
		textViewOwner.setText(owner);
		textViewStage.setText(stage);
		textViewState.setText(state);
		textViewProb.setText(prob);
		textViewCusName.setText(cusName);
		
		txtMsg.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				// The trimmed length decides which button shows. Text made only of spaces keeps
				// the more button visible and the send button hidden.
				if (txtMsg.getText().toString().trim().length() > 0) {
					mBtnSend.setVisibility(View.VISIBLE);
					mBtnMore.setVisibility(View.INVISIBLE);
				} else {
					mBtnSend.setVisibility(View.INVISIBLE);
					mBtnMore.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		txtMsg.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Touching the text box closes the extra toolbar if it is open. Returning
					// false lets the EditText handle the touch as usual.
					if (mRlToolbar_more.isShown()) {
						closeToolMore();
					}
				}
				return false;
			}
		});

		mBtnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new PopupWindowsMore(OppDynActivity.this, getWindow().getDecorView());
			}
		});

		chatting_mode_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mRlToolbar_more.isShown()) {
					closeToolMore();
				}
				if (btn_vocie) {
					mBtnRcd.setVisibility(View.GONE);
					txtMsg.setVisibility(View.VISIBLE);
					// Back in text mode, the send button returns only if text is already present.
					if(txtMsg.getText().toString().length() > 0){
						mBtnSend.setVisibility(View.VISIBLE);
						mBtnMore.setVisibility(View.INVISIBLE);
					}
					showInputWindow(txtMsg);
					txtMsg.requestFocus();
					btn_vocie = false;
					chatting_mode_btn.setImageResource(R.drawable.chatting_setmode_msg_btn);
					
				} else {
					mBtnRcd.setVisibility(View.VISIBLE);
					txtMsg.setVisibility(View.GONE);
					mBtnSend.setVisibility(View.INVISIBLE);
					mBtnMore.setVisibility(View.VISIBLE);
					txtMsg.clearFocus();
					closeInputWindow(txtMsg);
					chatting_mode_btn.setImageResource(R.drawable.chatting_setmode_voice_btn);
					btn_vocie = true;
				}
			}
		});

		mBtnRcd.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		btnPic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OppDynActivity.this, MultiUploadActivity.class);
				// The record key recordCode + oppId is the same string MyReceiver compares, so the
				// batch built there is posted to this page.
				intent.putExtra("record", recordCode + oppId);
				startActivity(intent);
			}
		});
		
		btnPho.setOnClickListener(new OnClickListener() {
            
			@Override
			public void onClick(View v) {
				// The file name is the current time in milliseconds plus ".jpg". filePath keeps
				// that path for resolverResult.
				File file = new File(ImageUtil.IMAGE_PATH + System.currentTimeMillis() + ".jpg");
				filePath = file.getPath();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, ComUtil.COMM_PHOTO_CODE);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK (-1) and 1002 are distinct codes, so at most one of the two branches runs for
		// a given result.
		if (resultCode == RESULT_OK) {
			ContentResolver cr = OppDynActivity.this.getContentResolver();
			resolverResult(data, cr, requestCode);
		}
		
		if (resultCode == 1002)
		{
			ContentResolver cr = OppDynActivity.this.getContentResolver();
			resolverResult(data, cr, requestCode);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Routes a returned result by request code: a camera capture joins the Bimp list, and a return
	 * from the order, relation or list pages refreshes the count.
	 */
	private void resolverResult(Intent data, ContentResolver cr,
			int requestCode) {
	
		switch (requestCode) {
		// 拍照上传
		case ComUtil.COMM_PHOTO_CODE:
			// Bimp.drr holds at most 9 paths; a capture made when it already holds 9 is not added.
			if (Bimp.drr.size() < 9) {
				Bimp.drr.add(filePath);
			}
			// Bimp.act_bool is cleared after PublishedActivity opens, so a later capture only adds
			// its path unless the flag is set again.
			if (Bimp.act_bool) {
				Intent intent = new Intent(OppDynActivity.this, PublishedActivity.class);
				intent.putExtra("record", recordCode + oppId);
				startActivity(intent);
				Bimp.act_bool = false;
			}
			break;
		// 2001 comes from openPage, and 2002 comes from the relation pages and OppListActivity;
		// both only refetch the count.
		case 2001:
		case 2002:
			getCount();
			break;
		}
	}

	private void showToolMore() {
		mRlToolbar_more.setId(100);
		RelativeLayout.LayoutParams rlToolbarMoreRl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				Global.dip2px(this, 56.0F));
		rlToolbarMoreRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mRlToolbar_more.setLayoutParams(rlToolbarMoreRl);

		RelativeLayout.LayoutParams rlBottomRl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				Global.dip2px(this, 56.0F));
		rlBottomRl.addRule(RelativeLayout.ABOVE, 100);
		mRlBottom.setLayoutParams(rlBottomRl);
		mRlToolbar_more.setVisibility(View.VISIBLE);
	}

	/**
	 * Puts the bottom bar back at the parent's bottom and hides the extra toolbar. Both bars are
	 * 56dp high, converted to pixels with Global.dip2px.
	 */
	private void closeToolMore() {
		mRlToolbar_more.setId(101);
		RelativeLayout.LayoutParams rlBottomRl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				Global.dip2px(this, 56.0F));
		rlBottomRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mRlBottom.setLayoutParams(rlBottomRl);

		mRlToolbar_more.setId(100);
		RelativeLayout.LayoutParams rlToolbarMoreRl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				Global.dip2px(this, 56.0F));
		rlToolbarMoreRl.addRule(RelativeLayout.BELOW, 101);
		mRlToolbar_more.setLayoutParams(rlToolbarMoreRl);
		mRlToolbar_more.setVisibility(View.GONE);
	}

	private void closeInputWindow(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private void showInputWindow(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	//统计数量
	public void getCount() {
		// Requests this opportunity's counts (rows 10, page 1). Only the row named "订单" is
		// displayed, in textView4.
		RequestParams rp = new RequestParams();
		DcnHttpConnection.AsyncHttpGetStr(Global.serverAddr	+ "action=GetOppCount"
						+ "&Session=" + Global.sessionId + "&Time="
						+ rp.getTime() + "&Hash=" + rp.getHash() + "&rows="
						+ 10 + "&page="
						+ 1 + "&OpportunityID=" + oppId, 
						new OnDcnAsyncHttpResponseStr() {

							@Override
							public void onError(int errorCode, Exception ex) {
								Global.showMsgDlg(OppDynActivity.this, "网络通讯失败!");
								CheckError.handleExceptionError(OppDynActivity.this, errorCode, ex);
							}

							@Override
							public void onDone(String str) {
								try {
									Gson gson = new Gson();
									JSCountResult jsCountResult = gson
											.fromJson(str, JSCountResult.class);
									// Other rows are skipped. If no row matches, textView4 keeps
									// its previous text.
									if (jsCountResult.getResult() == 0) {
										for (int i = 0; i < jsCountResult
												.getRows().size(); i++) {
											JSCountResult.CountList list = jsCountResult
													.getRows().get(i);
											if (list.getcName().equals("订单")) {
												textView4.setText(jsCountResult
														.getRows().get(i)
														.getiCount());
											}
										}
	
									} else {
										Global.showMsgDlg(OppDynActivity.this,jsCountResult.getMsg() );
										CheckError.handleSvrErrorCode(
												OppDynActivity.this,
												jsCountResult.getResult(),
												jsCountResult.getMsg());
									}
								} catch (Exception e) {
									// Parse and UI errors are printed and otherwise ignored, so
									// the user sees nothing.
									e.printStackTrace();
								}
							}
		
		});
	}
	@Override
	public void onClick(View v) {
		// Only btn_send registers the activity as its click listener, so this is the only case.
		switch (v.getId()) {
			case R.id.btn_send :
				send();
				break;
		}
	}
	
	private void send() {
		String contString = txtMsg.getText().toString();
		// This check uses the untrimmed length, but the send button is shown only when the trimmed
		// text is non-empty.
		if (contString.length() == 0) {
			Global.showMsgDlg(this,"留言内容不能为空");
		} else {
			DynList dyn=new DynList();
			dyn.setcContent(txtMsg.getText().toString());
			// Type 1 marks a text post; elsewhere 5 marks an image post and 6 marks a voice post.
			dyn.setiType(1);
		    saveDynData(dyn, "");
		    // The box is cleared as soon as the request starts, before the server answers.
		    txtMsg.setText("");
		    closeInputWindow(txtMsg);
		}
	}
	
	// 录音文件改名后延时上传
	private void resolverVoice(String voiceName) {
		// The id is the current time in milliseconds. For example, id 123 gives the file
		// VOICE_PATH() + "123.spx".
		Long id = System.currentTimeMillis();
		tempVoiceList.add(id);
		File tempFile = new File(ComUtil.VOICE_PATH() + id + ".spx");
		File newFile= new File(voiceName);
    	// If the recording file is missing the rename is skipped, but the upload below is still
    	// tried with tempFile's path.
    	if (newFile.exists()) {
    		newFile.renameTo(tempFile);
    	}
		// The upload waits 500 ms and is then posted back to the UI thread, because uploadMedia
		// shows dialogs and starts async requests. The timer's thread ends after this one run.
		Timer t=new Timer();
	    t.schedule(new TimerTask() {
		    @Override
		    public void run() {		  
			    t.cancel();
			    runOnUiThread(new Runnable() {
			        @Override  
			    	public void run() {
			            uploadMedia( 2, tempFile.getPath(), "");
			        }
		      });
		    }
	    }, 500);
	}
	
	private void cycleSave() {
		if (unloadList != null && unloadList.size() > 0) {	
			Message message=countHandler.obtainMessage();
			countHandler.sendMessage(message);
			DynList share = unloadList.get(0);		
			String path = share.getcFileUrl();
			if (path.equals("")) {
				saveDyn(share, "");
			} else {
				cycleUploadFile(share);
			}
		} else {
	    	Message message=countHandler.obtainMessage();
	    	countHandler.sendMessage(message);
		}	
	}
	
	/**
	 * Body of the save thread; exceptions from uploadPic are printed, and its own failure paths
	 * already report through failHandler.
	 */
	private Runnable runnableSave = new Runnable(){
		
		public void run() { 
			try {
				uploadPic();	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Runs batch saves only while Global.status is csOnline. It starts a thread when none exists
	 * or when the last one has finished.
	 */
	private void startSaveThread() {		
		if (Global.status==ClientStatus.csOnline) {
			if (mThread==null) {
				mThread =new Thread(runnableSave);
				mThread.start();
			}
			if (!mThread.isAlive()) {
				mThread=new Thread(runnableSave);
			    mThread.start();       
			}
		} else {
			// When offline, the dialog shown by MyReceiver is dismissed and the batch is dropped.
			waitDialog.dismiss();
			Toast.makeText(OppDynActivity.this, "网络已断开连接", Toast.LENGTH_SHORT).show();
			
		}
	}
		
	@SuppressLint("HandlerLeak")
	private Handler countHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (unloadList != null) {
				int count = unloadList.size();
			}		
		}
	};
		
	/**
	 * Blocking upload of every path in uploadPhoto, run on the worker thread, followed by one
	 * post. For example, "a.jpg,b.jpg" with returned ids 11 and 12 builds "11,12,", trims it to
	 * "11,12" and passes that as FileList.
	 */
	private void cycleUploadFile(DynList dyn) {
		try {
			String[] list = uploadPhoto.split(",");
	        photoNameList = "";
	        int uploadSuc = 0;
			for (int n=0; n < list.length; n++) {
				RequestParams rp = new RequestParams();
				// A new RequestParams for each file gives each request its own Time and Hash.
				String url = Global.serverAddr + "action=uploadfileOrg"
							 + "&Session=" + Global.sessionId + "&Time="
							 + rp.getTime() + "&Hash=" + rp.getHash()
							 + "&ServerType=1&FileType=1&cObjectCode=post";			
				String fileName = list[n];
				Map<String, String> params = new HashMap<String, String>();
				// Sent as form field "pic" with type image/jpg and a 180000 ms timeout; the call
				// blocks until it finishes.
				HttpResponseStr hps = dcnHttpConnection.HttpPostFileForStr(url, "utf-8", 180000, null, params, "pic", "image/jpg", fileName);
	      
				if (hps.errorCode == 0) {
					String str = hps.str;
					Gson gson = new Gson();
					JSUploadFileOrgResult jsr = gson.fromJson(str,JSUploadFileOrgResult.class);
					// A file counts as uploaded only when the result is 0 and at least one row
					// comes back; the first row's attachment id is used.
					if ((jsr.getResult() == 0) && (jsr.getRows() != null) && (jsr.getRows().size() > 0)) {
               	     	photoNameList += jsr.getRows().get(0).getiAttachmentID() + ",";
               	     	uploadSuc++;
	                } else {
	                	// The first failed file stops the loop, so the files after it are not
	                	// sent.
	                	break;
	                }				
                } else {
                	break;
                }					
			}
		    
		    // All or nothing. If two of three files succeed, uploadSuc is 2, not 3, so nothing is
		    // posted and the failure toast shows.
		    if (uploadSuc == list.length) {
		    	if (photoNameList.endsWith(",")) {
		    		photoNameList = photoNameList.substring(0,photoNameList.length()-1);
		    	}
		    	 //提交数据到CRM
		    	saveDyn(dyn, photoNameList);		    	
		    } else {
		    	uploadFail(dyn);
		    }
		} catch (Exception ex) {
			// Any exception, such as a JSON parse error, also ends as a failed upload.
			uploadFail(dyn);
		    ex.printStackTrace();
		}
	}
		
	  /**
	   * Blocking form of saveDynData with the same parameters. It runs on the worker thread, so it
	   * reports through sucHandler and failHandler instead of touching views.
	   */
	  private void saveDyn(DynList dyn, String photoList) {
	        try {	        	
	        	 Map<String, String> params = new HashMap<String, String>();
	             params.put("Content", dyn.getcContent());
	             params.put("FileList", photoList);
	             params.put("Code", recordCode);
	             params.put("RecordID", String.valueOf(oppId));
	             params.put("fLongitude", "");
	             params.put("fLatitude", "");
	             params.put("cAddress", "");
	             params.put("Type", String.valueOf(dyn.getiType()));
	             RequestParams rp = new RequestParams();
	             // Blocking POST; errorCode 0 means a response arrived, and the body is then
	             // checked for result 0.
	             HttpResponseStr hrdf = DcnHttpConnection.HttpPostForStr(Global.serverAddr + "action=AddPost" + "&Session=" + Global.sessionId
	                                        + "&Time=" + rp.getTime() + "&Hash=" + rp.getHash(), params);
	             if (hrdf.errorCode==0) {
	                Gson gson = new Gson();
	                JSResult jsResult = gson.fromJson(hrdf.str,JSResult.class);
	                if (jsResult.getResult() == 0) {   
	                	// Success is handed to sucHandler so the reload and toast run on the main
	                	// thread.
	                	Message message=sucHandler.obtainMessage();
			        	sucHandler.sendMessage(message);
	                } else {
	                	uploadFail(dyn);
	                }
	             } else {
	            	 uploadFail(dyn);
	             }
	        }
	        catch (Exception ex) {
	        	uploadFail(dyn);
	            ex.printStackTrace();
	        }
	    }
	  
	  /**
	   * Posts to failHandler so the failure UI runs on the main thread even when this is called
	   * from the worker.
	   */
	  public void uploadFail(DynList share) {
		  Message message=failHandler.obtainMessage();
	      failHandler.sendMessage(message);
	  }
	  
	  /**
	   * Created during construction on the main thread, so the no-argument Handler binds to the
	   * main looper and handleMessage runs there.
	   */
	  @SuppressLint("HandlerLeak")
		private Handler failHandler = new Handler() {
			public void handleMessage(Message msg) {
				if(waitDialog != null){
					waitDialog.dismiss();
				}
				Toast.makeText(OppDynActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
			}
		};
		
		/**
		 * Same main-thread binding as failHandler. It resets the page to 1 and reloads the feed,
		 * which shows a new wait dialog.
		 */
		@SuppressLint("HandlerLeak")
		private Handler sucHandler = new Handler() { 
			public void handleMessage(Message msg) {
				if(waitDialog != null){
					waitDialog.dismiss();
				}
				
				iDynPage = 1;
				getCusDynList("down");
				
				Toast.makeText(OppDynActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
			}
		};
		
	  /**
	   * Async post of a single entry. The wait dialog is kept in waitDialog for the callbacks to
	   * dismiss. A non-zero result reloads nothing and shows the server's message.
	   */
	  private void saveDynData(DynList dyn, String photoList) {
		    // Replaces any dialog held in waitDialog; both callbacks dismiss this one.
		    waitDialog = Global.showWaitDlg(OppDynActivity.this, "正在提交数据，请耐心等待");
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("Content", dyn.getcContent());
	        params.put("FileList", photoList);
	        params.put("Code", recordCode);
	        params.put("RecordID", String.valueOf(oppId));
	        // Location fields are always sent empty.
	        params.put("fLongitude", "");
	        params.put("fLatitude", "");
	        params.put("cAddress", "");
	        params.put("Type", String.valueOf(dyn.getiType()));
	        RequestParams rp = new RequestParams();
	        DcnHttpConnection.AsyncHttpPostStr(Global.serverAddr + "action=AddPost"
                                    + "&Session=" + Global.sessionId + "&Time=" + rp.getTime()
                                    + "&Hash=" + rp.getHash(), params,
                                    new OnDcnAsyncHttpResponseStr() {

                                        @Override
                                        public void onDone(String str) {
                                        	// The dialog is dismissed before parsing, so it closes
                                        	// even if the response cannot be read.
                                        	waitDialog.dismiss();
                                        	Gson gson = new Gson();
    										JSResult jsr = gson.fromJson(
    												str, JSResult.class);
    										// On success the feed reloads from page 1, so the new
    										// post appears at the top of the descending list.
    										if (jsr.getResult() == 0) {
    											iDynPage = 1;
    					                		getCusDynList("down");   
    										} else {
    											Global.showMsgDlg(OppDynActivity.this, jsr.getMsg());
    										}
    										
                                        }

                                        @Override
                                        public void onError(int code, Exception ex) {                                          
                                        	CheckError.handleExceptionError(OppDynActivity.this, code, ex);
                                        	waitDialog.dismiss();
                                        	Global.showMsgDlg(OppDynActivity.this, "网络通讯失败!");
                                        }
                                    });
	    }

		/**
		 * In voice mode, touches that reach the activity are passed to voiceRecordView, with
		 * mBtnRcd as the button whose press it tracks.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (btn_vocie) {
				voiceRecordView.recordViewTouchEvent(mBtnRcd, event);
			}
			return super.onTouchEvent(event);
		}
		
		/**
		 * Switches the record button to its pressed background; onUnPressed restores the normal
		 * one.
		 */
		@Override
		public void onPressed(View pressedView) {
		    mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
		 }

		 @Override
		 public void onBeforeStartRecordVoice(String voiceName) {
		 }

		 @Override
		 public void onUnPressed(View pressedView) {
			 mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
		}

		@Override
		public void onCancelRecord(String voiceName) {
		}

		@Override
		public void onRecordTimeTooShort(long recordLong) {
		}

		/**
		 * Only completed recordings are uploaded; cancelled or too-short recordings are handled by
		 * empty callbacks.
		 */
		@Override
		public void onCompleteRecordVoice(final String voiceName, long recordLong) {
			resolverVoice(voiceName);
		}
		
		/**
		 * Share and transfer pages take PowerType and ID, while the order page takes
		 * pOpportunityID (p + recordCode + ID). Any other name leaves html empty.
		 */
		public void openPage(String pageName) {
			String html = "";
			Intent intent=new Intent();
			if (pageName.equals("共享"))
				html = "CRM/Mobile/AppRecordShare.aspx";
			else if (pageName.equals("转移"))
				html = "CRM/Mobile/AppRecordTransfer.aspx";
			else if (pageName.equals("订单"))
				html = "CRM/Mobile/AppSalesOrderAdd.aspx";
			
			// With powerType 7 and oppId 42, a share or transfer URL ends in "&PowerType=7&ID=42".
			// An order URL with recordCode "Opportunity" ends in "&pOpportunityID=42".
			if (pageName.equals("转移"))
				intent.putExtra("webUrl", Global.webAddr + html + "?uk=" + Global.sessionId + "&PowerType=" + powerType + "&ID=" + oppId);
			else if (pageName.equals("共享"))
				intent.putExtra("webUrl", Global.webAddr + html + "?uk=" + Global.sessionId + "&PowerType=" + powerType + "&ID=" + oppId);
			else
				intent.putExtra("webUrl", Global.webAddr + html + "?uk=" + Global.sessionId + "&p" + recordCode + "ID=" + oppId);
			
			intent.setClass(this, AddActivity.class);
			// Request code 2001 makes resolverResult refetch the count when the page returns with
			// RESULT_OK or 1002.
			startActivityForResult(intent, 2001);
		}
		
		/**
		 * Binds the relation shortcuts. textView4 is the R.id.textView7 view that getCount fills.
		 * Every bound control except imageView3 and linear3 opens the order list.
		 */
		protected void InitRelControl() {
			imageView2 = (ImageView)findViewById(R.id.imageView2);
			imageView3 = (ImageView)findViewById(R.id.imageView3);
			imageView4 = (ImageView)findViewById(R.id.imageView4);

			linear2 = (LinearLayout)findViewById(R.id.linear2);
			linear3 = (LinearLayout)findViewById(R.id.linear3);
			linear4 = (LinearLayout)findViewById(R.id.linear4);
			textView4 = (TextView)findViewById(R.id.textView7);
	        imageView2.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					openRelPage("订单");
				}
			});
	        
	        imageView3.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(OppDynActivity.this, OppListActivity.class);
					// Request code 2002 refetches the count on return.
					startActivityForResult(intent, 2002);
				}
			});
	        
	        imageView4.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					openRelPage("订单");
				}
			});
	        
	        
	        linear2.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					openRelPage("订单");
				}
			});
	        
	        linear3.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
				}
			});
	        
	        linear4.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					openRelPage("订单");
				}
			});
	        
		}
		
	    /**
	     * Maps a label to a manage page and opens it filtered to this opportunity. The shown
	     * callers pass only "订单". An unknown label leaves the path empty, and every URL uses
	     * pOpportunityID whatever recordCode is.
	     */
	    private void openRelPage(String pageName) {
		    String html="";
		    Intent intent=new Intent();
		    if(pageName.equals("客户"))
		       html="CRM/Mobile/CustomerManage.aspx";
		    else if(pageName.equals("商机"))
		       html="CRM/Mobile/OpportunityManage.aspx";
		    else if(pageName.equals("订单"))
		       html="CRM/Mobile/SalesOrderManage.aspx";
		    else if(pageName.equals("活动"))
		       html="CRM/Mobile/MarketingManage.aspx";
		    else if(pageName.equals("添加地图标注"))
		       html="CRM/Mobile/CustomerManage.aspx";
		    else if(pageName.equals("联系人"))
		       html="CRM/Mobile/ContactManage.aspx";
		    else if(pageName.equals("合同"))
		       html="CRM/Mobile/ContractManage.aspx";
		    else if(pageName.equals("服务跟踪"))
		       html="CRM/Mobile/CaseManage.aspx";
		    else if(pageName.equals("任务"))
		       html="CRM/Mobile/TaskManage.aspx";
	        intent.setClass(this, DetailActivity.class);
		    intent.putExtra("webUrl", Global.webAddr + html + "?uk=" + Global.sessionId + "&pOpportunityID=" + oppId);
		    startActivityForResult(intent, 2002);
	    }
	    
	    /**
	     * Uploads one file asynchronously and then posts it. A ciType of 2 sends audio/spx with
	     * FileType=2; any other value sends image/jpeg with that value as FileType. Timeout is
	     * 100000 ms.
	     */
	    private void uploadMedia( int ciType, String ciPath, final String content) {	
	    	// uploadMedia shows no dialog of its own, so the dismiss calls below act on whatever
	    	// waitDialog currently holds.
	    	String contentType = ciType == 2 ? "audio/spx" : "image/jpeg";
			Map<String, String> params = new HashMap<String, String>();
			RequestParams rp = new RequestParams();
			DcnHttpConnection.AsyncHttpPostFileForStr(Global.serverAddr + "action=UploadFileOrg"
				+ "&Session=" + Global.sessionId + "&Time=" + rp.getTime()
				+ "&Hash=" + rp.getHash()
				+ "&ServerType=1&FileType=" + String.valueOf(ciType)
				+ "&cObjectCode=post", "utf-8", 100000, params,
				"mediaContent", contentType, ciPath, null,
				new OnDcnAsyncHttpResponseStr() {
					@Override
					public void onDone(String str) {
						Gson gson = new Gson();
						JSUploadFileOrgResult jsr = gson.fromJson(str, JSUploadFileOrgResult.class);
						if (jsr.getResult() != 0) {
							CheckError.handleSvrErrorCode(OppDynActivity.this,	jsr.getResult(), jsr.getMsg());
							waitDialog.dismiss();
							Global.showMsgDlg(OppDynActivity.this, jsr.getMsg());
							return;
						} else {
							// When rows is null, nothing is posted and no message is shown.
							if (jsr.getRows() != null) {
               	     			// Type 6 for voice and 5 for anything else. FileList is the first
               	     			// row's attachment id, and the post itself goes through
               	     			// saveDynData.
               	     			int mType=5;
               	     			if (ciType==2)
               	     				mType=6;	
								    DynList dyn=new DynList();
								    dyn.setcContent(content);
								    dyn.setiType(mType);
								    String fileList=jsr.getRows().get(0).getiAttachmentID() + "";
								    saveDynData(dyn, fileList);
							}
						}
					}
				@Override
				public void onError(int code, Exception ex) {
						CheckError.handleExceptionError(OppDynActivity.this, code, ex);
			            waitDialog.dismiss();
			            Global.showMsgDlg(OppDynActivity.this, "网络通讯失败!");
				}
				});					
	    }
	    
	    /**
	     * Sets up the pull-to-refresh list. Pulling down reloads page 1, and pulling up appends
	     * the page iDynPage points to.
	     */
	    private void InitPTRDyn() {
			ptrDyn = (PullToRefreshListView) findViewById(R.id.ptr_dyn);
			ptrDyn.setOnRefreshListener(new OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					iDynPage = 1;
					getCusDynList("down");
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// iDynPage is not reset here, so after page 1 loads (iDynPage becomes 2), a
					// pull-up fetches page 2.
					getCusDynList("up");
				}
			});

			ptrDyn.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Positions count the list's header row, so position 1 is dynList index 0.
					int index = arg2 - 1;
					DynList dyn = dynList.get(index);				
					Intent intent=new Intent(OppDynActivity.this, DynDetailActivity.class);
					intent.putExtra("id", dyn.getiPostID());
					intent.putExtra("commentId",dyn.getiCommentID());
					intent.putExtra("type", dyn.getiType());
					intent.putExtra("name", dyn.getcUserChiName());
					intent.putExtra("date", dyn.getdCreationDt());
					intent.putExtra("content", dyn.getcContent());
					intent.putExtra("logo", "");
					intent.putExtra("fileUrl", dyn.getcFileUrl());
					intent.putExtra("isPraise", dyn.getbIsPraise());
					startActivity(intent);
				}
			});
						
			// The "目前没有动态" view is added beside the list in its parent and shown while the list
			// has no rows.
			View view = Global.getEmptyView(this, "目前没有动态");
			((ViewGroup) ptrDyn.getParent()).addView(view);
			ptrDyn.setEmptyView(view);

			// The adapter is attached to ptrDyn on the first successful "down" load, not here.
			dynAdapter = new DynamicAdapter(this);
		}
		
		/**
		 * Requests 20 rows of page iDynPage, sorted by iPostID descending. pType "down" replaces
		 * the feed and any other value appends to it.
		 */
		public void getCusDynList(final String pType) {
            // Every call, including pull-to-refresh, shows a new wait dialog and overwrites
            // waitDialog.
            waitDialog = Global.showWaitDlg(this, "正在获取数据，请耐心等待");
	        RequestParams rp = new RequestParams();
	        DcnHttpConnection.AsyncHttpGetStr(Global.serverAddr	+ "action=GetCommon"
						+ "&Session=" + Global.sessionId + "&Time="
						+ rp.getTime() + "&Hash=" + rp.getHash() + "&rows="
						+ 20 + "&page="
						+ iDynPage
						+ "&settingcode=Mobile_Dyn&cObjectCode=" + recordCode + "&sort=iPostID&order=desc&iRefRecordID="
						+ oppId, new OnDcnAsyncHttpResponseStr() {

							@Override
							public void onError(int errorCode, Exception ex) {
								waitDialog.dismiss();
								Global.showMsgDlg(OppDynActivity.this, "网络通讯失败!");
								CheckError.handleExceptionError(OppDynActivity.this, errorCode, ex);
								ptrDyn.onRefreshComplete();
							}

							@Override
							public void onDone(String str) {
								try {	
									Gson gson = new Gson();
									jsDynResult = gson.fromJson(str, JSDynResult.class);
									if (jsDynResult.getResult() == 0) {
										// Raised only on success, so a failed request is retried
										// with the same page number.
										iDynPage = iDynPage + 1;
										if (pType.equals("down")) {
											dynList = jsDynResult.getRows();
											dynAdapter.setData(dynList);
											ptrDyn.setAdapter(dynAdapter);
										} else {
											// An append that comes before any "down" load starts
											// from an empty list.
											if (dynList == null) {
												dynList = new ArrayList<DynList>();
											}
											dynList.addAll(jsDynResult	.getRows());
										}
										dynAdapter.notifyDataSetChanged();
										waitDialog.dismiss();
									} else {
										waitDialog.dismiss();
										Global.showMsgDlg(OppDynActivity.this,	jsDynResult.getMsg());
										CheckError.handleSvrErrorCode(OppDynActivity.this, jsDynResult.getResult(),	jsDynResult.getMsg());
									}
									// Stops the refresh spinner.
									ptrDyn.onRefreshComplete();
								} catch (Exception e) {
									// A response that cannot be parsed shows the decode-failure
									// message and still stops the refresh spinner.
									e.printStackTrace();
									waitDialog.dismiss();
									Global.showMsgDlg(OppDynActivity.this, "数据解码失败!");
									ptrDyn.onRefreshComplete();
								}
							}
		
		});
	}

    /**
     * Full-screen popup menu for the record. Setting a background drawable lets outside touches
     * and Back dismiss it. Share, transfer and delete appear only for the owner.
     */
    public class PopupWindows extends PopupWindow {
	    public PopupWindows(Context mContext, View parent) {
			View view = View.inflate(mContext, popupLayoutId, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.fade_ins));
			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.MATCH_PARENT);
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button btn1 = (Button) view.findViewById(R.id.button1);
			Button btn2 = (Button) view.findViewById(R.id.button2);
			Button btn3 = (Button) view.findViewById(R.id.button3);
			Button btn4 = (Button) view.findViewById(R.id.button4);
			Button btn5 = (Button) view.findViewById(R.id.button5);
			
			// Any isOwner value other than "1" hides buttons 3 to 5, leaving cancel and add-order.
			if (!isOwner.equals("1")) {
				btn3.setVisibility(View.GONE);
				btn4.setVisibility(View.GONE);
				btn5.setVisibility(View.GONE);
			}
			
			btn1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
			
			btn2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openPage("订单");
					dismiss();
				}
			});
			btn3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openPage("共享");
					dismiss();
				}
			});
			
			btn4.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openPage("转移");		
					dismiss();
				}
			});
			
			btn5.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder infbuilder = new AlertDialog.Builder(OppDynActivity.this);
					// Deletion runs only after the user confirms in this dialog; the negative
					// button only closes it.
					infbuilder.setMessage("确认删除该商机？删除该商机后相关记录将彻底删除！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							delOpp();
						}
					});		
					infbuilder.setNegativeButton("取消", null);		    
					infbuilder.create();
					infbuilder.show();
					// The popup closes at once while the confirm dialog stays open.
					dismiss();
				}
			});
		}
	}
    
    /**
     * Posts iOpportunityID to the delete handler under webAddr, not serverAddr. On success the
     * activity finishes with result code 1002 for its caller.
     */
    private void delOpp()
    {   
    	waitDialog = Global.showWaitDlg(OppDynActivity.this, "正在提交，请耐心等待");
        Map<String, String> params = new HashMap<String, String>();
		params.put("iOpportunityID", String.valueOf(oppId));
		RequestParams rp = new RequestParams();
		DcnHttpConnection.AsyncHttpPostStr(
				Global.webAddr + "crm/Ajax/DcCdOpportunityManage.ashx?" + "action=delete" 
						+ "&Session=" + Global.sessionId + "&Time="
						+ rp.getTime() + "&Hash=" + rp.getHash(), params,
				            new OnDcnAsyncHttpResponseStr() {

							  @Override
							  public void onDone(String str) {
								Gson gson = new Gson();
								JSResult jsr = gson.fromJson(str, JSResult.class);
								if (jsr.getResult() != 0) {
									Toast.makeText(OppDynActivity.this, "删除失败",Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(OppDynActivity.this, "删除成功",Toast.LENGTH_LONG).show();
									setResult(1002, null);
									finish();
								}
								 // Runs after both outcomes; on success the activity is already
								 // finishing.
								 waitDialog.dismiss();
							  }

							  @Override
							  public void onError(int code, Exception ex) {
								  CheckError.handleExceptionError(
											OppDynActivity.this, code, ex);
									waitDialog.dismiss();
							  }
						});
    	
    }
    
    /**
     * Full-screen menu from the more button. Button 2 takes a photo the same way btnPho does, and
     * button 3 opens the multi-image page for this record.
     */
    public class PopupWindowsMore extends PopupWindow {
	    public PopupWindowsMore(Context mContext, View parent) {
			View view = View.inflate(mContext, R.layout.dyn_more_popup_item, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.fade_ins));
			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.MATCH_PARENT);
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button btn1 = (Button) view.findViewById(R.id.button1);
			Button btn2 = (Button) view.findViewById(R.id.button2);
			Button btn3 = (Button) view.findViewById(R.id.button3);
			
			btn1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
			
			btn2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

		            File file = new File(ImageUtil.IMAGE_PATH + System.currentTimeMillis() + ".jpg");
		      		filePath = file.getPath();  
		      		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		      		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
		      		startActivityForResult(intent, ComUtil.COMM_PHOTO_CODE);  
		      		dismiss();
				}
			});
			btn3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(OppDynActivity.this, MultiUploadActivity.class);
					intent.putExtra("record", recordCode + oppId);
					startActivity(intent);
					dismiss();
				}
			});
		}
	}
    
	public static class ShowImage {
		public String showImagePath = "";
		public String ImagePath = "";
	}

    /**
     * Comma-separated file paths set by MyReceiver on the main thread and read by uploadPic on the
     * worker thread.
     */
    private String uploadPhoto = "";
	private String uploadContent = "";
	private MyReceiver receiver;

	/**
	 * Unregisters the receiver registered in onCreate, so the two calls stay paired.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Receives the batch to post. "photo" carries the comma-separated paths that cycleUploadFile
	 * splits, and "content" carries the post text. "record" names the page the batch is for.
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other records are ignored. For oppId 42 the key must equal
			// "Opportunity42".
			if (!(recordCode + oppId).equals(intent.getStringExtra("record"))) return;
			uploadPhoto = intent.getStringExtra("photo");
			uploadContent = intent.getStringExtra("content");
			// The dialog is shown before the thread starts. The success or failure handler
			// dismisses it, or startSaveThread does when offline.
			waitDialog = Global.showWaitDlg(OppDynActivity.this, "正在提交数据，请耐心等待");
			startSaveThread();
		}
	}
	
	/**
	 * Runs on the save thread. An empty or missing photo list means nothing is uploaded or posted,
	 * and ends as a failed upload. Batches from the receiver are posted with type 5.
	 */
	private void uploadPic() {
		// A null or empty list is rejected here because "".split(",") would still yield one empty
		// path.
		if (uploadPhoto != null && !uploadPhoto.equals("")) {
		    DynList dyn=new DynList();
		    dyn.setiType(5);
		    dyn.setcContent(uploadContent);
		    cycleUploadFile(dyn);
        } else {
		    uploadFail(null);
        }
	}
}
