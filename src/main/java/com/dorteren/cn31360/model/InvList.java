/*
 * Getter-and-setter record for one invitation: an int id plus text name, status, priority,
 * keyword, site, type, related record name, remark and start and end dates. It has the
 * InvitationPushList fields plus a remark, and neither class converts to the other.
 */
package com.dorteren.cn31360.model;

public class InvList {

	/**
	 * This is the only non-String field, and it reads 0 until set.
	 */
	private int iInvitationID;

	private String cInvitationName;

	private String cStatusDesc;

	private String cPriorityDesc;

	private String cKeyword;

	private String cSite;

	private String cTypeDesc;

	private String cRefRecordName;

	private String cRemark;

	/**
	 * Both dates are plain strings with no parsing, and nothing in this class checks that the
	 * start comes before the end.
	 */
	private String dStartDate;

	private String dEndDate;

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

	public String getcRemark() {
		return cRemark;
	}

	public void setcRemark(String cRemark) {
		this.cRemark = cRemark;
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

}
