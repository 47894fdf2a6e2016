/*
 * Fills a grid with one image cell for each PhotoList entry. When the photo type is 2, each cell
 * decodes a local file through ThumbUtil, or shows the image_missing drawable if the file is
 * absent. For any other type, each cell builds a "150/" sized URL under Global.mediaAddr and asks
 * the shared DcnImageLoader for it. The loader can hand back a bitmap at once or answer later
 * through a callback, and a tap opens PhotoListActivity with the whole list. getCount reads the
 * list without a null check, so the list given to the constructor or setData must be non-null
 * before the grid asks for a count.
 */
package com.dorteren.cn31360.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.PhotoListActivity;
import com.dorteren.cn31360.R;
import com.dorteren.cn31360.model.PhotoList;
import com.dorteren.cn31360.util.ImageUtil;
import com.dorteren.cn31360.util.ThumbUtil;

import dcn.libs.HttpConnection.DcnImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {
	private List<PhotoList> photoList;
	private LayoutInflater mInflater;
	public Context mContext;
	private int mPhotoType;
	DcnImageLoader dcnImageLoader;

	public PhotoGridAdapter(Context context, List<PhotoList> sharePhotoList,
			int photoType) {
		mContext = context;
		mInflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One loader instance serves every cell this adapter draws, and every callback goes
		// through it.
		dcnImageLoader = new DcnImageLoader(mContext, ImageUtil.IMAGE_PATH_M,
				150, 150, 80, 1);
		mPhotoType = photoType;
		setData(sharePhotoList);
	}

	@Override
	public int getCount() {
		return photoList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the PhotoList entry, so a caller of getItem gets
		// an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only swaps the reference, so the caller must call notifyDataSetChanged afterwards for the
	 * grid to redraw.
	 */
	public void setData(List<PhotoList> photoDataList) {
		this.photoList = photoDataList;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A recycled cell carries its ViewHolder in its tag, so findViewById runs once for each
		// inflated view rather than on every call.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.photo_list_item, null, false);
			holder.imageView1 = (ImageView) convertView
					.findViewById(R.id.imageView1);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (photoList != null) {
			// Type 2 takes the local-file branch, and any other value is treated as remote.
			if (mPhotoType == 2) {
				final PhotoList photo = photoList.get(position);
				if (holder.imageView1 != null) {
					File iconFile = new File(photo.getcFileName());
					if (iconFile.exists()) {
						Bitmap iconBm = ThumbUtil.getimage(photo.getcFileName());
						holder.imageView1.setImageBitmap(iconBm);					
						// The empty listener replaces a remote-click listener left on a recycled
						// cell, so a local cell does not open the viewer.
						holder.imageView1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Local photos do not open on click.
							}
						});
					} else {
						holder.imageView1
								.setImageResource(R.drawable.image_missing);
					}
				}
			} else {
				final PhotoList photo = photoList.get(position);
				if (holder.imageView1 != null) {
					// With fileUrl "up/" and name "p.jpg", this gives mediaAddr + "up/150/p.jpg".
					String mUrl = Global.mediaAddr
							+ photo.getcFileUrl() + "150/" + photo.getcFileName();
					// The tag records the URL this cell now wants, so the callback can drop a
					// result meant for a photo the recycled cell no longer shows.
					holder.imageView1.setTag(mUrl);
					final ImageView imageView2 = holder.imageView1;
					Bitmap cacheImage = dcnImageLoader.loadImage(mUrl,
							new DcnImageLoader.OnImageCallback() {

								@Override
								public void refresh(Bitmap arg0, String arg1) {
									if (arg0 != null) {
										// A late bitmap, or the placeholder for a failed load,
										// is applied only if the view's tag still equals the URL
										// it was loaded for.
										if (imageView2.getTag() != null && imageView2.getTag().equals(arg1)) {
											imageView2.setImageBitmap(arg0);
										}
									} else if (imageView2.getTag() != null && imageView2.getTag().equals(arg1)) {
										imageView2
												.setImageResource(R.drawable.image_missing);
									}
								}

							});
					// A non-null return means the bitmap is already available, so it is drawn
					// without waiting for the callback.
					if (cacheImage != null) {
						imageView2.setImageBitmap(cacheImage);
					}

					holder.imageView1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openPhoto(photo, photoList, position);
						}
					});
				}
			}
		}

		return convertView;
	}

	/**
	 * Copies each entry's file name and URL into two parallel lists, so index i in both describes
	 * entry i. position picks the photo the viewer starts on.
	 */
	public void openPhoto(PhotoList sharePhoto,
			List<PhotoList> photoList, int position) {

		ArrayList<String> name = new ArrayList<String>();
		ArrayList<String> path = new ArrayList<String>();

		for (int i = 0; i < photoList.size(); i++) {
			name.add(photoList.get(i).getcFileName());
			path.add(photoList.get(i).getcFileUrl());
		}

		Intent intent = new Intent(mContext, PhotoListActivity.class);

		intent.putStringArrayListExtra("name", name);
		intent.putStringArrayListExtra("path", path);

		intent.putExtra("position", position);

		mContext.startActivity(intent);
	}

	private class ViewHolder {
		private ImageView imageView1;
	}
}
