/*
 * Renders rows of potential customers: name, owner with "负责" appended, intent description,
 * contact, mobile and a logo. The constructor leaves the list unset, so setData must supply a
 * non-null list before the list view asks for a count. Each logo view is tagged with its customer
 * ID and starts on the d10_3 drawable. When a file name is present, a decoded URL goes to a
 * DcnImageLoader built on Global.getDataPath(), and its callback draws only while the tag still
 * holds that ID. Any exception while filling a row is printed, and the row is returned as far as
 * it was filled.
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
import com.dorteren.cn31360.model.PotCusList;

import dcn.libs.HttpConnection.DcnImageLoader;

import java.net.URLDecoder;
import java.util.List;

public class PotCusAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<PotCusList> potCusList;
    DcnImageLoader dcnImageLoader;
    
    public PotCusAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dcnImageLoader = new DcnImageLoader(context, Global.getDataPath());
    }

    @Override
    public int getCount() {
        // Throws NullPointerException if setData has not yet supplied a list.
        return potCusList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setData(List<PotCusList> potCusDataList) {
        this.potCusList = potCusDataList;
    }

    @Override
    public void notifyDataSetChanged() {
        // Adds nothing to the BaseAdapter behaviour, and callers use it after setData to redraw.
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.pot_customer_item, null);
            holder.imageViewLogo = (ImageView) convertView.findViewById(R.id.imageViewPotLogo);
            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewPotName);
            holder.textViewOwn = (TextView) convertView.findViewById(R.id.textViewPotOwn);
            holder.textViewInt = (TextView) convertView.findViewById(R.id.textViewPotIntent);
            holder.textViewCon = (TextView) convertView.findViewById(R.id.textViewPotCon);
            holder.textViewMobile = (TextView) convertView.findViewById(R.id.textViewPotMobile);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses its holder, so the six findViewById lookups run only once for
            // each inflated row.
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            if (potCusList != null) {
                holder.textViewName.setText(potCusList.get(position).getcName());
                holder.textViewOwn.setText(potCusList.get(position).getcOwner() + "负责");
                holder.textViewCon.setText(potCusList.get(position).getcContacter());
                // Concatenating "" turns the value into a String, so setText receives text
                // whatever type the getter returns.
                holder.textViewInt.setText(potCusList.get(position).getcIntentDesc() + "");
                holder.textViewMobile.setText(potCusList.get(position).getcCMobile());
                // The tag holds the customer ID rather than the URL, so the callback compares IDs
                // to tell whether the row still shows this customer.
                holder.imageViewLogo.setTag(potCusList.get(position).getiCustomerID());
                final ImageView imageView1 = holder.imageViewLogo;
				final PotCusList potCus = potCusList.get(position);
				// The default logo shows until this customer's logo is drawn.
				imageView1.setImageResource(R.drawable.d10_3);
                // Decoded even when the file name is empty. A malformed % escape throws here, and
                // the catch below leaves the default logo in place.
                final String m_url = URLDecoder.decode(Global.mediaAddr
						+ potCusList.get(position).getcFileUrl()
						+ potCusList.get(position).getcFileName(), "UTF-8");
				// A null or empty file name skips the loader entirely, so no request is made for a
				// URL that ends at the folder.
				if (potCus.getcFileName() != null && !potCus.getcFileName().equals("")) {

					Bitmap cacheImage = dcnImageLoader.loadImage(m_url,
							new DcnImageLoader.OnImageCallback() {

								@Override
								public void refresh(Bitmap arg0, String arg1) {
									// A null bitmap leaves whatever the view shows now, and a
									// row recycled for another customer is left as it is.
									if (arg0 != null) {
										if (imageView1.getTag() != null
												&& imageView1
														.getTag()
														.equals(potCus
																.getiCustomerID())) {
											imageView1.setImageBitmap(arg0);
										}
									}
								}

							});
					// A cached logo is drawn at once, replacing the default set above.
					if (cacheImage != null) {
						imageView1.setImageBitmap(cacheImage);
					}
				}else
                {
                	// Sets the default logo again on the path that makes no request.
                	imageView1.setImageResource(R.drawable.d10_3);
                }
            }

        } catch (Exception e) {
            // The catch covers the URL decoding and every getter. A failure leaves the row partly
            // filled, but the view is still returned.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds the six views of one row, found once when the row is inflated and kept in the row's
     * tag.
     */
    private class ViewHolder {
    	ImageView imageViewLogo;
        TextView textViewName;
        TextView textViewOwn;
        TextView textViewInt;
        TextView textViewCon;
        TextView textViewMobile;
    }
}
