/*
 * Binds chat messages to list rows in two layouts: messages for which isComMsg is true use the
 * left layout, and all others use the right layout, which adds sending progress and failure icons.
 * getView reuses a recycled row's holder, loads the sender's avatar asynchronously, then fills in
 * text, voice or image content by message type. Media found neither on disk nor in ChatActivity's
 * memory cache is requested through ChatActivity.downloadMedia. The image and voice views get tags
 * (a ShowImage, or a side flag and file path) and ChatActivity's click listeners.
 */
package com.dorteren.cn31360.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorteren.cn31360.ChatActivity;
import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.R;
import com.dorteren.cn31360.model.CommuLVViewHolder;
import com.dorteren.cn31360.model.CommuMsg;
import com.dorteren.cn31360.util.ComUtil;

import dcn.libs.HttpConnection.DcnImageLoader;
import dcn.libs.Utils.DcnBitmapUtils;

import java.io.File;
import java.util.List;

public class CommuAdapter extends BaseAdapter {
	
	private ChatActivity context;
	private LayoutInflater mInflater;
	/**
	 * This is the list the caller passed in, read on every call; the adapter itself never adds or
	 * removes messages.
	 */
	private List<CommuMsg> msgs;
	private DcnImageLoader dcnImageLoader;
	
	private String cPhotoUrl;//通讯对象头像URL
	
	public CommuAdapter(ChatActivity context, List<CommuMsg> msgs, String cUrl){
		this.context = context;
		this.msgs = msgs;
		this.cPhotoUrl = cUrl;
		mInflater = LayoutInflater.from(context);
		
		dcnImageLoader = new DcnImageLoader(context, ComUtil.IMAGE_PATH(), 72, 72, 80,1);
	}

	@Override
	public int getCount() {
		return msgs.size();
	}

