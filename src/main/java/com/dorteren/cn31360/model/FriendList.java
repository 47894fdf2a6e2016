/*
 * Record of one user: an int id, a display name and a mobile number, read and set through plain
 * accessors. The strings start null and the id starts at 0.
 */
package com.dorteren.cn31360.model;

public class FriendList {
	
	private int iUserID;
	
	private String cUserChiName;
	
	private String cMobileNO;

	public int getiUserID() {
		return iUserID;
	}

	public void setiUserID(int iUserID) {
		this.iUserID = iUserID;
	}

	public String getcUserChiName() {
		return cUserChiName;
	}

	public void setcUserChiName(String cUserChiName) {
		this.cUserChiName = cUserChiName;
	}

	public String getcMobileNO() {
		return cMobileNO;
	}

	public void setcMobileNO(String cMobileNO) {
		this.cMobileNO = cMobileNO;
	}
	

}
