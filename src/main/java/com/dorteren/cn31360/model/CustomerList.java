/*
 * Getter-and-setter record for one customer: a numeric id plus text fields for code, name, state
 * and level descriptions, phone, fax, province, city, district and address, staff size, industry,
 * an attached file name and URL, owner, a mobile number and an ownership flag. Every field except
 * the id is a String and starts null, so code that shows or compares these values must handle
 * null. The id is an int and reads 0 until it is set.
 */
package com.dorteren.cn31360.model;

public class CustomerList {

	/**
	 * This is the only primitive field, so a record that was never filled in reports id 0 rather
	 * than null.
	 */
	private int iCustomerID;

	private String cCode;
	private String cName;
	private String cStateDesc;
	private String cLevelDesc;
	private String cTel;
	private String cFax;
	private String cProvinceName;
	private String cCityName;
	private String cDistrictName;
	private String cAddress;
	private String cStaffSizeDesc;
	private String cIndustryName;
	private String cFileName;
	/**
	 * The URL is stored as given; this class does no path joining or validation.
	 */
	private String cFileUrl;
	private String cOwner;
	private String cCMobile;
	/**
	 * Kept as text, not as a boolean, so it holds whatever string was stored. Any test must
	 * compare strings, and an unset value is null.
	 */
	private String bIsOwner;

	public int getiCustomerID() {
		return this.iCustomerID;
	}

	public void setiCustomerID(int iCustomerID) {
		this.iCustomerID = iCustomerID;
	}

	public String getcCode() {
		return cCode;
	}

	public void setcCode(String cCode) {
		this.cCode = cCode;
	}

	public String getcName() {
		return cName;
	}

	public void setcName(String cName) {
		this.cName = cName;
	}

	public String getcStateDesc() {
		return cStateDesc;
	}

	public void setcStateDesc(String cStateDesc) {
		this.cStateDesc = cStateDesc;
	}

	public String getcLevelDesc() {
		return cLevelDesc;
	}

	public void setcLevelDesc(String cLevelDesc) {
		this.cLevelDesc = cLevelDesc;
	}

	public String getcTel() {
		return cTel;
	}

	public void setcTel(String cTel) {
		this.cTel = cTel;
	}

	public String getcFax() {
		return cFax;
	}

	public void setcFax(String cFax) {
		this.cFax = cFax;
	}

	public String getcProvinceName() {
		return cProvinceName;
	}

	public void setcProvinceName(String cProvinceName) {
		this.cProvinceName = cProvinceName;
	}

	public String getcCityName() {
		return cCityName;
	}

	public void setcCityName(String cCityName) {
		this.cCityName = cCityName;
	}

	public String getcDistrictName() {
		return cDistrictName;
	}

	public void setcDistrictName(String cDistrictName) {
		this.cDistrictName = cDistrictName;
	}

	public String getcAddress() {
		return cAddress;
	}

	public void setcAddress(String cAddress) {
		this.cAddress = cAddress;
	}

	public String getcStaffSizeDesc() {
		return cStaffSizeDesc;
	}

	public void setcStaffSizeDesc(String cStaffSizeDesc) {
		this.cStaffSizeDesc = cStaffSizeDesc;
	}

	public String getcIndustryName() {
		return cIndustryName;
	}

	public void setcIndustryName(String cIndustryName) {
		this.cIndustryName = cIndustryName;
	}

	public String getcFileName() {
		return cFileName;
	}

	public void setcFileName(String cFileName) {
		this.cFileName = cFileName;
	}

	public String getcFileUrl() {
		return cFileUrl;
	}

	public void setcFileUrl(String cFileUrl) {
		this.cFileUrl = cFileUrl;
	}

	public String getcOwner() {
		return cOwner;
	}

	public void setcOwner(String cOwner) {
		this.cOwner = cOwner;
	}

	public String getcCMobile() {
		return cCMobile;
	}

	public void setcCMobile(String cCMobile) {
		this.cCMobile = cCMobile;
	}

	public String getbIsOwner() {
		return bIsOwner;
	}

	public void setbIsOwner(String bIsOwner) {
		this.bIsOwner = bIsOwner;
	}

}
