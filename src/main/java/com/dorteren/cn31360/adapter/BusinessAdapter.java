/*
 * Adapter for the menu grid or list. The data is supplied by setData and read on every getCount
 * and getView. Row views are recycled through a ViewHolder stored in the view's tag.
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
import com.dorteren.cn31360.model.BusinessList;

import java.util.List;

/**
 * Menu rows: the icon and the name of each BusinessList, in list order.
 */
public class BusinessAdapter extends BaseAdapter {

    /**
     * Null until setData runs. getCount reads it without a null check, so setData must come before
     * the adapter is attached.
     */
    private List<BusinessList> businessList;
    private LayoutInflater mInflater;

    public BusinessAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return businessList.size();
    }

    public Object getItem(int position) {
        return businessList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the caller's list itself, not a copy, and does not notify. Call notifyDataSetChanged
     * after changing it.
     */
    public void setData(List<BusinessList> businessDataList) {
        businessList = businessDataList;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is none to recycle; a recycled row reuses its
        // holder and skips the lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.business_item, null);
            holder.ivImg = (ImageView) convertView.findViewById(R.id.imageView1);
            holder.tvName = (TextView) convertView.findViewById(R.id.textView1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BusinessList business = businessList.get(position);
        // getMenuImg must be a drawable resource id.
        holder.ivImg.setImageResource(business.getMenuImg());
        holder.tvName.setText(business.getMenuName());
        return convertView;
    }

    private class ViewHolder {
        ImageView ivImg;
        TextView tvName;
    }
}
