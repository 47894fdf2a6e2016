/*
 * Carries one message entry: an int id, title, short and full text, creator name, creation time,
 * and int receive type, status, type and organisation id. Every accessor reads or replaces its
 * field directly, with no validation.
 */
package com.dorteren.cn31360.model;

public class MsgPushList {

    private int iID;
    private String cTitle;
    private String cSimple;
    private String cContent;
    private String cCreatedByName;
    /**
     * The creation time is kept as a String, so no format is checked or parsed here; any
     * comparison or sorting by date needs parsing by the caller.
     */
    private String dCreationDt;
    /**
     * This int and the three below default to 0 when never set, so 0 cannot be told apart from a
     * missing value.
     */
    private int iRecvType;
    private int iStatus;
    private int iType;
    private int iOrgID;

    public int getiID() {
        return iID;
    }

    public void setiID(int iID) {
        this.iID = iID;
    }

    public String getcTitle() {
        return cTitle;
    }

    public void setcTitle(String cTitle) {
        this.cTitle = cTitle;
    }

    public String getcSimple() {
        return cSimple;
    }

    public void setcSimple(String cSimple) {
        this.cSimple = cSimple;
    }

    public String getcContent() {
        return cContent;
    }

    public void setcContent(String cContent) {
        this.cContent = cContent;
    }

    public String getcCreatedByName() {
        return cCreatedByName;
    }

    public void setcCreatedByName(String cCreatedByName) {
        this.cCreatedByName = cCreatedByName;
    }

    public String getdCreationDt() {
        return dCreationDt;
    }

    public void setdCreationDt(String dCreationDt) {
        this.dCreationDt = dCreationDt;
    }

    public int getiRecvType() {
        return iRecvType;
    }

    public void setiRecvType(int iRecvType) {
        this.iRecvType = iRecvType;
    }

    public int getiStatus() {
        return iStatus;
    }

    public void setiStatus(int iStatus) {
        this.iStatus = iStatus;
    }

    public int getiType() {
        return iType;
    }

    public void setiType(int iType) {
        this.iType = iType;
    }

    public int getiOrgID() {
        return iOrgID;
    }

    public void setiOrgID(int iOrgID) {
        this.iOrgID = iOrgID;
    }
}
