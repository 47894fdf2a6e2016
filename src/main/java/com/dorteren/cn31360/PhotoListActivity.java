/*
 * Shows photos as swipeable pages, built by PhotoListAdapter from the parallel name and path lists
 * and the type passed in the intent. It opens at the requested index and shows a dot indicator for
 * the current page.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import com.dorteren.cn31360.adapter.PhotoListAdapter;

import java.util.ArrayList;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

/**
 * 作用：照片列表
 */
public class PhotoListActivity extends Activity {
	
	private ViewFlow viewFlow;			//图片浏览
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		ArrayList<String> name = getIntent().getStringArrayListExtra("name");
		ArrayList<String> path = getIntent().getStringArrayListExtra("path");
		int type = getIntent().getIntExtra("type", -1);
		int position = getIntent().getIntExtra("position", -1);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_list);
		
		viewFlow = (ViewFlow)findViewById(R.id.viewflow);
		// A missing position extra arrives as -1 and is mapped to the first photo.
		if(position == -1){
			position = 0;
		}
		viewFlow.setAdapter(new PhotoListAdapter(this,name,path,type),position);
		
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);	//图片位置
		viewFlow.setFlowIndicator(indic);

		Toast.makeText(getApplicationContext(), "点击图片可放大查看", Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photo_list, menu);
		return true;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The view flow is told about the change so it can lay out its pages again; Android calls
        // this only for changes the activity is declared to handle itself.
        viewFlow.onConfigurationChanged(newConfig);
    }
}
