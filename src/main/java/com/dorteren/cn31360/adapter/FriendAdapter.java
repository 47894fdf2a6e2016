/*
 * Shows a list of friends as rows of the friend_list_item layout with the user's name and mobile
 * number. Every row's image is set to the same placeholder drawable. setData supplies the list,
 * and getCount reads its size, so a list must be set before rows are requested. Rows are reused
 * through a ViewHolder stored in the view's tag.
 */
package com.dorteren.cn31360.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.R;
import com.dorteren.cn31360.model.FriendList;

import dcn.libs.HttpConnection.DcnImageLoader;

import java.util.List;

public class FriendAdapter extends BaseAdapter {

	private List<FriendList> friendList;
	private LayoutInflater mInflater;
	DcnImageLoader dcnImageLoader;

	public FriendAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dcnImageLoader = new DcnImageLoader(context, Global.getDataPath());
	}

	public int getCount() {
		return friendList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The list is kept by reference, so call notifyDataSetChanged after changing it.
	 */
	public void setData(List<FriendList> friendDataList) {
		friendList = friendDataList;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * A reused row gets its image and both texts set again. An exception while binding is printed,
	 * and the view is still returned.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.friend_list_item, null);
			holder.ivLogo = (ImageView) convertView
					.findViewById(R.id.imageViewLogo);
			holder.tvUserChiName = (TextView) convertView
					.findViewById(R.id.textViewUserChiName);
			holder.tvMobileNO = (TextView) convertView
					.findViewById(R.id.textViewMobileNO);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			if (friendList != null) {
				// The item is read once and its fields are bound from that one reference.
				FriendList friend = friendList.get(position);
				holder.ivLogo.setImageResource(R.drawable.d10_3);
				holder.tvUserChiName.setText(friend.getcUserChiName());
				holder.tvMobileNO.setText(friend.getcMobileNO());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Holds the row's views, found once at inflation so later binds skip the lookups.
	 */
	private class ViewHolder {
		ImageView ivLogo;
		TextView tvUserChiName, tvMobileNO;
	}
}
