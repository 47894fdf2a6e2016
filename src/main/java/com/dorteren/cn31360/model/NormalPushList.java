/*
 * Carries one push entry with an id, type, push message id, title, content, date string and user
 * id, each exposed by a plain getter and setter.
 */
package com.dorteren.cn31360.model;

public class NormalPushList {

    private int iID;
    private int iType;
    /**
     * Like the other ints here, this reads 0 if it is never set.
     */
    private int iPushMsgId;
    private String cTitle;
    private String cContent;
    /**
     * The date is held as text with no format check; it stays null until setdDate is called.
     */
    private String dDate;
    private int iUserID;

    public int getiID() {
        return iID;
    }

    public void setiID(int iID) {
        this.iID = iID;
    }

    public int getiType() {
        return iType;
    }

    public void setiType(int iType) {
        this.iType = iType;
    }

    public int getiPushMsgId() {
        return iPushMsgId;
    }

    public void setiPushMsgId(int iPushMsgId) {
        this.iPushMsgId = iPushMsgId;
    }

    public String getcTitle() {
        return cTitle;
    }

    public void setcTitle(String cTitle) {
        this.cTitle = cTitle;
    }

    public String getcContent() {
        return cContent;
    }

    public void setcContent(String cContent) {
        this.cContent = cContent;
    }

    public String getdDate() {
        return dDate;
    }

    public void setdDate(String dDate) {
        this.dDate = dDate;
    }

    public int getiUserID() {
        return iUserID;
    }

    public void setiUserID(int iUserID) {
        this.iUserID = iUserID;
    }
}
