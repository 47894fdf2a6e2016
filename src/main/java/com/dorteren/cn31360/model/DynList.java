/*
 * Getter-and-setter record for one posted entry: post and comment ids, type and system type codes,
 * praise and reply counts, creation time, author display name, object code, file URL, content, a
 * praise flag and the creator id. The numeric fields are ints that start at 0, and the text
 * fields, including the creation time, start null.
 */
package com.dorteren.cn31360.model;

public class DynList {

	private int iPostID;

	private int iType;

	private int iSysType;

	/**
	 * The counts are plain ints with no bound enforced, so the setters accept any value, including
	 * negatives.
	 */
	private int iPraiseCount;

	/**
	 * Held as text exactly as given; no date parsing or format check happens here.
	 */
	private String dCreationDt;

	private String cUserChiName;

	private String cObjectCode;

	private String cFileUrl;

	private String cContent;

	private int iReplyCount;

	private int iCommentID;

	/**
	 * A String, not a boolean, so it is null until set and any test must compare text.
	 */
	private String bIsPraise;

	private int iCreatedBy;

	public int getiPostID() {
		return iPostID;
	}

	public void setiPostID(int iPostID) {
		this.iPostID = iPostID;
	}

	public int getiType() {
		return iType;
	}

	public void setiType(int iType) {
		this.iType = iType;
	}

	public int getiSysType() {
		return iSysType;
	}

	public void setiSysType(int iSysType) {
		this.iSysType = iSysType;
	}

	public int getiPraiseCount() {
		return iPraiseCount;
	}

	public void setiPraiseCount(int iPraiseCount) {
		this.iPraiseCount = iPraiseCount;
	}

	public String getdCreationDt() {
		return dCreationDt;
	}

	public void setdCreationDt(String dCreationDt) {
		this.dCreationDt = dCreationDt;
	}

	public String getcUserChiName() {
		return cUserChiName;
	}

	public void setcUserChiName(String cUserChiName) {
		this.cUserChiName = cUserChiName;
	}

	public String getcObjectCode() {
		return cObjectCode;
	}

	public void setcObjectCode(String cObjectCode) {
		this.cObjectCode = cObjectCode;
	}

	public String getcFileUrl() {
		return cFileUrl;
	}

	public void setcFileUrl(String cFileUrl) {
		this.cFileUrl = cFileUrl;
	}

	public String getcContent() {
		return cContent;
	}

	public void setcContent(String cContent) {
		this.cContent = cContent;
	}

	public int getiReplyCount() {
		return iReplyCount;
	}

	public void setiReplyCount(int iReplyCount) {
		this.iReplyCount = iReplyCount;
	}

	public int getiCommentID() {
		return iCommentID;
	}

	public void setiCommentID(int iCommentID) {
		this.iCommentID = iCommentID;
	}

	public String getbIsPraise() {
		return bIsPraise;
	}

	public void setbIsPraise(String bIsPraise) {
		this.bIsPraise = bIsPraise;
	}

	public int getiCreatedBy() {
		return iCreatedBy;
	}

	public void setiCreatedBy(int iCreatedBy) {
		this.iCreatedBy = iCreatedBy;
	}

}
