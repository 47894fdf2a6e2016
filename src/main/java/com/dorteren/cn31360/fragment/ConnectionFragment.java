package com.dorteren.cn31360.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.dorteren.cn31360.ContractManage;
import com.dorteren.cn31360.CustomerManage;
import com.dorteren.cn31360.FriendManage;
import com.dorteren.cn31360.PotentialCustomerManage;
import com.dorteren.cn31360.R;

/**
 * 人脉：客户、潜在客户、联系人、同事四个视图共用一个容器
 */
public class ConnectionFragment extends Fragment {

	private RadioGroup radioGroupCon;
	private FrameLayout frameCon;

	private CustomerManage customerManage;
	private PotentialCustomerManage potCusManage;
	private ContractManage contractManage;
	private FriendManage friendManage;
	private boolean friendLoaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.connections_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		radioGroupCon = (RadioGroup) getView().findViewById(R.id.radioGroupCon1);
		frameCon = (FrameLayout) getView().findViewById(R.id.bPager);

		// 管理类在构造时调用getActivity()，所以在此创建，且只创建一次
		if (customerManage == null) {
			customerManage = new CustomerManage(this);
			potCusManage = new PotentialCustomerManage(this);
			contractManage = new ContractManage(this);
			friendManage = new FriendManage(this);
		}

		radioGroupCon.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showView(checkedId);
			}
		});
		if (radioGroupCon.getCheckedRadioButtonId() == -1)
			radioGroupCon.check(R.id.radioCon0);
		else
			showView(radioGroupCon.getCheckedRadioButtonId());
	}

	/**
	 * 显示选中的视图，没有数据时获取第一页
	 */
	private void showView(int checkedId) {
		View view;
		if (checkedId == R.id.radioCon1) {
			view = potCusManage.getView();
			if (potCusManage.getDataSize() == 0)
				potCusManage.getList("down", 1);
		} else if (checkedId == R.id.radioCon2) {
			view = contractManage.getView();
			if (contractManage.getDataSize() == 0)
				contractManage.getList("down", 1);
		} else if (checkedId == R.id.radioCon3) {
			view = friendManage.getView();
			if (!friendLoaded) {
				friendLoaded = true;
				friendManage.getList("down", 1);
			}
		} else {
			view = customerManage.getView();
			if (customerManage.getDataSize() == 0)
				customerManage.getList("down", 1);
		}
		frameCon.removeAllViews();
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
		frameCon.addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2001)
			contractManage.getList("down", 1);
		else if (requestCode == 2002)
			customerManage.getList("down", 1);
		else if (requestCode == 2003)
			potCusManage.getList("down", 1);
		else if (requestCode == 310)
			friendManage.getList("down", 1);
	}
}
