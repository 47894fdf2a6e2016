/*
 * Data holder that pairs an int organisation id with its name; JSAuthResult holds a list of these.
 */
package com.dorteren.cn31360.model;

public class CompanyList {
	
	private int iOrgID;
			
	private String cName;

	public int getiOrgID() {
		return iOrgID;
	}

	public void setiOrgID(int iOrgID) {
		this.iOrgID = iOrgID;
	}

	public String getcName() {
		return cName;
	}

	public void setcName(String cName) {
		this.cName = cName;
	}

}
