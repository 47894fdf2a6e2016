package com.dorteren.cn31360.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorteren.cn31360.R;
import com.dorteren.cn31360.model.TaskList;

import java.util.List;

/**
 * List adapter for task rows, text only.
 */
public class TaskAdapter extends BaseAdapter {

	private List<TaskList> taskList;
	private LayoutInflater mInflater;

	public TaskAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return taskList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public void setData(List<TaskList> taskDataList) {
		taskList = taskDataList;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.task_item, null);
			holder.textViewName = (TextView) convertView.findViewById(R.id.textView1);
			holder.textViewType = (TextView) convertView.findViewById(R.id.textView2);
			holder.textViewStatus = (TextView) convertView.findViewById(R.id.textView3);
			holder.textViewExecutor = (TextView) convertView.findViewById(R.id.textView4);
			holder.textViewDate = (TextView) convertView.findViewById(R.id.textView5);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			if (taskList != null) {
				TaskList task = taskList.get(position);
				holder.textViewName.setText(task.getcTaskName());
				holder.textViewType.setText(task.getcTypeDesc());
				holder.textViewStatus.setText(task.getcStatusDesc());
				holder.textViewExecutor.setText(task.getcExecutorName() + "执行");
				holder.textViewDate.setText("开始于:" + task.getdStartDate() + "至" + task.getdEndDate());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder {
		TextView textViewName, textViewType, textViewStatus, textViewExecutor, textViewDate;
	}
}
