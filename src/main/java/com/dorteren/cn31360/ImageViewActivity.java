/*
 * Shows one image full screen with pinch-zoom. The source comes from the "image", "showImage" and
 * "type" intent extras. With type "http", the local preview in "showImage" is drawn at once and
 * the full image at "image" is then fetched through a caching DcnImageLoader. Otherwise "image" is
 * decoded as a local file, falling back to the preview and then to the missing-image drawable.
 * Every bitmap goes through setBitmap so the PhotoViewAttacher recalculates its zoom bounds, and
 * onDestroy releases the attacher and the loader threads.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorteren.cn31360.util.ImageUtil;

import dcn.libs.HttpConnection.DcnHttpConnection;
import dcn.libs.HttpConnection.DcnImageLoader;
import dcn.libs.HttpConnection.HttpResponseDownFile;
import dcn.libs.Utils.DcnBitmapUtils;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends Activity {
	private ImageView iView;
	private ProgressBar progressBar1;
	private PhotoViewAttacher mAttacher;
	private Thread mThread;
	private final static int MSG_SUCCESS = 0;// 获取目标图片成功
	private final static int MSG_FAILURE = 1;// 获取失败
	/**
	 * The path fields default to an empty string, so the length checks in onCreate work even when
	 * an extra is missing.
	 */
	private String imagePath = "";
	private String showImagePath = "";
	private String type = "";
	private String filename = "";
	private int screenWidth;
	private int screenHeight;
	private DcnImageLoader dil;

	/**
	 * Runs on the main thread, so worker results are posted here before any view is touched. The
	 * progress bar is hidden for both outcomes.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar1.setVisibility(View.GONE);
			switch (msg.what) {
			case MSG_SUCCESS:
				// The success message only signals that the file exists, so the bitmap is decoded
				// again from the download target path.
				Bitmap bm = BitmapFactory.decodeFile(ImageUtil.IMAGE_PATH_X + filename);
				if (bm != null) {
					setBitmap(bm);
				} else {
					iView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.image_missing));
				}

				break;
			case MSG_FAILURE:// 获取图片失败
				Toast.makeText(getApplication(), "网络不给力", Toast.LENGTH_LONG).show();
				iView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.image_missing));

				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);

		iView = (ImageView) findViewById(R.id.img_view);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		screenWidth = Global.getScreenWidth(this);
		screenHeight = Global.getScreenHeight(this);
		
		mAttacher = new PhotoViewAttacher(iView);

		if (getIntent().getStringExtra("image") != null) {
			imagePath = getIntent().getStringExtra("image");
		}
		
		if (getIntent().getStringExtra("showImage") != null) {
			showImagePath = getIntent().getStringExtra("showImage");
		}
		
		if (getIntent().getStringExtra("type") != null) {
			type = getIntent().getStringExtra("type");
		}

		if ("http".equals(type)) {
			// The local preview fills the screen while the full image loads, and a failed preview
			// decode is ignored.
			if (showImagePath.length() > 0) {
				Bitmap bm = DcnBitmapUtils.getCompressImage(showImagePath, getSize(), getSize(), 90);
				if (bm != null)
					setBitmap(bm);
			}

			setHttpBitmap(imagePath);
		} else {
			// Fallback order is the full local image, then the preview, then the missing-image
			// drawable.
			Bitmap bm = DcnBitmapUtils.getCompressImage(imagePath, getSize(), getSize(), 90);
			if (bm == null) {
				if (showImagePath.length() > 0) {
					Bitmap showBitmap = DcnBitmapUtils.getCompressImage(showImagePath, getSize(), getSize(), 90);
					if (showBitmap != null) {
						setBitmap(showBitmap);
					} else {
						setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.image_missing));
					}
				} else {
					setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.image_missing));
				}
			} else {
				setBitmap(bm);
			}
		}

	}

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Downloads to the same path that MSG_SUCCESS decodes, and reports the outcome
				// through mHandler instead of touching views from this thread.
				HttpResponseDownFile hrdf = DcnHttpConnection.HttpDownBitmap(imagePath, "UTF-8", 120, null, ImageUtil.IMAGE_PATH_X + filename, 1280, 1280, 80);

				if (hrdf.errorCode == 0) {
					mHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
				} else {
					mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				progressBar1.setVisibility(View.GONE);
			}
		}
	};

	public void setHttpBitmap(String url) {
		try {
			// The loader caches into the data path, so the directory is created first.
			File file = new File(Global.getDataPath());
			if (!file.exists())
				file.mkdirs();
			
			dil = new DcnImageLoader(ImageViewActivity.this, Global.getDataPath(),
					getSize(), getSize(), 85, 1);
			// loadImage returns a cached bitmap right away when one exists. Otherwise it returns
			// null and delivers the bitmap, or null on failure, through refresh later.
			Bitmap cacheImage = dil.loadImage(url, new DcnImageLoader.OnImageCallback() {
				@Override
				public void refresh(Bitmap bitmap, String url) {
					if (bitmap != null) {
						setBitmap(bitmap);
					} else {
						// A failed load goes through the handler, which shows the network toast
						// and the missing-image drawable.
						mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
					}

					progressBar1.setVisibility(View.GONE);
				}
			});
			// 第一次调用的时候，先从SDCard或MEM中尝试获取数据
			if (cacheImage != null) {
				setBitmap(cacheImage);
			} else {
				// The spinner is shown only while nothing is cached, and the refresh callback
				// hides it again.
				progressBar1.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private int getSize() {
		// Uses the longer screen side as both decode bounds, so a 1080x1920 screen gives 1920 for
		// width and height in either orientation.
		int size = 0;
		if (screenWidth > screenHeight) {
			size = screenWidth;
		} else {
			size = screenHeight;
		}
		
		return size;
	}

	public void setBitmap(Bitmap bm) {
		iView.setImageBitmap(bm);
		// PhotoViewAttacher must be told the drawable changed, or zoom and pan keep the old
		// image's bounds.
		mAttacher.update();
	}

	@Override
	protected void onDestroy() {
		mAttacher.cleanup();

		if (dil != null) {
			// shutdownNow stops queued and running loads so they end with the activity.
			dil.getThreadPool().shutdownNow();
		}

		if (mThread != null && mThread.isAlive()) {
			mThread.interrupt();
		}

		super.onDestroy();
	}
}
