/*
 * Runs one chat screen: it loads a conversation page by page from the server into the list datas,
 * shows it through CommuAdapter, and sends text, picked or camera pictures, and recorded voice.
 * Each outgoing message is appended to datas with a waiting marker, posted asynchronously, and
 * then marked by handlerResult as sent or failed. Media go in two requests: uploadMedia posts the
 * file, and on success saveMediaMsg posts the message that refers to the stored file. Broadcasts
 * about new messages either reload the open conversation or show a tip button for eight seconds
 * that switches to that sender. Loaded pages, downloaded pictures and voice files reach the views
 * through Handlers, and decoded bitmaps are kept in two size-bounded caches.
 */
package com.dorteren.cn31360;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorteren.cn31360.adapter.CommuAdapter;
import com.dorteren.cn31360.dyn.VoiceRecordEvent;
import com.dorteren.cn31360.dyn.VoiceRecordView;
import com.dorteren.cn31360.model.CommuMsg;
import com.dorteren.cn31360.model.JSCommuMsg;
import com.dorteren.cn31360.model.JSResult;
import com.dorteren.cn31360.model.JSUploadFileResult;
import com.dorteren.cn31360.util.ComUtil;
import com.dorteren.cn31360.util.DateUtils;
import com.dorteren.cn31360.util.ThumbUtil;
import com.dorteren.cn31360.util.UIUtil;
import com.dorteren.cn31360.util.VoiceUtil;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnHttpConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends Activity implements VoiceRecordEvent,
		View.OnClickListener {

	/**
	 * Pairs a local file to display with the location of the full image. It is stored as an
	 * ImageView tag by ivHandler, and ivClickListener compares the two fields to decide whether
	 * the full image is fetched over HTTP.
	 */
	public static class ShowImage {

		public String showImagePath = "";
		public String ImagePath = "";
	}

	// 变量定义
	private CommuAdapter adapter;
	/**
	 * Messages in display order, shared with the adapter, so every change must be followed by
	 * notifyDataSetChanged. Loaded pages are inserted at the front and messages sent from this
	 * screen are appended at the end.
	 */
	private List<CommuMsg> datas = new ArrayList<CommuMsg>();
	private PullToRefreshListView lv_comm;
	private ListView listView_comm;
	private TextView topTitle;
	private Button mBtnSend;// 发送按钮
	private TextView mBtnRcd;// 录音
	private Button mBtnBack;// 返回
	private Button mBtnMore;// 更多
	/**
	 * True while voice input mode is on; onTouchEvent forwards touches to the recorder only in
	 * this mode, and the mode button flips it.
	 */
	private boolean btn_vocie = false;
	private RelativeLayout mRlBottom;
	private RelativeLayout mRlToolbar_more;
	private EditText txtMsg;
	private Button btnMsgTips;
	private MyReceiver receiver;
	/**
	 * Comma-separated receiver ids, as split in delUnread and recentContacts. Null means no user
	 * is chosen, which blocks sending text and picking or taking pictures. Set from the launching
	 * intent or from a user-selection result by resolverUser.
	 */
	public String userIds = null;
	public String userNames = null;
	public String userUrls = null;
	/**
	 * Sender id and name of the latest tipped message from someone outside this conversation;
	 * tipsClickListener copies them into userIds and userNames.
	 */
	public String tipsUserIds = "";
	public String tipsUserNames = "";
	public LruCache<String, Bitmap> bitmapCache;
	public LruCache<String, Bitmap> iconCache;
	/**
	 * Millisecond timestamps that name local picture and voice files created here; removeTempFile
	 * builds file names from them.
	 */
	public List<Long> tempPicList = new ArrayList<Long>();
	public List<Long> tempVoiceList = new ArrayList<Long>();
	/**
	 * Paging cursor. "0" asks for the newest page; after each non-empty page it holds the id of
	 * the response's last row, which becomes the top item once reversed and prepended, so a
	 * pull-down fetches the page before it.
	 */
	private String msgID = "0";

	private ImageView chatting_mode_btn;
	// 录音所需的数据定义
	private View rcChat_popup;
	public VoiceRecordView voiceRecordView;
	ImageView btnPic;
	ImageView btnPho;
	ImageView btnHistroy;

	@SuppressLint("HandlerLeak")
	private Handler lvHandler = new Handler() {
		public void handleMessage(Message msg) {
			List<CommuMsg> msgs = (List<CommuMsg>) msg.obj;
			datas.addAll(0, msgs);
			adapter.notifyDataSetChanged();
			listView_comm.setItemsCanFocus(true);
			listView_comm.setSelection(adapter.getCount() - 1);
		}
	};

	public View.OnClickListener tipsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The pending timer is cancelled because the tip is hidden right away; otherwise its
			// onFinish would hide it again later.
			countTimer.cancel();
			btnMsgTips.setVisibility(View.INVISIBLE);

			// Switching to the tipped sender replaces the recipient before the reload.
			userIds = tipsUserIds;
			userNames = tipsUserNames;

			if (userNames != null) {
				// Names longer than seven characters are cut to seven plus "..."; for example a
				// ten-character name shows its first seven followed by the dots. A null name shows
				// the fixed default title.
				if (userNames.length() > 7) {
					topTitle.setText(userNames.substring(0, 7) + "...");
				} else {
					topTitle.setText(userNames);
				}
			} else {
				topTitle.setText("最新留言");
			}

			// Type 0 resets the paging cursor, and datas is cleared when the new page arrives, so
			// the old sender's messages are replaced rather than mixed in.
			doInitData(0);
		}
	};

	public View.OnClickListener ivClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			ImageView iv = (ImageView) v;
			ShowImage si = (ShowImage) iv.getTag();
			Intent intent = new Intent(ChatActivity.this,
					ImageViewActivity.class);
			intent.putExtra("image", si.ImagePath);
			// downloadMedia puts a remote URL in ImagePath and a local file in showImagePath; when
			// the two differ the viewer is told the full image is remote.
			if (!si.ImagePath.equalsIgnoreCase(si.showImagePath)) {
				intent.putExtra("type", "http");
			}
			intent.putExtra("showImage", si.showImagePath);
			startActivity(intent);
		}

	};

	public View.OnClickListener voiceClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			ImageView iv = (ImageView) v;
			// Side and path are tags set by voiceHandler. A missing side tag becomes the string
			// "null" through String.valueOf, which parseBoolean turns into false, so playback then
			// uses the own-side style.
			boolean isLeft = Boolean.parseBoolean(String.valueOf(iv
					.getTag(R.string.sound_play_isleft)));
			String path = String.valueOf(iv.getTag(R.string.sound_play_path));
			// The shared VoiceUtil context is set to this activity before every play call.
			VoiceUtil.context = ChatActivity.this;
			VoiceUtil.playVoice(iv, isLeft, path);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler ivHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the message id, which is used as the view id of that message's
			// ImageView; if no such view is currently in the layout, the downloaded result is
			// dropped.
			ImageView iv = (ImageView) findViewById(msg.what);
			if (iv == null)
				return;
			if (msg.obj != null) {
				iv.setBackgroundResource(0);
				ShowImage si = (ShowImage) msg.obj;
				// The thumbnail is decoded from the local file; a failed decode leaves the view
				// without image or tag. On success it is cached under the message id as a string.
				Bitmap bm = BitmapFactory.decodeFile(si.showImagePath);
				if (bm != null) {
					iv.setImageBitmap(bm);
					iv.setTag(msg.obj);
					addBitmapToMemoryCache(String.valueOf(msg.what), bm);
				}
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler voiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ImageView iv = (ImageView) findViewById(msg.what);
			if (iv == null)
				return;
			if (msg.obj != null) {
				iv.setBackgroundResource(0);
				// arg1 is 1 for a message from the other side, as set in downloadMedia from
				// isComMsg, which picks the left-side drawable; the side flag and file path are
				// stored as tags for voiceClickListener.
				if (msg.arg1 == 1) { // 对方的
					iv.setBackgroundResource(R.drawable.z20_3);
					iv.setTag(R.string.sound_play_isleft, true);
				} else {
					iv.setBackgroundResource(R.drawable.z20_6);
					iv.setTag(R.string.sound_play_isleft, false);
				}
				iv.setTag(R.string.sound_play_path, msg.obj);
			}
		}
	};

	/**
	 * 重写Activity
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// The soft keyboard is kept hidden when the screen opens, until the user taps the text box
		// or switches back to text mode.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Cache budget is a quarter of the maximum heap, counted in kilobytes, as each bitmap's
		// size is. For example, a 64 MB heap gives 65536, so the bitmap cache gets 16384 and the
		// icon cache gets half of that, 8192.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int cacheSize = maxMemory / 4;
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
		iconCache = new LruCache<String, Bitmap>(cacheSize / 2) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};

		// The receiver is registered here and unregistered in onDestroy; each broadcast with this
		// action is passed to showMsg.
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.MY_RECEIVER");
		registerReceiver(receiver, filter);
		// Order matters: resolverUser fills the receiver fields that initView uses for the adapter
		// and title, and initView creates lv_comm and the adapter that the load started by init
		// writes into.
		resolverUser(getIntent());
		initView();
		init();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void removeTempFile() {
		for (Long tempId : tempPicList) {
			File file = new File(ComUtil.IMAGE_PATH() + tempId);
			if (file.exists()) {
				file.delete();
			}
		}
		for (Long tempId : tempVoiceList) {
			File file = new File(ComUtil.VOICE_PATH() + tempId);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry is kept, so a later decode for the same key is not cached;
		// addIconCache follows the same rule for the icon cache.
		if (getBitmapFromMemCache(key) == null) {
			bitmapCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return bitmapCache.get(key);
	}

	public void addIconCache(String key, Bitmap bitmap) {
		if (getIconFromCache(key) == null) {
			iconCache.put(key, bitmap);
		}
	}

	public Bitmap getIconFromCache(String key) {
		return iconCache.get(key);
	}

	private void init() {
		// Paths are set up before any load; the first page is fetched only when the client is
		// online, otherwise the list stays empty until a pull-down.
		ComUtil.initPath();
		if (Global.status == Global.ClientStatus.csOnline)
			doInitData(0);
	}

	/**
	 * 初始化
	 */
	public void initView() {

		lv_comm = (PullToRefreshListView) findViewById(R.id.listview);
		// Focus and selection calls go to the inner ListView returned by the pull-to-refresh
		// wrapper, not to the wrapper itself.
		listView_comm = lv_comm.getRefreshableView();

		topTitle = (TextView) findViewById(R.id.comm_top_title);
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		mBtnRcd = (TextView) findViewById(R.id.btn_rcd);
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mBtnMore = (Button) findViewById(R.id.btn_more);
		mRlBottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		mRlToolbar_more = (RelativeLayout) findViewById(R.id.commu_toolbar_more);
		txtMsg = (EditText) findViewById(R.id.et_sendmessage);

		// 语音
		chatting_mode_btn = (ImageView) findViewById(R.id.ivPopUp);
		rcChat_popup = findViewById(R.id.rcChat_popup);
		// The recorder view drives the popup shown while recording and reports its steps back to
		// this activity through the VoiceRecordEvent callbacks, writing files under the voice
		// path.
		voiceRecordView = new VoiceRecordView(this, rcChat_popup);
		voiceRecordView
				.setVoiceRecordEvent(ChatActivity.this);
		voiceRecordView.setRecordTempPath(ComUtil.VOICE_PATH());
		btnPic = (ImageView) findViewById(R.id.btnPic);
		btnPho = (ImageView) findViewById(R.id.btnPho);
		btnHistroy = (ImageView) findViewById(R.id.btnHistroy);

		// 刷新
		lv_comm.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Type 1 keeps msgID and datas, so the next older page is prepended to what is
				// already shown.
				doInitData(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

		});

		// 监听文本框内容变化
		txtMsg.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The text is trimmed first, so whitespace alone keeps the More button visible and
				// the Send button hidden.
				if (txtMsg.getText().toString().trim().length() > 0) {
					mBtnSend.setVisibility(View.VISIBLE);
					mBtnMore.setVisibility(View.INVISIBLE);
				} else {
					mBtnSend.setVisibility(View.INVISIBLE);
					mBtnMore.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// 获取点击事件
		txtMsg.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_DOWN)
						&& mRlToolbar_more.isShown()) {
					closeToolMore();
				}
				// Returning false leaves the touch to the EditText, so it still gains focus and
				// places the cursor after the toolbar closes.
				return false;
			}
		});
		// 点击“更多”按钮，弹出发送图片菜单
		mBtnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mRlToolbar_more.isShown()) {
					closeToolMore();
				} else {
					// Focus and keyboard are dropped first so the toolbar opens without the
					// keyboard covering it.
					txtMsg.clearFocus();
					closeInputWindow(txtMsg);
					showToolMore();
				}
			}
		});
		btnMsgTips = (Button) findViewById(R.id.buttonMsgTips);
		btnMsgTips.setOnClickListener(tipsClickListener);

		// Built after resolverUser, so it receives the userUrls value known at that point.
		adapter = new CommuAdapter(ChatActivity.this, datas, userUrls);
		lv_comm.setAdapter(adapter);

		// 切换语音、文字输入
		chatting_mode_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRlToolbar_more.isShown()) {
					closeToolMore();
				}
				// Leaving voice mode brings back the text box and shows Send only if text is
				// already typed; entering voice mode hides the box and keyboard and always shows
				// More.
				if (btn_vocie) { // 语变为文字
					mBtnRcd.setVisibility(View.GONE);
					txtMsg.setVisibility(View.VISIBLE);

					if (txtMsg.getText().toString().length() > 0) {
						mBtnSend.setVisibility(View.VISIBLE);
						mBtnMore.setVisibility(View.INVISIBLE);
					}
					showInputWindow(txtMsg);
					txtMsg.requestFocus();
					btn_vocie = false;
					chatting_mode_btn
							.setImageResource(R.drawable.chatting_setmode_msg_btn);
				} else { // 文字变为语音
					mBtnRcd.setVisibility(View.VISIBLE);
					txtMsg.setVisibility(View.GONE);
					mBtnSend.setVisibility(View.INVISIBLE);
					mBtnMore.setVisibility(View.VISIBLE);
					txtMsg.clearFocus();
					closeInputWindow(txtMsg);
					chatting_mode_btn
							.setImageResource(R.drawable.chatting_setmode_voice_btn);
					btn_vocie = true;
				}
			}
		});
		mBtnRcd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false means this listener never consumes the event.
				return false;
			}
		});
		btnPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pictures need a chosen receiver, because the upload's follow-up request sends
				// userIds as the receiver list.
				if (userIds == null) {
					Global.showMsgDlg(ChatActivity.this, "请先选择用户");
				} else {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, ComUtil.COMM_PICTURE_CODE);
				}
			}
		});
		btnPho.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userIds == null) {
					Global.showMsgDlg(ChatActivity.this, "请先选择用户");
				} else {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to the fixed file temp.jpg, which resolverPhoto renames to
					// a timestamped name when the camera returns.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile((new File(ComUtil.IMAGE_PATH()
							+ "temp.jpg"))));
					startActivityForResult(intent, ComUtil.COMM_PHOTO_CODE);
				}
			}
		});
		btnHistroy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		if (userNames != null) {
			if (userNames.length() > 7) {
				topTitle.setText(userNames.substring(0, 7) + "...");
			} else {
				topTitle.setText(userNames);
			}
		} else {
			topTitle.setText("最新留言");
		}
	}

	/**
	 * 打开底部工具菜单功能
	 */
	private void showToolMore() {
		// The toolbar gets id 100 and sits at the parent's bottom, and the input bar, also 56 dp
		// high, is placed above the view with id 100, so both stay visible.
		mRlToolbar_more.setId(100);
		RelativeLayout.LayoutParams rlToolbarMoreRl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				Global.dip2px(this, 56f));
		rlToolbarMoreRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mRlToolbar_more.setLayoutParams(rlToolbarMoreRl);

		RelativeLayout.LayoutParams rlBottomRl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				Global.dip2px(this, 56f));
		rlBottomRl.addRule(RelativeLayout.ABOVE, 100);
		mRlBottom.setLayoutParams(rlBottomRl);
		mRlToolbar_more.setVisibility(View.VISIBLE);
	}

	/**
	 * 关闭底部工具菜单功能
	 */
	private void closeToolMore() {
		// The input bar goes back to the parent's bottom, and the toolbar is laid out again and
		// hidden.
		mRlToolbar_more.setId(101);
		RelativeLayout.LayoutParams rlBottomRl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				Global.dip2px(this, 56f));
		rlBottomRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mRlBottom.setLayoutParams(rlBottomRl);

		mRlToolbar_more.setId(100);
		RelativeLayout.LayoutParams rlToolbarMoreRl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				Global.dip2px(this, 56f));
		rlToolbarMoreRl.addRule(RelativeLayout.BELOW, 101);
		mRlToolbar_more.setLayoutParams(rlToolbarMoreRl);
		mRlToolbar_more.setVisibility(View.GONE);
	}

	/**
	 * 关闭软件盘
	 * 
	 * @param view
	 */
	private void closeInputWindow(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 显示软件盘
	 * 
	 * @param view
	 */
	private void showInputWindow(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Type 0 reloads the newest page of the conversation with userIds and replaces datas; type 1
	 * fetches the page before msgID and prepends it. Each call asks for ten rows and shows a
	 * loading indicator that every callback hides.
	 */
	private void doInitData(final int type) {
		try {
			UIUtil.showLoading(ChatActivity.this, true);
			if (type == 0)
				msgID = "0";
			RequestParams rp = new RequestParams();
			String url = ComUtil.MSG_DATA_URL + "&Session="
					+ Global.sessionId + "&Time=" + rp.getTime() + "&Hash="
					+ rp.getHash() + "&rows=10&page=1&type=2"
					+ "&ReceiverID=" + userIds + "&ID=" + msgID;
			DcnHttpConnection.AsyncHttpGetStr(url,
					new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
						@Override
						public void onDone(String data) {

							Gson gson = new Gson();
							JSCommuMsg jMsg = gson.fromJson(data,
									JSCommuMsg.class);
							// A non-zero result is a server error: it is reported, and the loading
							// and refresh indicators are stopped without touching datas.
							if (jMsg.getResult() != 0) {
								CheckError.handleSvrErrorCode(ChatActivity.this,
										jMsg.getResult(), jMsg.getMsg());
								UIUtil.hideLoading(ChatActivity.this);
								lv_comm.onRefreshComplete();
							} else {
								List<CommuMsg> list = jMsg.getRows();
								List<CommuMsg> tList = new ArrayList<CommuMsg>();
								// A null row list posts nothing, so on a reload datas is not
								// cleared either.
								if (list != null) {
									// Rows are walked from last to first, so tList holds them
									// reversed; rows whose sender id equals the logged-in user's
									// id are marked as not from the other side.
									for (int i = list.size() - 1; i >= 0; i--) {
										CommuMsg msg = list.get(i);
										if (Global.userLoginInfo.getUserId()
												.equals(msg.getiUserID())) {
											msg.setComMsg(false);
										}
										tList.add(msg);
									}
									// An empty page leaves msgID unchanged, so a further pull asks
									// again from the same point.
									if (list.size() > 0) {
										msgID = list.get(list.size() - 1)
												.getiMessageID();
									}
									Message msg = lvHandler.obtainMessage();
									msg.what = 1;
									msg.obj = tList;
									if (type == 0) {
										// Clearing happens just before posting, and the adapter is
										// notified only when lvHandler inserts the page.
										datas.clear();
									}
									lvHandler.sendMessage(msg);
								}
								UIUtil.hideLoading(ChatActivity.this);
								delUnread();
								lv_comm.onRefreshComplete();
							}
						}

						@Override
						public void onError(int code, Exception ex) {
							UIUtil.hideLoading(ChatActivity.this);
							lv_comm.onRefreshComplete();
							CheckError
									.handleExceptionError(ChatActivity.this,
											code, ex);
						}
					});

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void delUnread() {
		// no user selected yet
		if (userIds == null) {
			return;
		}
		String[] arrId = userIds.split(",");
		int length = arrId.length;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back button and the hardware back key both end with the same COMM_COMPLETED result
		// for the caller.
		case R.id.btn_back:
			Intent intent = new Intent(this, IndexActivity.class);
			setResult(ComUtil.COMM_COMPLETED, intent);
			finish();
			break;
		case R.id.btn_send:
			send();
			break;
		}
	}

	private void send() {
		if (userIds == null) {
			Global.showMsgDlg(this, "请先选择用户");
		} else {
			// The check uses the raw length, so text of only spaces passes here, although the Send
			// button stays hidden for such text.
			if (txtMsg.getText().length() == 0) {
				Global.showMsgDlg(this, "留言内容不能为空");
			} else {
				// recentContacts runs first; it splits userIds, userNames and userUrls.
				recentContacts(txtMsg.getText().toString());
				CommuMsg newMsg = new CommuMsg();
				newMsg.setComMsg(false);
				newMsg.setShowWait(true);
				newMsg.setdCreationDt(DateUtils
						.currentDate("yyyy-MM-dd HH:mm:ss"));
				newMsg.setcFileUrl("");
				newMsg.setcMessage(txtMsg.getText().toString());
				newMsg.setSender(Global.userLoginInfo.getUserName());
				newMsg.setiUserID(Global.userLoginInfo.getUserId());
				newMsg.setiType(ComUtil.MSG_TYPE_TEXT);

				datas.add(newMsg);
				adapter.notifyDataSetChanged();
				// Clearing the box before posting is possible because sendTxtMsg reads the text
				// from newMsg, not from the text box.
				txtMsg.setText("");
				listView_comm.setSelection(adapter.getCount() - 1);
				sendTxtMsg(newMsg);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from a picker is dispatched by request code; COMM_SELECTUSER_CODE is matched
		// as a result code, from any request, and replaces the receiver fields.
		if (resultCode == RESULT_OK) {
			ContentResolver cr = this.getContentResolver();
			switch (requestCode) {
			case ComUtil.COMM_PICTURE_CODE:
				resolverPicture(data, cr);
				break;
			case ComUtil.COMM_PHOTO_CODE:
				resolverPhoto(data, cr);
				break;
			}
		} else if (resultCode == ComUtil.COMM_SELECTUSER_CODE) {
			resolverUser(data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Calendar fields are joined without zero padding, so a time of 9:05 is written as 9:5.
	 */
	private String getDate() {
		Calendar c = Calendar.getInstance();
		String year = String.valueOf(c.get(Calendar.YEAR));
		String month = String.valueOf(c.get(Calendar.MONTH));
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH) + 1);
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String mins = String.valueOf(c.get(Calendar.MINUTE));

		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(year + "-" + month + "-" + day + " "
				+ hour + ":" + mins);

		return sbBuffer.toString();
	}

	private void resolverUser(Intent data) {
		// Each extra replaces its field, and an absent extra gives null; title and adapter are not
		// refreshed here.
		userIds = data.getStringExtra("id");
		userNames = data.getStringExtra("name");
		userUrls = data.getStringExtra("url");
	}

	private void resolverVoice(String voiceName) {
		// The timestamp names the file as millis plus ".spx". The recorder output is renamed to it
		// when present, but the message is appended and uploaded with file type 2 either way.
		Long id = System.currentTimeMillis();
		tempVoiceList.add(id);
		File tempFile = new File(ComUtil.VOICE_PATH() + id + ".spx");
		File newFile = new File(voiceName);
		if (newFile.exists()) {
			newFile.renameTo(tempFile);

		}
		// createNewMsg runs before datas.add, so its stored index equals the position the message
		// is appended at.
		CommuMsg msg = createNewMsg(ComUtil.MSG_TYPE_VOICE, id, tempFile.getPath());
		datas.add(msg);
		adapter.notifyDataSetChanged();
		listView_comm.setItemsCanFocus(true);
		listView_comm.setSelection(adapter.getCount() - 1);
		uploadMedia(2, msg);
	}

	private void resolverPhoto(Intent data, ContentResolver cr) {
		Long id = System.currentTimeMillis();
		File file = new File(ComUtil.IMAGE_PATH() + "temp.jpg");
		// A missing camera file shows a toast and sends nothing; otherwise the file gets a
		// timestamped name and is uploaded with file type 1.
		if (file.exists()) {
			file.renameTo(new File(ComUtil.IMAGE_PATH() + id + ".jpg"));
			tempPicList.add(id);
			CommuMsg msg = createNewMsg(ComUtil.MSG_TYPE_IMAGE, id, ComUtil.IMAGE_PATH()
					+ id + ".jpg");
			datas.add(msg);
			adapter.notifyDataSetChanged();
			listView_comm.setItemsCanFocus(true);
			listView_comm.setSelection(adapter.getCount() - 1);
			uploadMedia(1, msg);
		} else {
			Toast.makeText(this, "获取拍照图片失败，请重拍！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 选择照片返回图片
	 * 
	 * @param data
	 * @param cr
	 */
	private void resolverPicture(Intent data, ContentResolver cr) {
		Uri uri = data.getData();
		Cursor cursor = cr.query(uri, null, null, null, null);
		// The picked item's file path is read from its DATA column. An empty cursor sends nothing.
		if (cursor != null && cursor.moveToFirst()) {
			String localFile = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			Long id = System.currentTimeMillis();
			tempPicList.add(id);
			// 拷贝至指定位置
			String temPath = ThumbUtil.compress(localFile, this,
					ComUtil.IMAGE_PATH() + id + ".jpg");
			CommuMsg msg = createNewMsg(ComUtil.MSG_TYPE_IMAGE, id, temPath);
			datas.add(msg);
			adapter.notifyDataSetChanged();
			listView_comm.setItemsCanFocus(true);
			listView_comm.setSelection(adapter.getCount() - 1);
			uploadMedia(1, msg);
			cursor.close();
		}
	}

	/**
	 * Images send the message's temp URL as image/jpeg, voice sends its voice path as audio/spx,
	 * and ciType goes out as FileType. On success the first returned row's server id and file name
	 * go to saveMediaMsg; server or transport failure marks the message failed.
	 */
	private void uploadMedia(final int ciType, final CommuMsg msg) {
		Map<String, String> params = new HashMap<String, String>();

		RequestParams rp = new RequestParams();
		String contentType = "image/jpeg";
		String mediaPath = msg.getTempUrl();
		if (msg.getiType() == ComUtil.MSG_TYPE_VOICE) {
			contentType = "audio/spx";
			mediaPath = msg.getVoicePath();
		}
		DcnHttpConnection.AsyncHttpPostFileForStr(Global.serverAddr
				+ "action=uploadfile" + "&Session=" + Global.sessionId
				+ "&Time=" + rp.getTime() + "&Hash=" + rp.getHash()
				+ "&ServerType=1&FileType=" + String.valueOf(ciType),
				"utf-8", 100000, params, "mediaContent", contentType,
				mediaPath, null, new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
					@Override
					public void onDone(String str) {
						JSUploadFileResult jsr = new Gson().fromJson(str,
								JSUploadFileResult.class);
						if (jsr.getResult() != 0) {
							handlerResult(msg, false);
							CheckError.handleSvrErrorCode(ChatActivity.this,
									jsr.getResult(), jsr.getMsg());
						} else {
							// A successful upload without rows calls nothing further, so the
							// message keeps its waiting marker.
							if (jsr.getRows() != null) {
								int mType = ComUtil.MSG_TYPE_IMAGE;
								if (ciType == 2)
									mType = ComUtil.MSG_TYPE_VOICE;
								saveMediaMsg(
										mType,
										jsr.getRows().get(0).getiServerID(),
										jsr.getRows().get(0).getcFileName(), msg);
							}
						}
					}

					@Override
					public void onError(int code, Exception ex) {
						handlerResult(msg, false);
						CheckError.handleExceptionError(ChatActivity.this,
								code, ex);
					}
				});
	}

	/**
	 * Second step of a media send: posts the same save action as a text message, with the file's
	 * server id and name. cMessage takes whatever the text box holds when this runs, and the
	 * outcome is written to msg through handlerResult.
	 */
	private void saveMediaMsg(final int ciType, int ciID, String ciPath,
			final CommuMsg msg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cReceiverList", userIds);
		params.put("iType", String.valueOf(ciType));
		params.put("cMessage", txtMsg.getText().toString());
		params.put("iServerID", String.valueOf(ciID));
		params.put("cFileName", ciPath);

		RequestParams rp = new RequestParams();
		DcnHttpConnection.AsyncHttpPostStr(Global.serverAddr
				+ "action=saveexchange" + "&Session=" + Global.sessionId
				+ "&Time=" + rp.getTime() + "&Hash=" + rp.getHash(), params,
				new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
					@Override
					public void onDone(String str) {
						JSResult jsr = new Gson().fromJson(str, JSResult.class);
						if (jsr.getResult() != 0) {
							handlerResult(msg, false);
							CheckError.handleSvrErrorCode(ChatActivity.this,
									jsr.getResult(), jsr.getMsg());
						} else {
							handlerResult(msg, true);
						}
					}

					@Override
					public void onError(int code, Exception ex) {
						CheckError.handleExceptionError(ChatActivity.this,
								code, ex);
						handlerResult(msg, false);
					}
				});
	}

	private void saveRecentContacts(String ciID, String ciName, String ciPhoto,
			String ciContent) {
		String[] strID = ciID.split(",");
		String[] strName = ciName.split(",");
		String[] strUrl = ciName.split(",");

		for (int i = 0; i < strID.length; i++) {
		}

	}

	/**
	 * Builds an outgoing media message from the current user with the timestamp as its message id;
	 * voice messages keep the file in the voice path and pictures in the temp URL. The waiting
	 * marker is on until handlerResult runs.
	 */
	private CommuMsg createNewMsg(int msgType, Long id, String path) {
		CommuMsg msg = new CommuMsg();
		msg.setiMessageID(id + "");
		msg.setComMsg(false);
		msg.setdCreationDt(DateUtils.currentDate("yyyy-MM-dd HH:mm:ss"));
		msg.setiType(msgType);
		msg.setSender(Global.userLoginInfo.getUserName());
		msg.setiUserID(Global.userLoginInfo.getUserId());

		if (msgType == ComUtil.MSG_TYPE_VOICE) {
			msg.setVoicePath(path);
		} else {
			msg.setTempUrl(path);
		}
		msg.setShowWait(true);
		// The index is the position this message takes once appended to datas. The send result
		// goes to the message itself, as later loads move it.
		msg.setIndex(datas.size());
		return msg;
	}

	private void showMsg(int iMessageID, int iReceiverID, int iSenderID,
			String cUserChiName, final String cMessage) {
		// Ids are compared as strings, so only an exact match reloads; for example with userIds
		// "12,15" a message from sender 12 shows the tip instead.
		if (String.valueOf(iSenderID).equals(userIds)) {
			doInitData(0);
		} else {
			tipsUserIds = String.valueOf(iSenderID);
			tipsUserNames = cUserChiName;
			btnMsgTips.setText(cUserChiName + ":" + cMessage);
			btnMsgTips.setVisibility(View.VISIBLE);
			// The tip stays visible for 8000 ms, with empty ticks every 1000 ms, and onFinish
			// hides it.
			countTimer = new CountTimer(8000, 1000);
			countTimer.start();
		}
	}

	/**
	 * Count-down that only hides the message tip when it finishes.
	 */
	class CountTimer extends CountDownTimer {

		public CountTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			countTimer.cancel();
			btnMsgTips.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

	private CountTimer countTimer;

	private class MyReceiver extends BroadcastReceiver {
		/**
		 * Extras missing from the broadcast come back as 0 for the ints and null for the strings,
		 * as the Bundle getters give.
		 */
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			int iMessageID = bundle.getInt("iMessageID");
			int iReceiverID = bundle.getInt("iReceiverID");
			int iSenderID = bundle.getInt("iSenderID");
			String cUserChiName = bundle.getString("cUserChiName");
			String cMessage = bundle.getString("cMessage");
			showMsg(iMessageID, iReceiverID, iSenderID, cUserChiName, cMessage);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, IndexActivity.class);
			setResult(ComUtil.COMM_COMPLETED, intent);
			finish();
			// The key is consumed here so the default back handling does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears the message's waiting marker and records whether the send succeeded. The message
	 * itself is updated, since a pull-down or a reload may have moved it in datas or dropped it.
	 */
	private void handlerResult(CommuMsg msg, boolean succeeded) {
		msg.setShowWait(false);
		msg.setSendSucc(succeeded);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Images: the thumbnail under the "72/" folder of the file URL is saved as the message id in
	 * the picture folder, then posted to ivHandler with the full-image URL. Voice: the file is
	 * saved with ".spx" when the name has that extension, else ".3gpp", and posted to voiceHandler
	 * with 1 for the other side and 2 for own messages.
	 */
	public void downloadMedia(final CommuMsg msg) {
		String showMediaUrl = null;
		if (msg.getiType() == ComUtil.MSG_TYPE_IMAGE) {// photo
			showMediaUrl = Global.mediaAddr + msg.getcFileUrl() + "72/"
					+ msg.getcFileName();
			DcnHttpConnection.AsyncHttpDownFile(showMediaUrl,
					ComUtil.IMAGE_PATH() + msg.getiMessageID(), false,
					new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseDownFile() {
						@Override
						public void onDone(boolean flag) {
							if (flag) {
								String img = ComUtil.IMAGE_PATH()
										+ msg.getiMessageID();
								ThumbUtil.compress(img, ChatActivity.this, null);
								Message message = ivHandler.obtainMessage();
								message.what = Integer.parseInt(msg
										.getiMessageID());
								ShowImage si = new ShowImage();
								si.showImagePath = img;
								si.ImagePath = Global.mediaAddr
										+ msg.getcFileUrl() + msg.getcFileName();
								message.obj = si;
								ivHandler.sendMessage(message);
							}
						}

						@Override
						public void onError(int code, Exception ex) {
							CheckError.handleExceptionError(ChatActivity.this,
									code, ex);
						}
					});
		}

		if (msg.getiType() == ComUtil.MSG_TYPE_VOICE) { // 如果是音频
			String ext = ".3gpp";
			if (".spx".equals(ComUtil.getEx(msg.getcFileName()))) {
				ext = ".spx";
			}
			final String path = ComUtil.VOICE_PATH() + msg.getiMessageID() + ext;
			showMediaUrl = Global.mediaAddr + msg.getcFileUrl()
					+ msg.getcFileName();
			DcnHttpConnection.AsyncHttpDownFile(showMediaUrl, path, false,
					new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseDownFile() {
						@Override
						public void onDone(boolean flag) {
							if (flag) {
								Message message = voiceHandler.obtainMessage();
								message.what = Integer.parseInt(msg
										.getiMessageID());
								message.obj = path;
								message.arg1 = msg.isComMsg() ? 1 : 2;
								voiceHandler.sendMessage(message);
							}
						}

						@Override
						public void onError(int code, Exception ex) {
							CheckError.handleExceptionError(ChatActivity.this,
									code, ex);
						}
					});
		}
	}

	/**
	 * Opens the viewer with the locally saved thumbnail and always marks the full image as remote,
	 * unlike ivClickListener, which decides by comparing paths.
	 */
	public void openImage(CommuMsg msg) { // 打开大图

		Intent intent = new Intent(this, ImageViewActivity.class);
		intent.putExtra("showImage", ComUtil.IMAGE_PATH() + msg.getiMessageID());
		intent.putExtra("type", "http");
		intent.putExtra("image", Global.mediaAddr + msg.getcFileUrl()
				+ msg.getcFileName());
		startActivity(intent);
	}

	/**
	 * Posts a text message with type "0" to the save action for the current receivers; a non-zero
	 * server result or a transport error marks it failed, and success marks it sent.
	 */
	private void sendTxtMsg(final CommuMsg msg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cReceiverList", userIds);
		params.put("iType", "0");
		params.put("cMessage", msg.getcMessage());

		RequestParams rp = new RequestParams();
		DcnHttpConnection.AsyncHttpPostStr(Global.serverAddr
				+ "action=saveexchange" + "&Session=" + Global.sessionId
				+ "&Time=" + rp.getTime() + "&Hash=" + rp.getHash(), params,
				new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr() {
					@Override
					public void onDone(String str) {
						JSResult jsr = new Gson().fromJson(str, JSResult.class);
						if (jsr.getResult() != 0) {
							handlerResult(msg, false);
							CheckError.handleSvrErrorCode(ChatActivity.this,
									jsr.getResult(), jsr.getMsg());
						} else {
							handlerResult(msg, true);
						}
					}

					@Override
					public void onError(int code, Exception ex) {
						CheckError.handleExceptionError(ChatActivity.this,
								code, ex);
						handlerResult(msg, false);
					}
				});
	}

	private void recentContacts(String content) {
		String[] arrId = userIds.split(",");
		String[] arrName = userNames.split(",");
		String[] arrUrl = userUrls.split(",");

		for (int i = 0; i < arrId.length; i++) {
		}
	}

	// -----------------------录音部分--------------------------//

	/**
	 * 触摸屏幕事件
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// An activity gets only the touches no view consumed; in voice mode they are passed to the
		// recorder together with the record button.
		if (btn_vocie) {
			voiceRecordView.recordViewTouchEvent(
					mBtnRcd, event);
		}

		return super.onTouchEvent(event);

	}

	@Override
	public void onPressed(View pressedView) {
		// The record button shows its pressed drawable while the recorder reports it held and
		// returns to its normal one on release.
		mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
	}

	@Override
	public void onBeforeStartRecordVoice(String voicePath) {
	}

	@Override
	public void onUnPressed(View pressedView) {
		mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
	}

	@Override
	public void onCancelRecord(String voicePath) {
	}

	@Override
	public void onRecordTimeTooShort(long recordTime) {

	}

	@Override
	public void onCompleteRecordVoice(String voicePath, long recordTime) {
		// A finished recording becomes a voice message through resolverVoice, which renames,
		// appends and uploads it; cancelled or too-short recordings produce no message.
		resolverVoice(voicePath);
	}
}
