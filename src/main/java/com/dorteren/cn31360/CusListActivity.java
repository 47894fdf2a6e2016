package com.dorteren.cn31360;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Shows only the activity_cus_list layout and the cus_list options menu.
 */
public class CusListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cus_list);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cus_list, menu);
		return true;
	}

}
