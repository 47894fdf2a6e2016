/*
 * Adapter for the call-log list. It is given the list at construction and draws each CallLog into
 * a recycled row whose views are cached in a ViewHolder.
 */
package com.dorteren.cn31360.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorteren.cn31360.R;
import com.dorteren.cn31360.model.CallLog;

import java.util.List;

/**
 * Call-log rows: the call type's icon, the name, the number and the date of each CallLog, in
 * list order.
 */
public class CallLogAdapter extends BaseAdapter {

    private List<CallLog> callLogs;
    private LayoutInflater mInflater;

    public CallLogAdapter(Context context, List<CallLog> callLogs) {
        mInflater = LayoutInflater.from(context);
        // The list is kept by reference. Later changes show only after notifyDataSetChanged, and a
        // null list makes getCount fail.
        this.callLogs = callLogs;
    }

    public int getCount() {
        return callLogs.size();
    }

    public Object getItem(int position) {
        return callLogs.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and caches the four views once per row; a recycled row takes them back from its
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.call_log_item, null);
            holder.ivType = (ImageView) convertView.findViewById(R.id.type);
            holder.tvName = (TextView) convertView.findViewById(R.id.name);
            holder.tvNumber = (TextView) convertView.findViewById(R.id.number);
            holder.tvDate = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CallLog callLog = callLogs.get(position);
        // getType is passed as a drawable resource id, so CallLog must hold the icon's resource id
        // rather than a call-type code.
        holder.ivType.setImageResource(callLog.getType());
        holder.tvName.setText(callLog.getName());
        holder.tvNumber.setText(callLog.getNumber());
        // The date is shown as stored, with no formatting here.
        holder.tvDate.setText(callLog.getDate());
        return convertView;
    }

    private class ViewHolder {
        ImageView ivType;
        TextView tvName;
        TextView tvNumber;
        TextView tvDate;
    }
}