	@Override
	public Object getItem(int position) {
		return msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		CommuMsg msg = msgs.get(position);
		// Type 0 selects the left layout and holder, type 1 the right. Because getViewTypeCount
		// returns 2, the list recycles a row only into a message of the same type, which keeps the
		// tag casts in getView valid.
		return msg.isComMsg()? 0:1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderLeft viewHolderLeft = null;
		ViewHolderRight viewHolderRight = null;
		CommuMsg msg = msgs.get(position);
		int type = getItemViewType(position);
		
		if (convertView == null) {
			if(type == 0){
				viewHolderLeft = new ViewHolderLeft();
				convertView = mInflater.inflate(R.layout.commu_msg_left, null);

				viewHolderLeft.tvSendTime = (TextView)convertView.findViewById(R.id.tv_sendtime);
				viewHolderLeft.tvUserName = (TextView)convertView.findViewById(R.id.tv_username);
				viewHolderLeft.tvContent = (TextView)convertView.findViewById(R.id.tv_chatcontent);
				viewHolderLeft.icon = (ImageView)convertView.findViewById(R.id.iv_userhead);
				
				viewHolderLeft.commu_picWrapper = (LinearLayout)convertView.findViewById(R.id.commu_picWrapper);
				viewHolderLeft.commu_voiceWrapper = (LinearLayout)convertView.findViewById(R.id.commu_voiceWrapper);
				
				viewHolderLeft.iv_picture = (ImageView)convertView.findViewById(R.id.iv_picture);
				viewHolderLeft.iv_voice = (ImageView)convertView.findViewById(R.id.iv_voice);
				
				convertView.setTag(viewHolderLeft);
			}else {
				viewHolderRight = new ViewHolderRight();
				convertView = mInflater.inflate(R.layout.commu_msg_right, null);
			
				viewHolderRight.pb_pic = (ProgressBar)convertView.findViewById(R.id.msg_pic_loading);
				viewHolderRight.pb_sound = (ProgressBar)convertView.findViewById(R.id.msg_sound_loading);
				viewHolderRight.iv_pic_fail = (ImageView)convertView.findViewById(R.id.msg_pic_fail);
				viewHolderRight.iv_voice_fail = (ImageView)convertView.findViewById(R.id.msg_sound_fail);
				viewHolderRight.tvSendTime = (TextView)convertView.findViewById(R.id.tv_sendtime);
				viewHolderRight.tvUserName = (TextView)convertView.findViewById(R.id.tv_username);
				viewHolderRight.tvContent = (TextView)convertView.findViewById(R.id.tv_chatcontent);
				viewHolderRight.icon = (ImageView)convertView.findViewById(R.id.iv_userhead);
				
				viewHolderRight.commu_picWrapper = (LinearLayout)convertView.findViewById(R.id.commu_picWrapper);
				viewHolderRight.commu_voiceWrapper = (LinearLayout)convertView.findViewById(R.id.commu_voiceWrapper);
				
				viewHolderRight.iv_picture = (ImageView)convertView.findViewById(R.id.iv_picture);
				viewHolderRight.iv_voice = (ImageView)convertView.findViewById(R.id.iv_voice);
				
				convertView.setTag(viewHolderRight);
			}
		}else{
			if(type == 0){
				viewHolderLeft = (ViewHolderLeft)convertView.getTag();
			}else{
				viewHolderRight = (ViewHolderRight)convertView.getTag();
			}
		}
		
		final ViewHolderLeft vLeft = viewHolderLeft;
		final ViewHolderRight vRight = viewHolderRight;
		// Only the holder matching type is non-null; vRight is touched only in branches where
		// isComMsg is false, which is type 1, where it is set.
		final CommuLVViewHolder viewHolder = type==0?vLeft:vRight;
		
		String cUrl;
		// The current user's own messages show that user's logo from the login info; every other
		// sender shows the photo URL given to the constructor.
		if (msg.getiUserID().equals(String.valueOf(Global.iUserID))){
			cUrl = Global.mediaAddr+Global.userLoginInfo.getLogoUrl();	
		}else{
			cUrl = cPhotoUrl;
		}
		viewHolder.icon.setImageResource(R.drawable.d10_3);
		// The URL tag lets the asynchronous callback check that this view still shows the same
		// avatar; a recycled row retagged for another sender ignores a late bitmap.
		viewHolder.icon.setTag(cUrl);
		final ImageView imageView1 = viewHolder.icon;
		Bitmap cacheImage = dcnImageLoader.loadImage(cUrl, new DcnImageLoader.OnImageCallback(){
			
			@Override
			public void refresh(Bitmap bitmap, String url) {

				if(bitmap != null){
					if(imageView1.getTag() != null && imageView1.getTag().equals(url)){
						imageView1.setImageBitmap(bitmap);
					}
				}else if(imageView1.getTag() != null && imageView1.getTag().equals(url)){
					imageView1.setImageResource(R.drawable.d10_3);
				}
			}
		});
		
		// A non-null return is applied at once; otherwise the placeholder set above stays until
		// the callback delivers a bitmap.
		if(cacheImage != null){
			viewHolder.icon.setImageBitmap(cacheImage);
		}
		
		viewHolder.tvSendTime.setText(msg.getdCreationDt());
		viewHolder.tvUserName.setText(msg.getSender());
		
		// A type matching none of the cases leaves the wrappers' visibility as the recycled row
		// last had it.
		switch (msg.getiType()) {
		case ComUtil.MSG_TYPE_TEXT://文本消息

			viewHolder.commu_picWrapper.setVisibility(View.GONE);
			viewHolder.commu_voiceWrapper.setVisibility(View.GONE);
			viewHolder.tvContent.setVisibility(View.VISIBLE);
			viewHolder.tvContent.setText(msg.getcMessage());
			break;
		case ComUtil.MSG_TYPE_VOICE://语音消息
			viewHolder.tvContent.setVisibility(View.GONE);
			viewHolder.commu_picWrapper.setVisibility(View.GONE);
			viewHolder.commu_voiceWrapper.setVisibility(View.VISIBLE);
			
			//录音普通背景
			if (msg.isComMsg()){
				viewHolder.iv_voice.setBackgroundResource(R.drawable.z20_3);
			}else{
				viewHolder.iv_voice.setBackgroundResource(R.drawable.z20_6);
				
				// The right-side indicators follow send state: the progress bar while isShowWait
				// is true, and the fail icon while isSendSucc is false.
				if (msg.isShowWait()) {
					vRight.pb_sound.setVisibility(View.VISIBLE);					
				}else{
					if(vRight.pb_sound !=null)
						vRight.pb_sound.setVisibility(View.GONE);	
				}
				
				if (!msg.isSendSucc()) {
					vRight.iv_voice_fail.setVisibility(View.VISIBLE);					
				}else{
					if( vRight.iv_voice_fail!=null)
						vRight.iv_voice_fail.setVisibility(View.GONE);
				}			
			}
			
			// Voice files are named after the message ID, so message 57 looks for
			// VOICE_PATH()+"57.3gpp" and then "57.spx"; a message without an ID looks for "temp".
			String voiceName = "temp";
			if(msg.getiMessageID()!=null)
				voiceName = msg.getiMessageID().toString();
			File voice = new File(ComUtil.VOICE_PATH()+voiceName+".3gpp");
			if(!voice.exists())
				voice = new File(ComUtil.VOICE_PATH()+voiceName+".spx");//3gpp文件不存在时改用spx文件
			if(voice.exists()){
				viewHolder.iv_voice.setBackgroundResource(0);
				//录音普通背景
				if (msg.isComMsg()){
					viewHolder.iv_voice.setBackgroundResource(R.drawable.z20_3);
				}else{
					viewHolder.iv_voice.setBackgroundResource(R.drawable.z20_6);
				}
				
				// The side flag and the found file's path are stored as tags on the voice view,
				// which gets voiceClickListener at the end of getView.
				viewHolder.iv_voice.setTag(R.string.sound_play_isleft, msg.isComMsg());
				viewHolder.iv_voice.setTag(R.string.sound_play_path, voice.getPath());
			}else{
				// The path a recycled row kept from its earlier message is cleared until the
				// download sets this message's own. A message without an ID has nothing to download.
				viewHolder.iv_voice.setTag(R.string.sound_play_path, null);
				if(msg.getiMessageID()!=null){
					// parseInt needs a numeric message ID. A non-numeric ID throws
					// NumberFormatException.
					viewHolder.iv_voice.setId(Integer.parseInt(msg.getiMessageID()));//设置ID
					context.downloadMedia(msg);
				}
			}
			break;
		case ComUtil.MSG_TYPE_IMAGE://图片消息
			viewHolder.commu_voiceWrapper.setVisibility(View.GONE);
			viewHolder.tvContent.setVisibility(View.GONE);
			viewHolder.commu_picWrapper.setVisibility(View.VISIBLE);
			
			if (!msg.isComMsg()){
				if (msg.isShowWait()) {
					vRight.pb_pic.setVisibility(View.VISIBLE);					
				}else{
					if(vRight.pb_pic !=null)
						vRight.pb_pic.setVisibility(View.GONE);	
				}
				
				if (!msg.isSendSucc()) {
					vRight.iv_pic_fail.setVisibility(View.VISIBLE);					
				}else{
					if( vRight.iv_pic_fail!=null)
						vRight.iv_pic_fail.setVisibility(View.GONE);
				}			
			}
			
			// Image messages are keyed by message ID both in ChatActivity's memory cache and on
			// disk under IMAGE_PATH(), so ID "57" maps to IMAGE_PATH()+"57".
			String key = msg.getiMessageID();
			String imgPath = ComUtil.IMAGE_PATH()+key;
			Bitmap bm = context.getBitmapFromMemCache(key);//通过key在缓存中取图			
			if(bm!=null){
				//如果不等于空直接赋值
				viewHolder.iv_picture.setImageBitmap(bm);
				ChatActivity.ShowImage si = new ChatActivity.ShowImage();
				// The display path prefers the message's tempUrl and falls back to the file under
				// IMAGE_PATH(). ImagePath repeats that local path when cFileUrl is null, and
				// otherwise is the server URL built from mediaAddr, cFileUrl and cFileName.
				if(msg.getTempUrl()!=null&&!"".equals(msg.getTempUrl())){
					si.showImagePath = msg.getTempUrl();
				}else{
					si.showImagePath = ComUtil.IMAGE_PATH()+key;
				}
				if(msg.getcFileUrl() == null){//发送消息标示为空直接显示showImagePath
					si.ImagePath = si.showImagePath;
				}else{//接受的消息			
					si.ImagePath = Global.mediaAddr+msg.getcFileUrl()+msg.getcFileName();
				}
				viewHolder.iv_picture.setTag(si);
			}else{//bitmap不存在
				File img = new File(imgPath);
				if(img.exists()){
					// A file already on disk counts as a local copy, so it is decoded here instead
					// of being downloaded again.
					msg.setTempUrl(imgPath);
				}
				if(msg.getTempUrl()!=null && !"".equals(msg.getTempUrl())){
					viewHolder.iv_picture.setBackgroundResource(0);
					Bitmap bitmapTemp = DcnBitmapUtils.getCompressImage(msg.getTempUrl(), 72, 72, 90);
					// A failed decode shows the image_missing picture and is not cached, so the
					// next bind of this row tries the file again.
					if(bitmapTemp==null){
						bitmapTemp = BitmapFactory.decodeResource(context.getResources(),R.drawable.image_missing);
					}else{
						context.addBitmapToMemoryCache(key, bitmapTemp);//存储到内存
					}
					viewHolder.iv_picture.setImageBitmap(bitmapTemp);
					ChatActivity.ShowImage si = new ChatActivity.ShowImage();
					si.showImagePath = msg.getTempUrl();
					if(msg.getcFileUrl() == null){
						si.ImagePath = msg.getTempUrl();
					}else{
						si.ImagePath = Global.mediaAddr+msg.getcFileUrl()+msg.getcFileName();
					}
					viewHolder.iv_picture.setTag(si);
				}else{//temp url 不存在，下载图片
					// With no cached bitmap and no local file, the image is requested from
					// ChatActivity, and no ShowImage tag is set on this path.
					viewHolder.iv_picture.setId(Integer.parseInt(msg.getiMessageID()));//设置ID
					context.downloadMedia(msg);
				}
			}			
			break;
		}
		//页面监听事件
		viewHolder.iv_picture.setOnClickListener(context.ivClickListener);
		// Both listeners come from ChatActivity and are set on every bind, for either side and any
		// message type.
		viewHolder.iv_voice.setOnClickListener(context.voiceClickListener);
		return convertView;
	}
	
	static class ViewHolderLeft extends CommuLVViewHolder{

	}
	
	/**
	 * Holder for the right layout only; its extra views show sending progress and send failure for
	 * picture and voice messages.
	 */
	static class ViewHolderRight extends CommuLVViewHolder{
		public ProgressBar pb_pic;
		public ProgressBar pb_sound;
		//messgage send_status
		public ImageView iv_pic_fail;
		public ImageView iv_voice_fail;
	}
	
}
