/*
 * Shows a list of invitations as rows of the inv_item layout with name, type, site and a date
 * range. setData supplies the list, and getCount reads its size, so a list must be set before the
 * list view asks for rows. Rows are reused through a ViewHolder kept in the view's tag.
 */
package com.dorteren.cn31360.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorteren.cn31360.R;
import com.dorteren.cn31360.model.InvList;

import java.util.List;

public class InvAdapter extends BaseAdapter {

	private List<InvList> invList;
	private LayoutInflater mInflater;

	public InvAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return invList.size();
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
	public void setData(List<InvList> invDataList) {
		invList = invDataList;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.inv_item, null);
			holder.textViewName = (TextView) convertView.findViewById(R.id.textView1);
			holder.textViewSource = (TextView) convertView.findViewById(R.id.textView2);
			// The view IDs do not follow field order: textView4 holds the date and textView3 holds
			// the site.
			holder.textViewDate = (TextView) convertView.findViewById(R.id.textView4);
			holder.textViewAddr = (TextView) convertView.findViewById(R.id.textView3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			if (invList != null) {
				holder.textViewName.setText(invList.get(position).getcInvitationName());
				holder.textViewSource.setText(invList.get(position).getcTypeDesc());
				holder.textViewAddr.setText(invList.get(position).getcSite());
				// The range shows as a fixed prefix, then the start, then "至", then the end. A
				// start S and an end E give "开始于:S至E".
				holder.textViewDate.setText("开始于:" + invList.get(position).getdStartDate()+"至"+invList.get(position).getdEndDate());
			}
		} catch (Exception e) {
			// An exception while binding is printed, and the row is returned with what was set
			// before it.
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder {
		TextView textViewName, textViewSource, textViewDate,textViewAddr;
	}
}
