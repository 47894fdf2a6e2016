/*
 * Two-level image picker on one GridView. While bucket is null the grid shows the albums read from
 * the media store; after a tap it shows that album's images. Selection flags live on the ImageItem
 * objects, so they survive switching albums, and selCount totals them across every album with a
 * cap of 9. The OK button gathers every selected path into Bimp.drr and opens PublishedActivity
 * with this screen's extras; back returns from an album to the album list.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorteren.cn31360.model.ImageBucket;
import com.dorteren.cn31360.model.ImageItem;
import com.dorteren.cn31360.util.Bimp;
import com.dorteren.cn31360.util.ThumbUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 多图上传：先列出手机的相册，点开相册后选图（最多9张），完成后到发布页
 */
public class MultiUploadActivity extends Activity {

	/**
	 * Albums in order of first appearance in a query sorted newest-first, so the album holding the
	 * newest image comes first.
	 */
	private List<ImageBucket> bucketList = new ArrayList<ImageBucket>();
	// 正在查看的相册，为 null 时显示相册列表
	private ImageBucket bucket;
	/**
	 * Count of selected items across all albums, kept in step with each isSelected toggle.
	 */
	private int selCount = 0;
	private GridView gridView;
	private Button btnOK;
	/**
	 * The adapter reads bucket on every call, so notifyDataSetChanged alone switches between the
	 * two levels.
	 */
	private GridAdapter adapter = new GridAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_upload);
		loadBuckets();

		btnOK = (Button) findViewById(R.id.btnOK);
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (bucket == null) {
					// position indexes bucketList here and the open album's imageList below.
					bucket = bucketList.get(position);
				} else {
					ImageItem item = bucket.imageList.get(position);
					// Only a new selection is refused at 9; deselecting is always allowed.
					if (!item.isSelected && selCount >= 9) {
						Toast.makeText(MultiUploadActivity.this, "最多选择9张图片", Toast.LENGTH_SHORT).show();
						return;
					}
					item.isSelected = !item.isSelected;
					selCount += item.isSelected ? 1 : -1;
					btnOK.setText("完成(" + selCount + ")");
				}
				adapter.notifyDataSetChanged();
			}
		});

		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selCount == 0) {
					return;
				}
				// Replaces whatever Bimp.drr held, in album order then image order.
				Bimp.drr.clear();
				for (ImageBucket b : bucketList) {
					for (ImageItem item : b.imageList) {
						if (item.isSelected) {
							Bimp.drr.add(item.imagePath);
						}
					}
				}
				// Passes the caller's extras on, including "record", which PublishedActivity
				// reads.
				startActivity(new Intent(MultiUploadActivity.this, PublishedActivity.class).putExtras(getIntent()));
				finish();
			}
		});

		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	// 在相册中时返回相册列表
	@Override
	public void onBackPressed() {
		if (bucket != null) {
			bucket = null;
			adapter.notifyDataSetChanged();
		} else {
			super.onBackPressed();
		}
	}

	// 从媒体库读出图片，按相册分组，新的在前
	private void loadBuckets() {
		// Groups by album display name, so two folders with the same display name merge into one
		// album.
		Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		// With no cursor, bucketList stays empty and the grid shows nothing.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			ImageItem item = new ImageItem();
			item.imageId = cursor.getString(0);
			item.imagePath = cursor.getString(1);
			ImageBucket b = buckets.get(cursor.getString(2));
			if (b == null) {
				b = new ImageBucket();
				b.bucketName = cursor.getString(2);
				b.imageList = new ArrayList<ImageItem>();
				buckets.put(b.bucketName, b);
				bucketList.add(b);
			}
			b.imageList.add(item);
			// Equals imageList's size.
			b.count++;
		}
		cursor.close();
	}

	private class GridAdapter extends BaseAdapter {

		public int getCount() {
			return bucket == null ? bucketList.size() : bucket.imageList.size();
		}

		public Object getItem(int position) {
			// Returns the position; nothing here reads items back through getItem.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageItem item;
			if (bucket == null) {
				ImageBucket b = bucketList.get(position);
				// A fresh view is inflated on each call and convertView is not reused, since the
				// two levels use different layouts.
				convertView = View.inflate(MultiUploadActivity.this, R.layout.item_image_bucket, null);
				((TextView) convertView.findViewById(R.id.name)).setText(b.bucketName);
				((TextView) convertView.findViewById(R.id.count)).setText(String.valueOf(b.count));
				// The cover is the album's first image, the most recently modified one. Every
				// album has at least one image, because it is only created for one.
				item = b.imageList.get(0);
			} else {
				item = bucket.imageList.get(position);
				convertView = View.inflate(MultiUploadActivity.this, R.layout.item_image_grid, null);
				convertView.findViewById(R.id.isselected).setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
			}
			((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(ThumbUtil.getimage(item.imagePath));
			return convertView;
		}
	}
}
