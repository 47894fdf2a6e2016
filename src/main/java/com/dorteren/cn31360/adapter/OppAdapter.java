/*
 * Shows a list of opportunities as rows of the opp_item layout with six texts: name, customer,
 * stage, probability, state and owner. setData supplies the list, and getCount reads its size, so
 * a list must be set before rows are requested. Rows are reused through a ViewHolder kept in the
 * view's tag, so each bind sets all six texts again.
 */
package com.dorteren.cn31360.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.R;
import com.dorteren.cn31360.model.OppList;

import dcn.libs.HttpConnection.DcnImageLoader;

import java.util.List;

public class OppAdapter extends BaseAdapter {

	private List<OppList> oppList;
	private LayoutInflater mInflater;
	DcnImageLoader dcnImageLoader;

	public OppAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each adapter builds its own image loader with the data path from Global.
		dcnImageLoader = new DcnImageLoader(context,
				Global.getDataPath());
	}

	public int getCount() {
		return oppList.size();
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
	public void setData(List<OppList> oppDataList) {
		oppList = oppDataList;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * An exception while binding is printed, and the row is returned with what was set before it.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// The six text views are textView1 to textView6, in the same order as the holder
			// fields.
			convertView = mInflater.inflate(R.layout.opp_item, null);
			holder.textViewName = (TextView) convertView
					.findViewById(R.id.textView1);
			holder.textViewCus = (TextView) convertView
					.findViewById(R.id.textView2);
			holder.textViewStage = (TextView) convertView
					.findViewById(R.id.textView3);
			holder.textViewOpp = (TextView) convertView
					.findViewById(R.id.textView4);
			holder.textViewState = (TextView) convertView
					.findViewById(R.id.textView5);
			holder.textViewManager = (TextView) convertView
					.findViewById(R.id.textView6);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			if (oppList != null) {
				// Each field is read from the list by position, so the item is fetched once per
				// text.
				holder.textViewName.setText(oppList.get(position).getcName());
				holder.textViewCus.setText(oppList.get(position)
						.getcCustomerName());
				holder.textViewStage.setText(oppList.get(position)
						.getcStageDesc());
				// The probability is converted to text as Java does in string concatenation, then
				// given a fixed suffix that begins with "%". A value of 30 shows as "30%可能性".
				holder.textViewOpp.setText(oppList.get(position)
						.getfProbability() + "%可能性");
				holder.textViewState.setText(oppList.get(position)
						.getcStateDesc());
				holder.textViewManager.setText(oppList.get(position)
						.getcOwner());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Holds the six text views, found once at inflation.
	 */
	private class ViewHolder {
		TextView textViewName, textViewCus, textViewStage, textViewOpp,
				textViewState, textViewManager;
	}
}
