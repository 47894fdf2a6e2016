/*
 * Shows a list of contacts as rows of the contacts_item layout, each with name, mobile, customer
 * name, a picture and a detail button. One of two constructors is used, taking either a
 * ConListActivity or a ContractManage host, and the detail button calls back into whichever host
 * was given. setData supplies the list, and getCount reads its size, so a list must be set before
 * the list view asks for rows. Rows are reused through a ViewHolder kept in the row's tag. The
 * picture's ImageView is tagged with the contact ID so that a late image callback can tell whether
 * the row still shows that contact.
 */
package com.dorteren.cn31360.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorteren.cn31360.ConListActivity;
import com.dorteren.cn31360.ContractManage;
import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.R;
import com.dorteren.cn31360.model.ContactsList;

import dcn.libs.HttpConnection.DcnImageLoader;

import java.net.URLDecoder;
import java.util.List;

public class ContactsAdapter extends BaseAdapter {

	private List<ContactsList> contactsList;
	private LayoutInflater mInflater;
	DcnImageLoader dcnImageLoader;
	/**
	 * Each constructor sets only one of mContext and conContext, and openDetailCon uses that to
	 * choose the host.
	 */
	private ConListActivity mContext;
	private ContractManage conContext;

	public ContactsAdapter(ConListActivity context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each adapter builds its own image loader with the data path from Global.
		dcnImageLoader = new DcnImageLoader(context, Global.getDataPath());
		mContext = context;
	}

	public ContactsAdapter(ContractManage context) {
		// The inflater and the image loader use the context returned by the host's getActivity.
		mInflater = (LayoutInflater) context.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		dcnImageLoader = new DcnImageLoader(context.getActivity(),
				Global.getDataPath());
		conContext = context;
	}

	public int getCount() {
		return contactsList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The list is kept by reference, not copied, so call notifyDataSetChanged after changing it or
	 * replacing it.
	 */
	public void setData(List<ContactsList> contactsDataList) {
		contactsList = contactsDataList;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * A row is inflated only when no recycled view is offered. Otherwise the holder stored in its
	 * tag is reused and every field is bound again. An exception while binding is printed, and the
	 * row is returned as far as it got.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// A null parent means the item layout's own root layout parameters are not applied
			// here.
			convertView = mInflater.inflate(R.layout.contacts_item, null);
			holder.imageViewLogo = (ImageView) convertView
					.findViewById(R.id.imageViewConLogo);
			holder.textViewName = (TextView) convertView
					.findViewById(R.id.textViewConName);
			holder.textViewMobile = (TextView) convertView
					.findViewById(R.id.textViewConMobil);
			holder.textViewCus = (TextView) convertView
					.findViewById(R.id.textViewConCus);
			holder.detailBtn = (Button) convertView
					.findViewById(R.id.buttonConDetail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			if (contactsList != null) {
				holder.textViewName.setText(contactsList.get(position)
						.getcName());
				holder.textViewMobile.setText(contactsList.get(position)
						.getcMobile());
				holder.textViewCus.setText(contactsList.get(position)
						.getcCustomerName());

				// This tag is what the image callback compares against. A recycled row gets the
				// new contact's ID here.
				holder.imageViewLogo.setTag(contactsList.get(position)
						.getiContactID());
				final ImageView imageView = holder.imageViewLogo;
				Bitmap cacheImage;
				final ContactsList contacts = contactsList.get(position);
				// The listener is replaced on every bind, so a reused row's button opens the
				// contact it shows now and not an earlier one.
				holder.detailBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openDetailCon(contacts);
					}
				});
				// The placeholder shows until this contact's image is drawn. The listener, tag and
				// placeholder are set before the address is decoded, which throws for a malformed
				// percent sequence.
				imageView.setImageResource(R.drawable.d10_3);
				// The address is the media base from Global, then the file URL, then the file
				// name, decoded as UTF-8. For example "a%20b.png" becomes "a b.png", and a '+'
				// also becomes a space.
				String m_url = URLDecoder
						.decode(Global.mediaAddr
								+ contactsList.get(position).getcFileUrl()
								+ contactsList.get(position).getcFileName(),
								"UTF-8");
				// With no file name nothing is loaded and the placeholder stays.
				if (contacts.getcFileName() == null || contacts.getcFileName().equals("")) {
					imageView.setImageResource(R.drawable.d10_3); 
				} else {
					// A non-null return is drawn straight away below. The callback draws a bitmap
					// it receives only after the tag check.
					cacheImage = dcnImageLoader.loadImage(m_url,
							new DcnImageLoader.OnImageCallback() {
								public void refresh(Bitmap bitmap, String imageUrl) {
		
									if (bitmap != null) {
										// The bitmap is drawn only if the row still belongs to
										// this contact. Otherwise the row keeps what it shows
										// for the contact it belongs to now.
										if (imageView.getTag() != null && imageView.getTag().equals(contacts.getiContactID())) {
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

	/**
	 * A ContractManage host takes precedence. With none set, the ConListActivity from the other
	 * constructor receives the contact.
	 */
	public void openDetailCon(ContactsList contacts) {
		if (conContext != null){
			conContext.openDetailCon(contacts);
		}else{
			mContext.openDetailCon(contacts);
		}
	}
	
	private class ViewHolder {
		ImageView imageViewLogo;
		TextView textViewName, textViewMobile, textViewCus;
		Button detailBtn;
	}
}
