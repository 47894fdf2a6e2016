/*
 * Adapts a list of DynList posts into list rows, choosing one of four layouts from each post's
 * iType and binding name, time, date header, reply count, praise icon and per-type content such as
 * HTML text, a photo grid or a voice clip. getView wires the row's praise, more and comment areas
 * to dynPra, initPop and dynCom. Those send posts to the server with a shared wait dialog, start
 * the detail activity or open a reusable bottom popup. Successful praise or delete responses
 * change the shared dynList in place and call notifyDataSetChanged, so the visible rows redraw
 * from the changed data. setData must run before the list asks for a count or a row.
 */
package com.dorteren.cn31360.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorteren.cn31360.CheckError;
import com.dorteren.cn31360.DynDetailActivity;
import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.R;
import com.dorteren.cn31360.model.DynList;
import com.dorteren.cn31360.model.JSResult;
import com.dorteren.cn31360.model.PhotoList;
import com.dorteren.cn31360.util.VoiceUtil;
import com.dorteren.commpv1.DcnParams.RequestParams;
import com.google.gson.Gson;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse;
import dcn.libs.HttpConnection.DcnFileLoader;
import dcn.libs.HttpConnection.DcnHttpConnection;
import dcn.libs.HttpConnection.DcnImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicAdapter extends BaseAdapter {
	
	/**
	 * Taken from the activity's system service once, and used for every row layout and the popup
	 * layout.
	 */
	private android.view.LayoutInflater mInflater;
	/**
	 * Holds the list handed to setData itself, not a copy, so dynPraSuc and dynDelSuc change the
	 * caller's list as well.
	 */
	private List<DynList> dynList;
	/**
	 * Kept as an Activity rather than a plain Context because initPop needs getWindow() and dynCom
	 * calls startActivity on it.
	 */
	private Activity mContext;
	DcnImageLoader dcnImageLoader;
	/**
	 * Fetches voice files into Global.getDataPath() for dynVoicePlay.
	 */
	DcnFileLoader dcnFileLoader;
	private Button btn1, btn2;
	/**
	 * The popup, its inflated view and the two buttons are created once in initPop and reused for
	 * every later post; only the button listeners and visibility change per call.
	 */
	private PopupWindow mPop;
	private View popView;
	/**
	 * Holds whichever wait dialog was shown last by dynPra or dynDel; their response callbacks
	 * dismiss it through this field.
	 */
	private AlertDialog waitDialog;
	
	public DynamicAdapter(Activity context) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dcnImageLoader = new DcnImageLoader(context, Global.getDataPath());
		dcnFileLoader = new DcnFileLoader(context, Global.getDataPath());
		mContext = context;
	}

	/**
	 * Used as the holder for every row type. Each case in getView fills only the fields its layout
	 * provides and leaves the rest null, which is why ViewHolderText carries the union of all
	 * fields.
	 */
	private class ViewHolderText {
		TextView textViewName, textViewTime,textViewCount, textViewContent, textViewDate, textViewVoice;
		ImageView imageViewLogo, imageViewPra, imageViewVoice;
		GridView gridView;
		LinearLayout linearDate, linear1, linear2, linear3, linearVoice;
		TextView textViewCom;
	}
	private class ViewHolderImg {
		TextView textViewName, textViewTime,textViewCount, textViewContent, textViewDate;
		ImageView imageViewLogo;
		GridView gridView;
	}
	private class ViewHolderSys {
		TextView textViewName, textViewTime,textViewCount, textViewContent, textViewDate;
		ImageView imageViewLogo;
	}
	private class ViewHolderVoice {
		TextView textViewName, textViewTime,textViewCount, textViewContent, textViewDate;
		ImageView imageViewLogo, imageViewVoice;
	}

	/**
	 * Passes iType straight through. Android requires this value to lie in
	 * 0..getViewTypeCount()-1, so iType must stay between 0 and 7. The list then recycles
	 * convertView only between rows of the same type, and that keeps a reused holder's fields
	 * matching its layout.
	 */
	@Override
	public int getItemViewType(int position) {
		return dynList.get(position).getiType();
	}

	@Override
	public int getViewTypeCount() {
		return 8;
	}

	@Override
	public int getCount() {
		return dynList.size();
	}

	/**
	 * Returns the position, not the DynList. Callers that need the post must index the list
	 * themselves.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setData(List<DynList> dynDataList) {
		this.dynList = dynDataList;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * Binds one row in two phases. When convertView is null, it inflates the layout for the post's
	 * type and caches the found views in a holder tag. Otherwise it reuses the tag. It then fills
	 * the views per type. Types 1, 3 and 4 share dyn_text_item, types 2 and 5 share dyn_img_item,
	 * type 6 uses dyn_voice_item, and any other value, 0 and 7 included, falls to dyn_sys_item.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final int type = dynList.get(position).getiType();
		final ViewHolderText holder;
		if (convertView == null) {
			holder = new ViewHolderText();
			switch(type){
			case 1:
				// Inflated with a null parent, so the layout's root layout params are not applied
				// against the list.
				convertView = mInflater.inflate(R.layout.dyn_text_item, null);
				holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
				holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
				holder.textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
				holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
				holder.imageViewLogo = (ImageView) convertView.findViewById(R.id.imageViewPic);
				holder.linear1 = (LinearLayout) convertView.findViewById(R.id.linear1);
				holder.linear2 = (LinearLayout) convertView.findViewById(R.id.linear2);
				holder.linear3 = (LinearLayout) convertView.findViewById(R.id.linear3);
				holder.imageViewPra = (ImageView) convertView.findViewById(R.id.imageView4);
				holder.textViewCom = (TextView) convertView.findViewById(R.id.textView3);
				holder.linearDate = (LinearLayout) convertView.findViewById(R.id.linearDate);
				break;
			case 2:
				convertView = mInflater.inflate(R.layout.dyn_img_item, null);
				holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
				holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
				holder.textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
				holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
				holder.imageViewLogo = (ImageView) convertView.findViewById(R.id.imageViewPic);
				holder.linear1 = (LinearLayout) convertView.findViewById(R.id.linear1);
				holder.linear2 = (LinearLayout) convertView.findViewById(R.id.linear2);
				holder.linear3 = (LinearLayout) convertView.findViewById(R.id.linear3);
				holder.imageViewPra = (ImageView) convertView.findViewById(R.id.imageView4);
				holder.textViewCom = (TextView) convertView.findViewById(R.id.textView3);
				holder.linearDate = (LinearLayout) convertView.findViewById(R.id.linearDate);
				break;
			case 3:
				convertView = mInflater.inflate(R.layout.dyn_text_item, null);
				holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
				holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
				holder.textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
				holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
				holder.imageViewLogo = (ImageView) convertView.findViewById(R.id.imageViewPic);
				holder.linear1 = (LinearLayout) convertView.findViewById(R.id.linear1);
				holder.linear2 = (LinearLayout) convertView.findViewById(R.id.linear2);
				holder.linear3 = (LinearLayout) convertView.findViewById(R.id.linear3);
				holder.imageViewPra = (ImageView) convertView.findViewById(R.id.imageView4);
				holder.textViewCom = (TextView) convertView.findViewById(R.id.textView3);
				holder.linearDate = (LinearLayout) convertView.findViewById(R.id.linearDate);
				break;
			case 4:
				convertView = mInflater.inflate(R.layout.dyn_text_item, null);
				holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
				holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
				holder.textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
				holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
				holder.imageViewLogo = (ImageView) convertView.findViewById(R.id.imageViewPic);
				// Type 4 looks up the grid and voice image but no praise, comment or date views,
				// so its binding below only sets text fields.
				holder.gridView = (GridView) convertView.findViewById(R.id.photoGridview);
				holder.imageViewVoice = (ImageView) convertView.findViewById(R.id.imageViewVoice);
				break;
			case 5:
				convertView = mInflater.inflate(R.layout.dyn_img_item, null);
				holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
				holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
				holder.textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
				holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
				holder.imageViewLogo = (ImageView) convertView.findViewById(R.id.imageViewPic);
				holder.gridView = (GridView) convertView.findViewById(R.id.photoGridview);
				holder.linear1 = (LinearLayout) convertView.findViewById(R.id.linear1);
				holder.linear2 = (LinearLayout) convertView.findViewById(R.id.linear2);
				holder.linear3 = (LinearLayout) convertView.findViewById(R.id.linear3);
				holder.imageViewPra = (ImageView) convertView.findViewById(R.id.imageView4);
				holder.textViewCom = (TextView) convertView.findViewById(R.id.textView3);
				holder.linearDate = (LinearLayout) convertView.findViewById(R.id.linearDate);
				break;
			case 6:
				convertView = mInflater.inflate(R.layout.dyn_voice_item, null);
				holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
				holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
				holder.textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
				holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
				holder.imageViewLogo = (ImageView) convertView.findViewById(R.id.imageViewPic);
				holder.imageViewVoice = (ImageView) convertView.findViewById(R.id.imageViewVoice);
				holder.linear1 = (LinearLayout) convertView.findViewById(R.id.linear1);
				holder.linear2 = (LinearLayout) convertView.findViewById(R.id.linear2);
				holder.linear3 = (LinearLayout) convertView.findViewById(R.id.linear3);
				holder.imageViewPra = (ImageView) convertView.findViewById(R.id.imageView4);
				holder.textViewCom = (TextView) convertView.findViewById(R.id.textView3);
				holder.linearVoice = (LinearLayout) convertView.findViewById(R.id.linearVoice);
				holder.textViewVoice = (TextView) convertView.findViewById(R.id.textViewVoice);
				holder.linearDate = (LinearLayout) convertView.findViewById(R.id.linearDate);
				break;
			default:
				convertView = mInflater.inflate(R.layout.dyn_sys_item, null);
				holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
				holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
				holder.textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
				holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
				holder.imageViewLogo = (ImageView) convertView.findViewById(R.id.imageViewPic);
				holder.linearDate = (LinearLayout) convertView.findViewById(R.id.linearDate);
				break;
			}
			
			// Storing the holder on the view lets the else branch skip the findViewById calls when
			// the row is recycled.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderText) convertView.getTag();
		}
		
		// Any exception while binding is printed and swallowed, so the row is still returned, with
		// whatever fields were set before the failure.
		try {
			if (dynList != null) {
				final DynList dyn = dynList.get(position);
				switch(type){
				case 1:
					holder.textViewName.setText(dynList.get(position).getcUserChiName());
					holder.textViewTime.setText(getDynTime(dyn.getdCreationDt()));
					holder.textViewCount.setText(String.valueOf(dynList.get(position).getiReplyCount()));
					holder.textViewContent.setText(dynList.get(position).getcContent());
					holder.textViewDate.setText(getDay(dyn.getdCreationDt()));
					// The content arrives with '<' escaped as "&lt;"; restoring it before
					// Html.fromHtml lets the tags render. This styled text replaces the plain text
					// set just above.
					String content = dyn.getcContent().replace("&lt;", "<");
					holder.textViewContent.setText(Html.fromHtml(content));
					// LinkMovementMethod makes links inside the rendered HTML respond to taps.
					holder.textViewContent.setMovementMethod(LinkMovementMethod.getInstance());
					// Shows the day header only at the start of a day group. The first row always
					// gets one. A later row hides it when getDay gives the same string for it and
					// the row above. For example, two posts made at 08:00 and 21:00 on the same
					// day both map to the same year-month-day text, so the second row's header is
					// GONE.
					if(position > 0){
						final DynList dynPre = dynList.get(position - 1);
						if(getDay(dyn.getdCreationDt()).equals(getDay(dynPre.getdCreationDt()))){
							holder.linearDate.setVisibility(View.GONE);
						}else{
							holder.linearDate.setVisibility(View.VISIBLE);
						}
					}else{
						holder.linearDate.setVisibility(View.VISIBLE);
					}
					// bIsPraise is compared as the string "true". Any other value, including
					// "false", shows the unpraised icon.
					if(dynList.get(position).getbIsPraise().equals("true")){
						holder.imageViewPra.setImageResource(R.drawable.g6_1_1);
					}else{
						holder.imageViewPra.setImageResource(R.drawable.g6_1);
					}
					// Shows the reply count when it is above zero; at 0 the comment area falls
					// back to the fixed label.
					if(dynList.get(position).getiReplyCount() > 0){
						holder.textViewCom.setText(String.valueOf(dynList.get(position).getiReplyCount()));
					}else{
						holder.textViewCom.setText("评论");
					}
					holder.linear1.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// Tapping praise does nothing once the post is already marked "true".
							// Without this check, each tap would send another praise request.
							if(!dyn.getbIsPraise().equals("true")){
								dynPra(dyn);
							}
						}
					});
					holder.linear2.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							initPop(dyn);
						}
					});
					holder.linear3.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							dynCom(dyn);
						}
					});
					break;
				case 2:
					holder.textViewName.setText(dynList.get(position).getcUserChiName());
					holder.textViewTime.setText(getDynTime(dyn.getdCreationDt()));
					holder.textViewCount.setText(String.valueOf(dynList.get(position).getiReplyCount()));
					holder.textViewContent.setText(dynList.get(position).getcContent());
					holder.textViewDate.setText(getDay(dyn.getdCreationDt()));
					if(position > 0){
						final DynList dynPre = dynList.get(position - 1);
						if(getDay(dyn.getdCreationDt()).equals(getDay(dynPre.getdCreationDt()))){
							holder.linearDate.setVisibility(View.GONE);
						}else{
							holder.linearDate.setVisibility(View.VISIBLE);
						}
					}else{
						holder.linearDate.setVisibility(View.VISIBLE);
					}
					if(dynList.get(position).getbIsPraise().equals("true")){
						holder.imageViewPra.setImageResource(R.drawable.g6_1_1);
					}else{
						holder.imageViewPra.setImageResource(R.drawable.g6_1);
					}
					if(dynList.get(position).getiReplyCount() > 0){
						holder.textViewCom.setText(String.valueOf(dynList.get(position).getiReplyCount()));
					}else{
						holder.textViewCom.setText("评论");
					}
					holder.linear1.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							if(!dyn.getbIsPraise().equals("true")){
								dynPra(dyn);
							}
						}
					});
					holder.linear2.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							initPop(dyn);
						}
					});
					holder.linear3.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							dynCom(dyn);
						}
					});
					break;
				case 3:
					holder.textViewName.setText(dynList.get(position).getcUserChiName());
					holder.textViewTime.setText(getDynTime(dyn.getdCreationDt()));
					holder.textViewCount.setText(String.valueOf(dynList.get(position).getiReplyCount()));
					holder.textViewContent.setText(dynList.get(position).getcContent());
					holder.textViewDate.setText(getDay(dyn.getdCreationDt()));
					if(position > 0){
						final DynList dynPre = dynList.get(position - 1);
						if(getDay(dyn.getdCreationDt()).equals(getDay(dynPre.getdCreationDt()))){
							holder.linearDate.setVisibility(View.GONE);
						}else{
							holder.linearDate.setVisibility(View.VISIBLE);
						}
					}else{
						holder.linearDate.setVisibility(View.VISIBLE);
					}
					if(dynList.get(position).getbIsPraise().equals("true")){
						holder.imageViewPra.setImageResource(R.drawable.g6_1_1);
					}else{
						holder.imageViewPra.setImageResource(R.drawable.g6_1);
					}
					if(dynList.get(position).getiReplyCount() > 0){
						holder.textViewCom.setText(String.valueOf(dynList.get(position).getiReplyCount()));
					}else{
						holder.textViewCom.setText("评论");
					}
					holder.linear1.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							if(!dyn.getbIsPraise().equals("true")){
								dynPra(dyn);
							}
						}
					});
					holder.linear2.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							initPop(dyn);
						}
					});
					holder.linear3.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							dynCom(dyn);
						}
					});
					break;
				case 4:
					holder.textViewName.setText(dynList.get(position).getcUserChiName());
					holder.textViewTime.setText(getDynTime(dyn.getdCreationDt()));
					holder.textViewCount.setText(String.valueOf(dynList.get(position).getiReplyCount()));
					holder.textViewContent.setText(dynList.get(position).getcContent());
					holder.textViewDate.setText(getDay(dyn.getdCreationDt()));
					break;
				case 6:
					holder.textViewName.setText(dynList.get(position).getcUserChiName());
					holder.textViewTime.setText(getDynTime(dyn.getdCreationDt()));
					holder.textViewCount.setText(String.valueOf(dynList.get(position).getiReplyCount()));
					holder.textViewContent.setText(dynList.get(position).getcContent());
					holder.textViewDate.setText(getDay(dyn.getdCreationDt()));
					final ImageView iv = holder.imageViewVoice;
					holder.linearVoice.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// An empty cFileUrl means there is no clip to play, so a toast is
							// shown instead.
							if(dyn.getcFileUrl().equals("")){
								Toast.makeText(mContext, "音频文件损坏", Toast.LENGTH_LONG).show();
							}else{
								// cFileUrl is split on ',' and its first two parts are joined with
								// no separator after Global.mediaAddr. For example, "a/,b.amr"
								// becomes mediaAddr + "a/b.amr". A value with no comma makes
								// str[1] throw inside the listener.
								String[] str = dyn.getcFileUrl().split(",");
								String url = Global.mediaAddr + str[0] + str[1];
								dynVoicePlay(url, iv);
							}
						}
					});
					if(position > 0){
						final DynList dynPre = dynList.get(position - 1);
						if(getDay(dyn.getdCreationDt()).equals(getDay(dynPre.getdCreationDt()))){
							holder.linearDate.setVisibility(View.GONE);
						}else{
							holder.linearDate.setVisibility(View.VISIBLE);
						}
					}else{
						holder.linearDate.setVisibility(View.VISIBLE);
					}
					if(dynList.get(position).getbIsPraise().equals("true")){
						holder.imageViewPra.setImageResource(R.drawable.g6_1_1);
					}else{
						holder.imageViewPra.setImageResource(R.drawable.g6_1);
					}
					if(dynList.get(position).getiReplyCount() > 0){
						holder.textViewCom.setText(String.valueOf(dynList.get(position).getiReplyCount()));
					}else{
						holder.textViewCom.setText("评论");
					}
					holder.linear1.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							if(!dyn.getbIsPraise().equals("true")){
								dynPra(dyn);
							}
						}
					});
					holder.linear2.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							initPop(dyn);
						}
					});
					holder.linear3.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							dynCom(dyn);
						}
					});
					break;
				case 5:
					holder.textViewName.setText(dynList.get(position).getcUserChiName());
					holder.textViewTime.setText(getDynTime(dyn.getdCreationDt()));
					holder.textViewCount.setText(String.valueOf(dynList.get(position).getiReplyCount()));
					holder.textViewContent.setText(dynList.get(position).getcContent());
					holder.textViewDate.setText(getDay(dyn.getdCreationDt()));
					// The grid is rebuilt only when cFileUrl is non-empty. For example,
					// "u1,n1;u2,n2" splits into two entries and yields two PhotoList items, (u1,
					// n1) and (u2, n2). Each ';'-separated entry must contain a comma, or str[1]
					// throws and the catch below ends the binding.
					if(holder.gridView != null){
						if(!dynList.get(position).getcFileUrl().equals("")){
							// entries are "url,name" pairs separated by ';'
							List<PhotoList> GridViewList = new ArrayList<PhotoList>();
							String[] list = dynList.get(position).getcFileUrl().split(";");
							for(int i=0; i<(list.length); i++){
								String[] str = list[i].split(",");
								PhotoList photo = new PhotoList();
								photo.setcFileUrl(str[0]);
								photo.setcFileName(str[1]);
								GridViewList.add(photo);
							}
							PhotoGridAdapter gridViewAdapter = new PhotoGridAdapter(mContext, GridViewList, 1);
							holder.gridView.setAdapter(gridViewAdapter);
						}
					}
					if(position > 0){
						final DynList dynPre = dynList.get(position - 1);
						if(getDay(dyn.getdCreationDt()).equals(getDay(dynPre.getdCreationDt()))){
							holder.linearDate.setVisibility(View.GONE);
						}else{
							holder.linearDate.setVisibility(View.VISIBLE);
						}
					}else{
						holder.linearDate.setVisibility(View.VISIBLE);
					}
					if(dynList.get(position).getbIsPraise().equals("true")){
						holder.imageViewPra.setImageResource(R.drawable.g6_1_1);
					}else{
						holder.imageViewPra.setImageResource(R.drawable.g6_1);
					}
					if(dynList.get(position).getiReplyCount() > 0){
						holder.textViewCom.setText(String.valueOf(dynList.get(position).getiReplyCount()));
					}else{
						holder.textViewCom.setText("评论");
					}
					holder.linear1.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							if(!dyn.getbIsPraise().equals("true")){
								dynPra(dyn);
							}
						}
					});
					holder.linear2.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							initPop(dyn);
						}
					});
					holder.linear3.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							dynCom(dyn);
						}
					});
					break;
				// Any type not handled above, including 4's fall into the system layout path, gets
				// only text and the day header here. This layout has no praise or comment
				// controls, so no listeners are set.
				default:
					holder.textViewName.setText(dynList.get(position).getcUserChiName());
					holder.textViewTime.setText(getDynTime(dyn.getdCreationDt()));
					holder.textViewCount.setText(String.valueOf(dynList.get(position).getiReplyCount()));
					holder.textViewContent.setText(dynList.get(position).getcContent());
					holder.textViewDate.setText(getDay(dyn.getdCreationDt()));
					if(position > 0){
						final DynList dynPre = dynList.get(position - 1);
						if(getDay(dyn.getdCreationDt()).equals(getDay(dynPre.getdCreationDt()))){
							holder.linearDate.setVisibility(View.GONE);
						}else{
							holder.linearDate.setVisibility(View.VISIBLE);
						}
					}else{
						holder.linearDate.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Posts a praise for the post's iPostID with Type "1". The action, session id and the
	 * RequestParams time and hash go in the query string, and the fields go in the form body. A
	 * result of 0 marks the post praised and shows a toast. Any other result just closes the wait
	 * dialog.
	 */
	private void dynPra(final DynList dyn){
		waitDialog = Global.showWaitDlg(mContext, "正在提交，请耐心等待");
		Map<String, String> params = new HashMap<String, String>();
		params.put("RecordID", String.valueOf(dyn.getiPostID()));
		params.put("Type", "1");
		RequestParams rp = new RequestParams();
		DcnHttpConnection.AsyncHttpPostStr(Global.serverAddr+"action=praisePost"
				+"&Session="+Global.sessionId+"&Time="+rp.getTime()+"&Hash="+rp.getHash(), params, 
				new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr(){

					@Override
					public void onDone(String str) {
						// Gson maps the response body onto JSResult. Only getResult()==0 counts as
						// success.
						JSResult jsr = new Gson().fromJson(str, JSResult.class);
				    	if(jsr.getResult()==0){
				    		dynPraSuc(dyn);
				    		Toast.makeText(mContext, "成功", Toast.LENGTH_LONG).show();
				    	}
				    	waitDialog.dismiss();
					}

					@Override
					public void onError(int code, Exception ex) {
						CheckError.handleExceptionError(mContext, code, ex);
						waitDialog.dismiss();
					}});
	}
	
	/**
	 * Marks every entry that shares the post ID, not only the tapped object, then redraws. Each of
	 * those rows then shows the praised icon, and its praise tap stops doing anything.
	 */
	private void dynPraSuc(DynList dyn){
		for(int i=0; i<dynList.size(); i++){
			if(dyn.getiPostID() == dynList.get(i).getiPostID()){
				dynList.get(i).setbIsPraise("true");
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Removes the given object from the list when an entry's post ID matches it, then redraws the
	 * list so the row disappears.
	 */
	private void dynDelSuc(DynList dyn){
		for(int i=0; i<dynList.size(); i++){
			if(dyn.getiPostID() == dynList.get(i).getiPostID()){
				dynList.remove(dyn);
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Asks before deleting. Only the positive button calls dynDel, after closing the dialog. The
	 * negative button has no listener and simply closes it.
	 */
	private void dynDelConfirm(final DynList dyn){
		AlertDialog.Builder infbuilder = new AlertDialog.Builder(mContext);
	    infbuilder.setMessage("确认删除动态？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    	
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.dismiss();
	            dynDel(dyn);
	        }
	    });
	    infbuilder.setNegativeButton("取消", null).create();
	    infbuilder.show();
	}
	
	/**
	 * Same request pattern as dynPra, but sends action delPost with PostID in the body. On result
	 * 0 it drops the post locally through dynDelSuc.
	 */
	private void dynDel(final DynList dyn){
		waitDialog = Global.showWaitDlg(mContext, "正在提交，请耐心等待");
		Map<String, String> params = new HashMap<String, String>();
		params.put("PostID", String.valueOf(dyn.getiPostID()));
		RequestParams rp = new RequestParams();
		DcnHttpConnection.AsyncHttpPostStr(Global.serverAddr+"action=delPost"
				+"&Session="+Global.sessionId+"&Time="+rp.getTime()+"&Hash="+rp.getHash(), params, 
				new DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr(){

					@Override
					public void onDone(String str) {
						JSResult jsr = new Gson().fromJson(str, JSResult.class);
				    	if(jsr.getResult()==0){
				    		dynDelSuc(dyn);
				    		Toast.makeText(mContext, "删除成功", Toast.LENGTH_LONG).show();
				    	}
				    	waitDialog.dismiss();
					}

					@Override
					public void onError(int code, Exception ex) {
						CheckError.handleExceptionError(mContext, code, ex);
						waitDialog.dismiss();
					}});
	}
	
	/**
	 * Opens DynDetailActivity with the post's fields as extras. "logo" is always sent as an empty
	 * string, and "date" carries the raw creation-time string.
	 */
	private void dynCom(DynList dyn){
		Intent intent = new Intent(mContext, DynDetailActivity.class);
		intent.putExtra("id", dyn.getiPostID());
		intent.putExtra("commentId", dyn.getiCommentID());
		intent.putExtra("type", dyn.getiType());
		intent.putExtra("name", dyn.getcUserChiName());
		intent.putExtra("date", dyn.getdCreationDt());
		intent.putExtra("content", dyn.getcContent());
		intent.putExtra("logo", "");
		intent.putExtra("fileUrl", dyn.getcFileUrl());
		intent.putExtra("isPraise", dyn.getbIsPraise());
		mContext.startActivity(intent);
	}
	
	/**
	 * If loadFile returns a non-null path, that path is played at once. The callback plays the url
	 * value it receives whenever that value is non-null.
	 */
	private void dynVoicePlay(String url, final ImageView iv){
		String filePath = dcnFileLoader.loadFile(url, new DcnFileLoader.OnFileDoneCallback(){
        	@Override
			public void refresh(String url, String filePath) {
	        	if(url != null){
	        		voicePlay(url, iv);
	        	}
			}});
		if(filePath != null){
			voicePlay(filePath, iv);
		}
	}
	
	/**
	 * Sets VoiceUtil's static context before every play, so VoiceUtil uses this adapter's
	 * activity. The image view is handed over with a fixed left-side flag.
	 */
	private void voicePlay(String path, ImageView iv){
		boolean isLeft = true;
		VoiceUtil.context = mContext;
		VoiceUtil.playVoice(iv, isLeft, path);
	}
	
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" and builds year, month and day text joined by the 年/月/日
	 * characters. Calendar.MONTH counts from 0, so a January time gives 0 and prints as 1. If
	 * parsing fails, the Calendar keeps the current time, so today's date is returned.
	 */
	private String getDay(String pTime){
		String result = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(format.parse(pTime));
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        result += c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) +
        			"月" + c.get(Calendar.DATE) + "日";
        return result;
	}
	
	/**
	 * Reformats the same input pattern to "HH:mm". For example, a time ending "09:05:30" gives
	 * "09:05". On a parse failure the result stays the empty string.
	 */
	private String getDynTime(String pTime){
		String result = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");
        Calendar c = Calendar.getInstance();
        Date date = null;
        try {
        	c.setTime(format.parse(pTime));
        	date = c.getTime();
        	result = format2.format(date);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        return result;
	}
	
	private void initPop(final DynList dyn){
		// Builds the full-screen popup only on the first call. It is made focusable and
		// outside-touchable with a background drawable so taps outside it close it.
		if(mPop == null){
			popView = mInflater.inflate(R.layout.dyn_popup_item, null);
			mPop = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mPop.setFocusable(true);
			ColorDrawable dw = new ColorDrawable(0x00000000);
			mPop.setBackgroundDrawable(dw);
			mPop.setOutsideTouchable(true);
			mPop.update();
			btn1 = (Button)popView.findViewById(R.id.button1);
			btn2 = (Button)popView.findViewById(R.id.button2);
		}
		// Closes a popup that is still open before it is shown again for the new post.
		if (mPop.isShowing())
	        mPop.dismiss();
			
		if(btn2 != null){
			// only the author may delete the post
			if(dyn.getiCreatedBy() == Global.iUserID){
				btn2.setVisibility(View.VISIBLE);
			}else{
				btn2.setVisibility(View.INVISIBLE);
			}
			// The listener is replaced on every call, so it always captures the post the popup was
			// most recently opened for.
			btn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dynDelConfirm(dyn);
					mPop.dismiss();
				}
			});
		}
		if(btn1 != null){
			btn1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPop.dismiss();
				}
			});
		}
		// Anchored to the activity's decor view and pinned to the bottom edge with no offset.
		mPop.showAtLocation(mContext.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}
	
}
