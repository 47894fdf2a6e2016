/*
 * Result record holding a numeric result code, a message, a user id kept as text, a user display
 * name, an int organisation id, status text and a list of CompanyList entries, each read and set
 * through plain accessors.
 */
package com.dorteren.cn31360.model;

import java.util.List;

public class JSAuthResult {

	private int result;

	private String msg;

	/**
	 * The user id is a String even though iOrgID is an int, so user ids are compared as text.
	 */
	private String iUserID;

	private String cUserChiName;

	private int iOrgID;

	/**
	 * Null until setCompanyList is called. The setter stores the caller's list reference itself,
	 * so later changes to that list show up here.
	 */
	private List<CompanyList> CompanyList;

	public String getcStatus() {
		return cStatus;
	}

	public void setcStatus(String cStatus) {
		this.cStatus = cStatus;
	}

	private String cStatus;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getiUserID() {
		return iUserID;
	}

	public void setiUserID(String iUserID) {
		this.iUserID = iUserID;
	}

	public String getcUserChiName() {
		return cUserChiName;
	}

	public void setcUserChiName(String cUserChiName) {
		this.cUserChiName = cUserChiName;
	}

	public List<CompanyList> getCompanyList() {
		return CompanyList;
	}

	public void setCompanyList(List<CompanyList> companyList) {
		CompanyList = companyList;
	}

	public int getiOrgID() {
		return iOrgID;
	}

	public void setiOrgID(int iOrgID) {
		this.iOrgID = iOrgID;
	}
}
