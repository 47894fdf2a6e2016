/*
 * Potential-customer version of CusDynamicActivity: passes its own record code, layouts and power
 * type 2 to the protected constructor, adds the "intent" extra to the header and leaves the
 * related-list links unwired.
 */
package com.dorteren.cn31360;

import android.os.Bundle;
import android.widget.TextView;

/**
 * 潜在客户动态：客户动态页用于潜在客户，头部另有购买意向，没有相关列表
 */
public class PotDynActivity extends CusDynamicActivity {

	public PotDynActivity() {
		super("PotentialCustomer", R.layout.activity_pot_dyn, R.layout.pot_popup_item, 2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.textViewPotIntent)).setText(getIntent().getStringExtra("intent"));
	}

	@Override
	protected void InitRelControl() {
	}
}
