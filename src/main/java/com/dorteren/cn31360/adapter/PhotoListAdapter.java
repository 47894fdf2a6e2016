/*
 * Shows one image page per photo from two parallel lists, with the names in one and the paths or
 * URL folders in the other. For type 2, the path is a local file decoded through ThumbUtil, and a
 * tap opens ImageViewActivity with type "local". For any other type, the page loads a "500/" sized
 * image through DcnImageLoader and keeps a progress bar visible until a bitmap arrives. A tap then
 * opens ImageViewActivity with the "1280/" URL and a showImage value built from IMAGE_PATH_H.
 * getCount uses only the names, so the paths list must be at least as long.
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
import android.widget.ProgressBar;

import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.ImageViewActivity;
import com.dorteren.cn31360.R;
import com.dorteren.cn31360.util.ImageUtil;
import com.dorteren.cn31360.util.ThumbUtil;

import dcn.libs.HttpConnection.DcnImageLoader;
import dcn.libs.Utils.MD5Util;

import java.io.File;
import java.util.List;

public class PhotoListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

    List<String> photoName;
    List<String> photoPath;
    Context context;
    int iType;
    
    DcnImageLoader dcnImageLoader;

    public PhotoListAdapter(Context context, List<String> fileName, List<String> fileUrl, int fileType) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        photoName = fileName;
        photoPath = fileUrl;
        iType = fileType;
        // The loader is given IMAGE_PATH_H, the same prefix the click handler puts into the
        // showImage extra.
        dcnImageLoader = new DcnImageLoader(context, ImageUtil.IMAGE_PATH_H);
    }

    @Override
    public int getCount() {
        // photoPath is read at the same positions, so a shorter path list throws
        // IndexOutOfBoundsException in getView.
        return photoName.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		final ImageView imageView;
		final ProgressBar progressBar1;
        // There is no holder, so both findViewById calls run on every getView, whether the view is
        // new or recycled.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.image_view_item, null);
       }
		progressBar1 = (ProgressBar) convertView.findViewById(R.id.progressBar1);

		// Built for every position, but used only in the remote branch. With path "up/" and name
		// "p.jpg" it is mediaAddr + "up/500/p.jpg".
		final String dec_url = Global.mediaAddr + photoPath.get(position) + "500/" + photoName.get(position);

		imageView = (ImageView) convertView.findViewById(R.id.img_view);

		if (iType == 2) {
			// In local mode the path entry is the full file path, and the name list is not read.
			File iconFile = new File(photoPath.get(position));
			if (iconFile.exists()) {
				Bitmap iconBm = ThumbUtil.getimage(photoPath.get(position));
				imageView.setImageBitmap(iconBm);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ImageViewActivity.class);
						intent.putExtra("image", photoPath.get(position));
						intent.putExtra("type", "local");
						context.startActivity(intent);
					}
				});
			} else {
				imageView.setImageResource(R.drawable.image_missing);
			}
		} else {

			imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewer gets the 1280 size, while this page shows the 500 size. The URL
                    // is built at click time from the position the listener captured.
                    String image = Global.mediaAddr + photoPath.get(position) + "1280/" + photoName.get(position);
                    Intent intent = new Intent(context, ImageViewActivity.class);
                    intent.putExtra("image", image);
                    intent.putExtra("type", "http");
	                // The digest is taken over the same string dec_url holds, so showImage names
	                // the 500 image by its MD5Util digest under IMAGE_PATH_H.
	                String name = MD5Util.createMD5(Global.mediaAddr + photoPath.get(position) + "500/" + photoName.get(position));
	                intent.putExtra("showImage", ImageUtil.IMAGE_PATH_H + name);
                    context.startActivity(intent);
                }
            });
			// As in the grid adapter, the callback leaves a view whose tag no longer holds the URL
			// it loaded, since that view has been reused for another photo.
			imageView.setTag(dec_url);
			Bitmap cacheImage = dcnImageLoader.loadImage(dec_url, new DcnImageLoader.OnImageCallback() {
				@Override
				public void refresh(Bitmap arg0, String arg1) {
					// A result for a URL the view no longer carries in its tag is ignored
					// entirely, progress bar included.
					if(!arg1.equals(imageView.getTag()))
						return;
					if(arg0 != null)
					{
						// INVISIBLE rather than GONE, so the bar still keeps its space in the layout.
						progressBar1.setVisibility(View.INVISIBLE);
						imageView.setImageBitmap(arg0);
					}else{
						// A null result shows the bar again and leaves the image as it is.
						progressBar1.setVisibility(View.VISIBLE);
					}
				}
			});

			// A cache hit hides the bar at once. Otherwise the bar stays visible until the
			// callback brings a bitmap.
			if (cacheImage != null) {
				progressBar1.setVisibility(View.INVISIBLE);
				imageView.setImageBitmap(cacheImage);
			} else {
				progressBar1.setVisibility(View.VISIBLE);
			}
		}
        return convertView;
    }
}
