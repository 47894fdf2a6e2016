/*
 * Shows phone contacts with an optional section key, a name, a number and, in one mode, a
 * checkbox. The list is passed in once and kept by reference, so ticks change the same MobContact
 * objects the caller holds. With operType "1" each tick updates the item's select flag. It also
 * switches the two buttons the caller passed in: when every item is selected, "select all" is
 * hidden and "unselect all" is shown, and any untick reverses that. With operType "0" the checkbox
 * is invisible, and any other value leaves the checkbox as it was.
 */
package com.dorteren.cn31360.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorteren.cn31360.R;
import com.dorteren.cn31360.model.MobContact;

import java.util.List;

public class MobContactAdapter extends BaseAdapter {
	
	private List<MobContact> mobContacts;
    private LayoutInflater inflater;
    private Button btnAllSelect, btnUnAllSelect;
    private String operType;
 	
    public MobContactAdapter(Context context,List<MobContact> mobContacts, Button btnAllSelect, Button btnUnAllSelect, String operType){
    	this.mobContacts = mobContacts;
    	this.inflater = LayoutInflater.from(context);
    	this.btnAllSelect = btnAllSelect;
    	this.btnUnAllSelect = btnUnAllSelect;
    	this.operType = operType;
    }
	
	public int getCount() {
		return mobContacts.size();
	}

	public Object getItem(int position) {
		// Unlike getItemId, this returns the contact object itself.
		return mobContacts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * An exception while binding is printed, and the row is returned partly bound.
	 */
	public View getView(final int index, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.mob_contact_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.number = (TextView) view.findViewById(R.id.number);
			holder.key = (TextView) view.findViewById(R.id.key);
			holder.select = (CheckBox) view.findViewById(R.id.select);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		try {
			if (mobContacts != null) {
				MobContact mobContact = mobContacts.get(index);
				holder.key.setText(mobContact.getKey());
				// An empty key hides the header text entirely, so only rows that begin a new key
				// show it.
				if (holder.key.getText().equals("")) {
					holder.key.setVisibility(View.GONE);
				} else {
					holder.key.setVisibility(View.VISIBLE);
				}
				holder.name.setText(mobContact.getName());
				// An empty mobile falls back to the phone number.
				if (!mobContact.getMobile().equals("")) {
					holder.number.setText(mobContact.getMobile());
				} else {
					holder.number.setText(mobContact.getPhone());
				}
				if (operType.equals("0")){
					holder.select.setVisibility(View.INVISIBLE);// 设置checkBox不可见
				} else if (operType.equals("1")){
					holder.select.setVisibility(View.VISIBLE);
					// a recycled row still carries the listener of its previous item
					holder.select.setOnCheckedChangeListener(null);
					// This runs while no listener is attached, so restoring the saved state does
					// not write back into any item or switch the buttons.
					holder.select.setChecked(mobContact.isSelect());//设置CheckBox选中
					// index is captured at bind time, so a tap changes the item this row shows
					// now.
					holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						public void onCheckedChanged(CompoundButton buttonView, boolean isSelected) {
							mobContacts.get(index).setSelect(isSelected);
							if (isSelected) {
								boolean findIt = false;
								// The scan stops at the first unselected item. findIt true means
								// at least one is still unselected, so the buttons are left alone.
								for (int i=0,size=mobContacts.size();i<size;i++){
									if (!mobContacts.get(i).isSelect()){
										findIt = true;	
										break;
									}
								}
								if (!findIt){//说明全部选中
									btnAllSelect.setVisibility(View.GONE);
									btnUnAllSelect.setVisibility(View.VISIBLE);
								}
							} else{
								// One untick is enough to make the list no longer fully selected.
								btnUnAllSelect.setVisibility(View.GONE);
								btnAllSelect.setVisibility(View.VISIBLE);
							}
						}
					});
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

    
	/**
	 * Static, so a holder keeps no reference to the adapter.
	 */
	private static class ViewHolder {
		TextView key;
		TextView name;
		TextView number;
		CheckBox select;
	}
	
}
