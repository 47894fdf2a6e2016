/*
 * Getter-and-setter record for one invitation entry: an int id and text name, keyword, site, start
 * and end dates, and status, priority, type and related record descriptions. It has the InvList
 * fields except the remark, and nothing here converts between the two.
 */
package com.dorteren.cn31360.model;

public class InvitationPushList {

	/**
	 * Primitive id that is 0 until set, unlike the text fields, which start null.
	 */
	private int iInvitationID;

	private String cInvitationName;

	private String cKeyword;

	private String cSite;

	/**
	 * The dates stay as raw strings; no parsing or ordering check happens here.
	 */
	private String dStartDate;

	private String dEndDate;

	private String cStatusDesc;

	private String cPriorityDesc;

	private String cTypeDesc;

	private String cRefRecordName;

	public int getiInvitationID() {
		return iInvitationID;
	}

	public void setiInvitationID(int iInvitationID) {
		this.iInvitationID = iInvitationID;
	}

	public String getcInvitationName() {
		return cInvitationName;
	}

	public void setcInvitationName(String cInvitationName) {
		this.cInvitationName = cInvitationName;
	}

	public String getcKeyword() {
		return cKeyword;
	}

	public void setcKeyword(String cKeyword) {
		this.cKeyword = cKeyword;
	}

	public String getcSite() {
		return cSite;
	}

	public void setcSite(String cSite) {
		this.cSite = cSite;
	}

	public String getdStartDate() {
		return dStartDate;
	}

	public void setdStartDate(String dStartDate) {
		this.dStartDate = dStartDate;
	}

	public String getdEndDate() {
		return dEndDate;
	}

	public void setdEndDate(String dEndDate) {
		this.dEndDate = dEndDate;
	}

	public String getcStatusDesc() {
		return cStatusDesc;
	}

	public void setcStatusDesc(String cStatusDesc) {
		this.cStatusDesc = cStatusDesc;
	}

	public String getcPriorityDesc() {
		return cPriorityDesc;
	}

	public void setcPriorityDesc(String cPriorityDesc) {
		this.cPriorityDesc = cPriorityDesc;
	}

	public String getcTypeDesc() {
		return cTypeDesc;
	}

	public void setcTypeDesc(String cTypeDesc) {
		this.cTypeDesc = cTypeDesc;
	}

	public String getcRefRecordName() {
		return cRefRecordName;
	}

	public void setcRefRecordName(String cRefRecordName) {
		this.cRefRecordName = cRefRecordName;
	}

}
