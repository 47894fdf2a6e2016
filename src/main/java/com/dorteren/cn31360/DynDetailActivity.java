/*
 * Shows one post's detail screen: author, time, HTML content, and either a photo grid (type 5) or
 * a tappable voice clip (type 6), all taken from intent extras, above a paged list of replies.
 * onCreate binds views, reads the extras, fills the header and then loads the first page of
 * replies. The reply list is paged 20 rows per request, and iPage is shared between pull-down,
 * which resets to page 1 and replaces the list, and pull-up, which appends the next page.
 * Praising, deleting the post, adding a reply and deleting a reply each POST to the server with
 * session, time and hash query parameters. Each of those requests shows a wait dialog held in
 * waitDialog, and its response callback dismisses it.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorteren.cn31360.adapter.PhotoGridAdapter;
import com.dorteren.cn31360.adapter.ReplyAdapter;
import com.dorteren.cn31360.model.JSReplyResult;
import com.dorteren.cn31360.model.JSResult;
import com.dorteren.cn31360.model.PhotoList;
import com.dorteren.cn31360.model.ReplyList;
import com.dorteren.cn31360.util.VoiceUtil;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr;
import dcn.libs.HttpConnection.DcnFileLoader;
import dcn.libs.HttpConnection.DcnFileLoader.OnFileDoneCallback;
import dcn.libs.HttpConnection.DcnHttpConnection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynDetailActivity extends Activity {

	private int postId;//帖子ID
	private String name;//用户名
	private String dynTime;//发表时间
	private String content;//帖子内容
	/**
	 * Reply target sent as CommentID by saveComment; -1 when the extra is absent.
	 */
	private int commentId;//评论ID
	/**
	 * Only 5 and 6 change the layout in setData; any other value leaves the photo grid and voice
	 * row as the layout defines them.
	 */
	private int type;//类型。5:图片 6:语音
	/**
	 * For type 5 this holds semicolon-separated "url,name" entries; for type 6 it holds one comma
	 * pair that is joined onto Global.mediaAddr.
	 */
	private String fileUrl;//文件地址
	private LinearLayout linear1;
	private LinearLayout linear2;
	private LinearLayout linear3;
	private Button btnBack;
	private Button buttonPra;
	private Button buttonDel;
	private Button buttonCom;
	private EditText editTextCom;
	private Button buttonSave;
	private PullToRefreshListView ptrReply;
	private ReplyAdapter replyAdapter;
	private GridView gridViewPhoto;
    /**
     * Next page to request: reset to 1 before a pull-down and incremented after each successful
     * load, so after the first load it is 2 and a pull-up asks for page 2.
     */
    private int iPage = 1;
    private JSReplyResult jsReplyResult;//回复数据
	/**
	 * The list last handed to replyAdapter.setData; a pull-up appends to it in place and then
	 * notifies the adapter.
	 */
	private List<ReplyList> replyList;//回复列表
	/**
	 * One field shared by all four write requests; each request overwrites it, and its callback
	 * dismisses whatever dialog is stored when the response arrives.
	 */
	private AlertDialog waitDialog;
	private LinearLayout linearCom;
	private ImageView imageViewPra;
	/**
	 * Compared as the string "true", and set to it after a successful praise.
	 */
	private String bIsPraise;//是否点赞 true：false
	private RelativeLayout relativeMain;
	private LinearLayout linearVoice;
	private ImageView imageViewVoice;
	/**
	 * Set when a reply row is tapped, before the popup opens, and read later by replyDel.
	 */
	private int replyId;//当前回复ID
	private TextView textViewName;
	private TextView textViewTime;
	private TextView textViewContent;
	
	/**
	 * Rooted at Global.getDataPath(); used only to fetch voice files for playback.
	 */
	DcnFileLoader dcnFileLoader;//文件加载
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dyn_detail);
		// Keeps the keyboard hidden on entry, so the layout listener does not open the comment bar
		// at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dcnFileLoader=new DcnFileLoader(this,Global.getDataPath());
		// Order matters: getIntentData sets the praise icon, so the views must be bound first.
		// setData needs both the views and the extras, and getReplyList needs postId.
		initControl();
		getIntentData();
		setData();
		getReplyList("down");
	}

	/**
	 * Binds every view and wires all listeners; it starts no requests itself.
	 */
	private void initControl() {
		//用户名
		textViewName=(TextView) findViewById(R.id.textViewName);
		//发表时间
		textViewTime=(TextView) findViewById(R.id.textViewTime);
		//发表内容
		textViewContent=(TextView) findViewById(R.id.textViewContent);
		//新增评论布局
		linearCom=(LinearLayout) findViewById(R.id.linearCom);
		editTextCom=(EditText) findViewById(R.id.editTextCom);
		//点赞布局
		linear1=(LinearLayout) findViewById(R.id.linear1);
		//删除布局
		linear2=(LinearLayout) findViewById(R.id.linear2);
		//评论布局
		linear3=(LinearLayout) findViewById(R.id.linear3);
		//语音控件
		linearVoice=(LinearLayout) findViewById(R.id.linearVoice);
		//赞图标
		imageViewPra=(ImageView) findViewById(R.id.imageView4);
		//返回
		btnBack=(Button) findViewById(R.id.btnBack);
		//赞按钮
		buttonPra=(Button) findViewById(R.id.buttonPra);
		//删除按钮
		buttonDel=(Button) findViewById(R.id.buttonDel);
		//评论按钮
		buttonCom=(Button) findViewById(R.id.buttonCom);
		//发表评论
		buttonSave=(Button) findViewById(R.id.buttonSend);
		//回复列表
		ptrReply=(PullToRefreshListView) findViewById(R.id.ptr_reply);
		//图片列表
		gridViewPhoto=(GridView) findViewById(R.id.gridViewPhoto);
		//语音图标
		imageViewVoice=(ImageView)findViewById(R.id.imageViewVoice);
		//回复下拉刷新
		ptrReply.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Restart at page 1 so the response replaces the whole list.
				iPage=1;
				getReplyList("down");
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// iPage already points at the first page not yet loaded, so it is left unchanged
				// here.
				getReplyList("up");
			}
		});
		
		//点击回复列表，弹出删除回复选项
		ptrReply.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Offset by one because row 0 of the refreshable list is its header row; position
				// 1 maps to replyList index 0.
				replyId=replyList.get(position-1).getiReplyID();
				// The popup shows itself from its constructor, so no reference is kept.
				new PopupWindows(DynDetailActivity.this,getWindow().getDecorView());
			}
		});
		
		
		// The adapter is created here but attached to the list only when a pull-down load
		// succeeds.
		replyAdapter=new ReplyAdapter(DynDetailActivity.this);
		//保存评论
		buttonSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String replyContent=editTextCom.getText().toString();
				// Empty input is ignored. After sending, the box is cleared and the keyboard
				// toggled, which hides it while it is showing.
				if(!replyContent.equals("")){
					saveComment(replyContent);
					editTextCom.setText("");
					showInputWindow(editTextCom);
				}
			}
		});
		//软键盘的显示和隐藏
		relativeMain=(RelativeLayout) findViewById(R.id.relativeMain);
		relativeMain.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Root height minus content height. For example, root 1920 and main 1100 give 820,
				// which is over 100, so the keyboard is taken to be open and the comment bar is
				// shown.
				int heightDiff = relativeMain.getRootView().getHeight()- relativeMain.getHeight();
				if (heightDiff > 100) {
					//软键盘显示
					linearCom.setVisibility(View.VISIBLE);
					editTextCom.requestFocus();
				} else {
					//软键盘隐藏
					linearCom.setVisibility(View.INVISIBLE);
				}
			}
		});
		//返回
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//发表评论
		linear3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openComment();
			}
		});
		//点赞
		linear1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//未点赞
				if(!bIsPraise.equals("true")){
					dynPra();
				}
			}
		});
		//删除
		linear2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for confirmation first; only the positive button calls dynDel.
				AlertDialog.Builder infbuilder = new AlertDialog.Builder(DynDetailActivity.this);
				infbuilder.setMessage("确认删除动态？")

				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						dynDel();
					}
				});
				infbuilder.setNegativeButton("取消", null);
				infbuilder.create();
				// show() builds and displays the dialog.
				infbuilder.show();
			}
		});
	}
	
	/**获取intent传递过来的值*/
	private void getIntentData(){
		// Missing int extras default to -1, and missing string extras come back null.
		postId =getIntent().getIntExtra("id", -1);
		type =getIntent().getIntExtra("type", -1);
		name =getIntent().getStringExtra("name");
		content =getIntent().getStringExtra("content");
		commentId =getIntent().getIntExtra("commentId", -1);
		fileUrl =getIntent().getStringExtra("fileUrl");
		bIsPraise =getIntent().getStringExtra("isPraise");
		dynTime=getIntent().getStringExtra("date");
		//点赞
		if(bIsPraise.equals("true")){
			imageViewPra.setImageResource(R.drawable.g6_1_1);
		}
	}
	
	/**设置页面内容*/
	private void setData(){
		//设置姓名
		textViewName.setText(name);
		//设置时间
		textViewTime.setText(getDynTime(dynTime));
		//设置发表内容
        String html=content.replace("&lt;", "<");/***Html.fromHtml方法不能转换字符串<，强制转换*/
        textViewContent.setText(Html.fromHtml(html));  
        // Makes links in the rendered HTML clickable.
        textViewContent.setMovementMethod(LinkMovementMethod.getInstance()); 
        //图片类型,显示
        if(type==5){
        	gridViewPhoto.setVisibility(View.VISIBLE);
        	// With an empty fileUrl the grid is still made visible but gets no adapter.
        	if(gridViewPhoto!=null && !fileUrl.equals("")){
        		List<PhotoList> GridViewList = new ArrayList<PhotoList>();
        		// For example, "a.jpg,A;b.jpg,B" yields two PhotoList items: (a.jpg, A) and
        		// (b.jpg, B).
        		String[] list=fileUrl.split(";");
        		for(int i=0;i<list.length;i++){
        			String[] str=list[i].split(",");
        			PhotoList photo=new PhotoList();
        			photo.setcFileUrl(str[0]);
        			photo.setcFileName(str[1]);
        			GridViewList.add(photo);
        		}
				PhotoGridAdapter gridViewAdapter = new PhotoGridAdapter(
						this, GridViewList, 1);
				gridViewPhoto.setAdapter(gridViewAdapter);
			}
        	//语音类型
        }else if(type==6){
        	linearVoice.setVisibility(View.VISIBLE);
        	// Final copy so the anonymous listener can pass it on.
        	final ImageView iv =imageViewVoice;
        	linearVoice.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
						if(fileUrl.equals("")){
							Toast.makeText(DynDetailActivity.this, "音频文件损坏", Toast.LENGTH_LONG).show();
						}else{
				        	String[] str= fileUrl.split(",");
				        	// Both parts are joined with no separator: "dir/,x.amr" becomes
				        	// mediaAddr + "dir/x.amr".
				        	String url=Global.mediaAddr+str[0]+str[1];
							dynVoicePlay(url,iv);
						}
				}
			});
        }
	}
	
	/**点击发表回复，弹出输入框进行输入*/
	private void openComment(){
		// Shows the comment bar before toggling the keyboard; the layout listener then keeps the
		// bar in step with the keyboard.
		linearCom.setVisibility(View.VISIBLE);
		showInputWindow(editTextCom);
	}
	
	 private void closeInputWindow(View view){
		  InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		  imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		 }
	 private void showInputWindow(View view){
		  InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		  // toggleSoftInput flips the keyboard's current state, so the result depends on whether
		  // it is already open.
		  imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**保存回复*/
	private void saveComment(String ciContent){
		// Dismissed in both onDone and onError.
		waitDialog=Global.showWaitDlg(this, "正在保存，请耐心等待");
		Map<String, String> params = new HashMap<String, String>();
		params.put("Content", ciContent);
		params.put("CommentID", String.valueOf(commentId));
		params.put("PostID", String.valueOf(postId));
		RequestParams rp=new RequestParams();
		// A fresh RequestParams supplies the time and hash for each call; the body carries the
		// reply text, the comment ID and the post ID.
		DcnHttpConnection.AsyncHttpPostStr(
				Global.serverAddr+"action=AddReply"+"&Session="+Global.sessionId+
						"&Time="+rp.getTime()+"&Hash="+rp.getHash(),params,
				new OnDcnAsyncHttpResponseStr() {
					@Override
					public void onDone(String str) {
						JSResult jsr = new Gson().fromJson(str, JSResult.class);
						// A result of 0 means success. Page 1 is reloaded because replies are
						// sorted newest first, so the new reply appears at the top.
						if (jsr.getResult() == 0) {
							iPage=1;
							getReplyList("down");
							Toast.makeText(getApplicationContext(),"发送成功！", Toast.LENGTH_LONG).show();
						} else {
							Global.showMsgDlg(DynDetailActivity.this, jsr.getMsg());
						}
						waitDialog.dismiss();
					}

					@Override
					public void onError(int code, Exception ex) {
						CheckError.handleExceptionError(DynDetailActivity.this,code, ex);
						waitDialog.dismiss();
						Global.showMsgDlg(DynDetailActivity.this, "网络通讯失败!");
					}
				});
	}
	
	/**获取回复列表
	 * @param pType：刷新方式  down:下拉刷新  up：上拉加载 */
	private void getReplyList(final String pType) {
		RequestParams rp=new RequestParams();
		// Requests 20 rows of page iPage of the reply listing for postId, sorted by dCreationDt
		// descending.
		DcnHttpConnection.AsyncHttpGetStr(
				Global.serverAddr+"action=GetCommon"+"&Session="+Global.sessionId+
						"&Time="+rp.getTime()+"&Hash="+rp.getHash()+"&rows=20&page="+iPage+
						"&settingcode="+"Moblie_PostReply"+
						"&sort=dCreationDt&order=desc&iPostID="+postId,
				new OnDcnAsyncHttpResponseStr() {
					@Override
					public void onError(int errorCode, Exception ex) {
						Global.showMsgDlg(DynDetailActivity.this, "网络通讯失败!");
						CheckError.handleExceptionError(DynDetailActivity.this,errorCode, ex);
						// Stops the refresh indicator on network failure too.
						ptrReply.onRefreshComplete();
					}
					@Override
					public void onDone(String str) {
						try {
							Gson gson = new Gson();
							jsReplyResult = gson.fromJson(str,JSReplyResult.class);
							if (jsReplyResult.getResult() == 0) {
								//当前页+1
								iPage++;
								//下拉刷新
								if(pType.equals("down")){
									// Pull-down replaces the list and re-attaches the adapter to
									// the list view.
									replyList=jsReplyResult.getRows();
									replyAdapter.setData(replyList);
									ptrReply.setAdapter(replyAdapter);
								}else{//上拉加载更多
									// replyList is still null if a pull-up happens before any
									// pull-down has succeeded.
									if(replyList==null){replyList=new ArrayList<ReplyList>();}
									replyList.addAll(jsReplyResult.getRows());
								}
								replyAdapter.notifyDataSetChanged();
							} else {
								Global.showMsgDlg(DynDetailActivity.this,jsReplyResult.getMsg());
								CheckError.handleSvrErrorCode(DynDetailActivity.this, jsReplyResult.getResult(), jsReplyResult.getMsg());
							}
							// Each branch, including the catch below, ends the refresh so the
							// indicator never stays spinning.
							ptrReply.onRefreshComplete();
						} catch (Exception e) {
							e.printStackTrace();
							Global.showMsgDlg(DynDetailActivity.this, "数据解码失败!");
							ptrReply.onRefreshComplete();
						}
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dyn_detail, menu);
		// Returning true shows the inflated menu.
		return true;
	}
	
	/**点赞*/
	private void dynPra(){
		waitDialog=Global.showWaitDlg(this, "正在提交，请耐心等待");
		Map<String, String> params = new HashMap<String, String>();
		// The post ID goes as RecordID, with Type fixed at "1".
		params.put("RecordID", String.valueOf(postId));
		params.put("Type", "1");
		RequestParams rp=new RequestParams();
		DcnHttpConnection.AsyncHttpPostStr(
				Global.serverAddr+"action=praisePost"+"&Session="+Global.sessionId+
				"&Time="+rp.getTime()+"&Hash="+rp.getHash(),params,
				new OnDcnAsyncHttpResponseStr() {
					@Override
					public void onDone(String str) {
						JSResult jsr = new Gson().fromJson(str,JSResult.class);
						// A non-zero result only dismisses the dialog; the icon and flag stay
						// unchanged.
						if (jsr.getResult() == 0) {
							//显示为已点赞
							bIsPraise="true";
							imageViewPra.setImageResource(R.drawable.g6_1_1);
							Toast.makeText(DynDetailActivity.this,"成功", Toast.LENGTH_LONG).show();
						}
						waitDialog.dismiss();
					}
					@Override
					public void onError(int code, Exception ex) {
						CheckError.handleExceptionError(DynDetailActivity.this,code, ex);
						waitDialog.dismiss();
					}
				});
	}

	/**删除动态*/
	private void dynDel(){
		waitDialog=Global.showWaitDlg(this, "正在提交，请耐心等待");
		Map<String, String> params = new HashMap<String, String>();
		params.put("PostID", String.valueOf(postId));
		RequestParams rp=new RequestParams();
		DcnHttpConnection.AsyncHttpPostStr(
				Global.serverAddr+"action=delPost"+"&Session="+Global.sessionId+
						"&Time="+rp.getTime()+"&Hash="+rp.getHash(),params,
				new OnDcnAsyncHttpResponseStr() {
					@Override
					public void onDone(String str) {
						JSResult jsr = new Gson().fromJson(str,JSResult.class);
						if (jsr.getResult() != 0) {
							Toast.makeText(DynDetailActivity.this, jsr.getMsg(), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(DynDetailActivity.this,"删除成功", Toast.LENGTH_LONG).show();
							// RESULT_OK tells the launching screen the post is gone before this
							// screen closes.
							setResult(RESULT_OK);
							finish();
						}
						waitDialog.dismiss();
					}
					@Override
					public void onError(int code,Exception ex){
						CheckError.handleExceptionError(DynDetailActivity.this,code, ex);
						waitDialog.dismiss();
					}
				});
	}
	 //语音来信在线播放
	private void dynVoicePlay(String url,final ImageView iv){
	    // Playback has two routes: a non-null return from loadFile plays at once, and the callback
	    // plays when it reports a non-null loadedPath.
	    String filePath=dcnFileLoader.loadFile(url, new OnFileDoneCallback(){
	        @Override
	        public void refresh(String loadedPath, String fileName) {
	            if(loadedPath!=null){
                    voicePlay(loadedPath,iv);
	            }
	        }
	    });
	    if (filePath!=null){
            voicePlay(filePath,iv);
	    }
	}

	//语音播放
	private void voicePlay(String path,ImageView iv){
        // VoiceUtil reads a static context, so it is set before every play.
        VoiceUtil.context=DynDetailActivity.this;
        VoiceUtil.playVoice(iv, true,path);
	}

	/**删除当前回复*/
	private void replyDel(){
		waitDialog=Global.showWaitDlg(this, "正在提交，请耐心等待");
		Map<String, String> params = new HashMap<String, String>();
		params.put("ReplyID", String.valueOf(replyId));
		RequestParams rp=new RequestParams();
		
		DcnHttpConnection.AsyncHttpPostStr(
				Global.serverAddr+"action=delPostReply"+"&Session="+Global.sessionId+
				"&Time="+rp.getTime()+"&Hash="+rp.getHash(),params,
				new OnDcnAsyncHttpResponseStr() {
					@Override
					public void onDone(String str) {
						JSResult jsr = new Gson().fromJson(str,JSResult.class);
						// On success page 1 is reloaded so the removed reply drops out of the
						// list.
						if (jsr.getResult() == 0) {
							//刷新回复列表
							iPage=1;
							getReplyList("down");
							Toast.makeText(DynDetailActivity.this,"删除成功", Toast.LENGTH_LONG).show();
						}
						waitDialog.dismiss();
					}
					@Override
					public void onError(int code, Exception ex) {
						CheckError.handleExceptionError(DynDetailActivity.this,code, ex);
						waitDialog.dismiss();
					}
				});
	}
	/**获取时间文本*/
	private String getDynTime(String pTime){
		String MonthWeek="";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");
		// 取得表示时间的日历对象
		Calendar c = Calendar.getInstance();
		try {
			// 将字符串形式的时间转化为Date类型的时间
			c.setTime(format.parse(pTime));
			// 取得表示时间的Date对象
			Date date = c.getTime();
			MonthWeek=format2.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return MonthWeek;
	}
	
	/**
	 * A full-screen popup anchored at the bottom with two buttons: button1 only closes it, and
	 * button2 deletes the reply whose ID is held in replyId.
	 */
	public class PopupWindows extends PopupWindow {
		public PopupWindows(Context mContext, View parent) {

			View view = View.inflate(mContext, R.layout.reply_popup_item, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.fade_ins));
			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.FILL_PARENT);
			// A non-null background together with focusable and outside-touchable lets a touch
			// outside the content or the back key close the popup.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			// Shown immediately. The buttons are wired just after, which works because clicks are
			// handled later on the same thread.
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();
			
			
			Button btn1=(Button) view.findViewById(R.id.button1);
			Button btn2=(Button) view.findViewById(R.id.button2);
			
			btn1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			btn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts the delete request and closes the popup without waiting for the
					// response.
					replyDel();
					dismiss();
				}
			});
		}
	}
}
