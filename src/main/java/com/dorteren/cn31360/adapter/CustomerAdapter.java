/*
 * Shows a list of customers as rows of the customer_item layout with name, owner, level, telephone
 * and a logo. setData supplies the list, and getCount reads its size, so a list must be set first.
 * Rows are reused through a ViewHolder kept in the row's tag. The logo's ImageView carries the
 * customer ID as its tag, and a late image-loader callback checks that tag before it draws. The
 * logo address joins the media base from Global with the customer's file URL and name, then
 * decodes it.
 */
package com.dorteren.cn31360.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.R;
import com.dorteren.cn31360.model.CustomerList;

import dcn.libs.HttpConnection.DcnImageLoader;

import java.net.URLDecoder;
import java.util.List;

public class CustomerAdapter extends BaseAdapter {

	private List<CustomerList> customerList;
	private LayoutInflater mInflater;
	DcnImageLoader dcnImageLoader;

	public CustomerAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each adapter builds its own image loader with the data path from Global.
		dcnImageLoader = new DcnImageLoader(context, Global.getDataPath());
	}

	public int getCount() {
		return customerList.size();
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
	public void setData(List<CustomerList> customerDataList) {
		customerList = customerDataList;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Reused rows get every text, tag and image set again, so nothing from the previous customer
	 * shows. An exception while binding is printed, and the row is returned partly bound.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.customer_item, null);
			holder.imageViewLogo = (ImageView) convertView
					.findViewById(R.id.imageViewCusLogo);
			holder.textViewName = (TextView) convertView
					.findViewById(R.id.textViewCusName);
			holder.textViewOwn = (TextView) convertView
					.findViewById(R.id.textViewCusOwn);
			holder.textViewLev = (TextView) convertView
					.findViewById(R.id.textViewCusLev);
			holder.textViewMobile = (TextView) convertView
					.findViewById(R.id.textViewCusMobile);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			if (customerList != null) {
				holder.textViewName.setText(customerList.get(position)
						.getcName());
				// The owner is followed by a fixed suffix, so an owner "X" shows as "X负责". A null
				// owner shows as the text "null" followed by that suffix.
				holder.textViewOwn.setText(customerList.get(position)
						.getcOwner()
						+ "负责");
				holder.textViewLev.setText(customerList.get(position)
						.getcLevelDesc());
				holder.textViewMobile.setText(customerList.get(position)
						.getcTel());
				
				// This customer ID is the value the image callback later compares against.
				holder.imageViewLogo.setTag(customerList.get(position)
						.getiCustomerID());
				final ImageView imageView = holder.imageViewLogo;
				Bitmap cacheImage;
				final CustomerList customer = customerList.get(position);
				// The placeholder shows until this customer's logo is drawn. The tag and placeholder
				// are set before the address is decoded, which throws for a malformed percent
				// sequence.
				imageView.setImageResource(R.drawable.d10_3);
				// For example a file URL "logo/" and name "a%20b.png" give the media base followed
				// by "logo/a b.png".
				String m_url = URLDecoder
						.decode(Global.mediaAddr
								+ customerList.get(position).getcFileUrl()
								+ customerList.get(position).getcFileName(),
								"UTF-8");
				// A null or empty file name skips loading and keeps the placeholder.
				if (customer.getcFileName() == null || customer.getcFileName().equals("")) {
					imageView.setImageResource(R.drawable.d10_3); 
				} else {
					// A non-null return is drawn at once below. Otherwise only the callback can
					// draw a logo.
					cacheImage = dcnImageLoader.loadImage(m_url,
							new DcnImageLoader.OnImageCallback() {
								public void refresh(Bitmap bitmap, String imageUrl) {
		
									if (bitmap != null) {
										// The bitmap is drawn only while the tag still matches
										// this customer. Otherwise the row keeps what it shows
										// for the customer it belongs to now.
										if (imageView.getTag() != null && imageView.getTag().equals(customer.getiCustomerID())) {
											imageView
											.setImageBitmap(bitmap);
										}
									}
								}
							});
					if (cacheImage != null) {
						imageView.setImageBitmap(cacheImage);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView imageViewLogo;
		TextView textViewName, textViewOwn, textViewLev, textViewMobile;
	}
}
