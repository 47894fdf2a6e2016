/*
 * Describes one customer row: numeric id, code, name, state and intent text, phone and fax,
 * province, city, district and street address, staff size and industry, an attached file name and
 * URL, a contact person and mobile, an owner name and an owner flag. Each getter returns its field
 * and each setter replaces it, with no checks or conversions.
 */
package com.dorteren.cn31360.model;

public class PotCusList {

    /**
     * The only numeric field: it reads 0 until setiCustomerID runs, while every String field below
     * reads null.
     */
    private int iCustomerID;
    private String cCode;
    private String cName;
    private String cStateDesc;
    private String cIntentDesc;
    /**
     * Phone, fax and mobile numbers are kept as free text, so no digit or length rules apply here.
     */
    private String cTel;
    private String cFax;
    /**
     * Province, city and district are independent Strings; nothing here checks that the city
     * belongs to the province or the district to the city.
     */
    private String cProvinceName;
    private String cCityName;
    private String cDistrictName;
    private String cAddress;
    private String cStaffSizeDesc;
    private String cIndustryName;
    /**
     * File name and URL are set separately, so one may be present while the other is null.
     */
    private String cFileName;
    private String cFileUrl;
    private String cContacter;
    private String cCMobile;
    private String cOwner;    // 负责人
    /**
     * As in OppList, the owner flag is text rather than a boolean, so callers must compare its
     * string value to test ownership.
     */
    private String bIsOwner;  // 是否是负责人

    public int getiCustomerID() {
        return iCustomerID;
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

    public String getcIntentDesc() {
        return cIntentDesc;
    }

    public void setcIntentDesc(String cIntentDesc) {
        this.cIntentDesc = cIntentDesc;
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

    public String getcContacter() {
        return cContacter;
    }

    public void setcContacter(String cContacter) {
        this.cContacter = cContacter;
    }

    public String getcCMobile() {
        return cCMobile;
    }

    public void setcCMobile(String cCMobile) {
        this.cCMobile = cCMobile;
    }

    public String getcOwner() {
        return cOwner;
    }

    public void setcOwner(String cOwner) {
        this.cOwner = cOwner;
    }

    public String getbIsOwner() {
        return bIsOwner;
    }

    public void setbIsOwner(String bIsOwner) {
        this.bIsOwner = bIsOwner;
    }
}
