/*
 * Shows the paths in Bimp.drr as a grid of local photos beside a text box. Send broadcasts
 * UP_RECEIVER inside this package with the paths, the text and the caller's "record" extra. Every
 * exit goes through finish, which clears the selection.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.GridView;

import com.dorteren.cn31360.adapter.PhotoGridAdapter;
import com.dorteren.cn31360.model.PhotoList;
import com.dorteren.cn31360.util.Bimp;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布图片动态：已选图片（Bimp.drr）加文字，发送时广播给动态页上传
 */
public class PublishedActivity extends Activity {

	private EditText editText1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_published);
		editText1 = (EditText) findViewById(R.id.editText1);

		List<PhotoList> photoList = new ArrayList<PhotoList>();
		// Each photo carries only its file path.
		for (String path : Bimp.drr) {
			PhotoList photo = new PhotoList();
			photo.setcFileName(path);
			photoList.add(photo);
		}
		// 类型2为本地图片
		((GridView) findViewById(R.id.noScrollgridview)).setAdapter(new PhotoGridAdapter(this, photoList, 2));

		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.activity_selectimg_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.UP_RECEIVER");
				// Limits delivery to receivers in this app.
				intent.setPackage(getPackageName());
				// Paths are joined with commas, e.g. "/a.jpg,/b.jpg". This runs before finish
				// clears Bimp.drr.
				intent.putExtra("photo", TextUtils.join(",", Bimp.drr));
				intent.putExtra("content", editText1.getText().toString());
				intent.putExtra("record", getIntent().getStringExtra("record"));
				sendBroadcast(intent);
				finish();
			}
		});
	}

	// 发送或放弃后清空已选图片，拍照后可再次打开本页
	@Override
	public void finish() {
		// Also reached by the default back key, which calls finish, so a send, the back button and
		// the back key all leave Bimp.drr empty.
		Bimp.drr.clear();
		Bimp.act_bool = true;
		super.finish();
	}
}
