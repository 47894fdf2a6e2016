/*
 * Describes one opportunity row: numeric id, code and name, customer name, text for state, stage
 * and source, a probability, a related record name, price guide name, free description, owner name
 * and an owner flag. The accessors only read and replace fields.
 */
package com.dorteren.cn31360.model;

public class OppList {

    private int iOpportunityID;
    private String cCode;
    private String cName;
    private String cCustomerName;
    /**
     * These three are plain Strings, and no fixed set of values is enforced on them here.
     */
    private String cStateDesc;
    private String cStageDesc;
    /**
     * Probability is a String, not a number, so any arithmetic or range check needs the caller to
     * parse it and to handle a null or non-numeric value.
     */
    private String fProbability;
    private String cSourceDesc;
    private String cRefRecordName;
    private String cPriceGuideName;
    private String cDescription;
    private String cOwner;      // 负责人
    /**
     * The owner flag is a String rather than a boolean, so a caller must compare its text to
     * decide ownership; null means it was never set.
     */
    private String bIsOwner;     // 是否是负责人

    public int getiOpportunityID() {
        return iOpportunityID;
    }

    public void setiOpportunityID(int iOpportunityID) {
        this.iOpportunityID = iOpportunityID;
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

    public String getcCustomerName() {
        return cCustomerName;
    }

    public void setcCustomerName(String cCustomerName) {
        this.cCustomerName = cCustomerName;
    }

    public String getcStateDesc() {
        return cStateDesc;
    }

    public void setcStateDesc(String cStateDesc) {
        this.cStateDesc = cStateDesc;
    }

    public String getcStageDesc() {
        return cStageDesc;
    }

    public void setcStageDesc(String cStageDesc) {
        this.cStageDesc = cStageDesc;
    }

    public String getfProbability() {
        return fProbability;
    }

    public void setfProbability(String fProbability) {
        this.fProbability = fProbability;
    }

    public String getcSourceDesc() {
        return cSourceDesc;
    }

    public void setcSourceDesc(String cSourceDesc) {
        this.cSourceDesc = cSourceDesc;
    }

    public String getcRefRecordName() {
        return cRefRecordName;
    }

    public void setcRefRecordName(String cRefRecordName) {
        this.cRefRecordName = cRefRecordName;
    }

    public String getcPriceGuideName() {
        return cPriceGuideName;
    }

    public void setcPriceGuideName(String cPriceGuideName) {
        this.cPriceGuideName = cPriceGuideName;
    }

    public String getcDescription() {
        return cDescription;
    }

    public void setcDescription(String cDescription) {
        this.cDescription = cDescription;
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
