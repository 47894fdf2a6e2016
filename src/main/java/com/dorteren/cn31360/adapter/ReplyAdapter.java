package com.dorteren.cn31360.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorteren.cn31360.R;
import com.dorteren.cn31360.model.ReplyList;

import java.util.List;

/**
 * 动态的回复列表：回复人、时间、内容和赞数
 */
public class ReplyAdapter extends BaseAdapter {

	private List<ReplyList> replyList;
	private LayoutInflater mInflater;

	public ReplyAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return replyList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public void setData(List<ReplyList> replyDataList) {
		replyList = replyDataList;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.dyn_com_item, null);
			holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
			holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
			holder.textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
			holder.textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ReplyList reply = replyList.get(position);
		holder.textViewName.setText(reply.getcUserChiName());
		holder.textViewDate.setText(reply.getdCreationDt());
		holder.textViewContent.setText(reply.getcContent());
		holder.textViewCount.setText("赞" + reply.getiPraiseCount());
		return convertView;
	}

	private class ViewHolder {
		TextView textViewName, textViewDate, textViewContent, textViewCount;
	}
}
