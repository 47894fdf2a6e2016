/*
 * Customer version of the dynamic page. Its constructors fill the inherited record code, layout,
 * popup layout and power type before any lifecycle call. onCreate adds the phone number and photo
 * from the launching intent to the header. InitRelControl wires four links that open the
 * customer's contact, opportunity, task and market lists, each keyed by oppId.
 */
package com.dorteren.cn31360;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import dcn.libs.HttpConnection.DcnImageLoader;

/**
 * 客户动态：商机动态页用于客户，头部取自客户列表传来的名称、照片和电话，
 * 另可打开客户的联系人、商机、任务和市场活动列表
 */
public class CusDynamicActivity extends OppDynActivity {

	/**
	 * Customer values, with power type 1. The protected constructor lets PotDynActivity reuse this
	 * page with its own values.
	 */
	public CusDynamicActivity() {
		this("Customer", R.layout.activity_cus_dynamic, R.layout.cus_popup_item, 1);
	}

	protected CusDynamicActivity(String recordCode, int layoutId, int popupLayoutId, int powerType) {
		this.recordCode = recordCode;
		this.layoutId = layoutId;
		this.popupLayoutId = popupLayoutId;
		this.powerType = powerType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.textViewTel)).setText(getIntent().getStringExtra("tel"));
		final ImageView imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
		// Both paths can set the logo: the returned bitmap right away when it is non-null, and the
		// callback's bitmap whenever that is non-null. A null from either leaves the layout's
		// default image in place.
		Bitmap cacheImage = new DcnImageLoader(this, Global.getDataPath()).loadImage(getIntent().getStringExtra("photo"),
				new DcnImageLoader.OnImageCallback() {
					public void refresh(Bitmap bitmap, String imageUrl) {
						if (bitmap != null) {
							imageViewLogo.setImageBitmap(bitmap);
						}
					}
				});
		if (cacheImage != null) {
			imageViewLogo.setImageBitmap(cacheImage);
		}
	}

	// 订单统计只有商机有
	@Override
	public void getCount() {
	}

	// 联系人、商机、任务、市场活动列表，均以客户ID打开
	@Override
	protected void InitRelControl() {
		int[] ids = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4};
		final Class<?>[] pages = {ConListActivity.class, OppListActivity.class, TaskListActivity.class, MarketListActivity.class};
		// ids[i] pairs with pages[i], so the two arrays must keep the same length and order. Each
		// click starts the list page with oppId under "id" and request code 2002.
		for (int i = 0; i < ids.length; i++) {
			// Copied into a final local so each listener keeps its own target class.
			final Class<?> page = pages[i];
			findViewById(ids[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CusDynamicActivity.this, page);
					intent.putExtra("id", oppId);
					startActivityForResult(intent, 2002);
				}
			});
		}
	}
}
