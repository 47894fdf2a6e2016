/*
 * Describes one reply: its id, praise count, the post and comment ids it links to, the creator's
 * id, update and creation times, the content and the creator's name.
 */
package com.dorteren.cn31360.model;

public class ReplyList {

    private int iReplyID;
    /**
     * The count is stored as given; nothing here increments it or stops it going negative.
     */
    private int iPraiseCount;
    private int iPostID;
    private int iCreatedBy;
    /**
     * Post and comment ids are separate ints that both read 0 if unset, so 0 cannot mark a missing
     * link on its own.
     */
    private int iCommentID;
    /**
     * Both timestamps are Strings, so ordering replies by time needs the caller to parse them.
     */
    private String dUpdateDt;
    private String dCreationDt;
    private String cContent;
    private String cUserChiName;

    public int getiReplyID() {
        return iReplyID;
    }

    public void setiReplyID(int iReplyID) {
        this.iReplyID = iReplyID;
    }

    public int getiPraiseCount() {
        return iPraiseCount;
    }

    public void setiPraiseCount(int iPraiseCount) {
        this.iPraiseCount = iPraiseCount;
    }

    public int getiPostID() {
        return iPostID;
    }

    public void setiPostID(int iPostID) {
        this.iPostID = iPostID;
    }

    public int getiCreatedBy() {
        return iCreatedBy;
    }

    public void setiCreatedBy(int iCreatedBy) {
        this.iCreatedBy = iCreatedBy;
    }

    public int getiCommentID() {
        return iCommentID;
    }

    public void setiCommentID(int iCommentID) {
        this.iCommentID = iCommentID;
    }

    public String getdUpdateDt() {
        return dUpdateDt;
    }

    public void setdUpdateDt(String dUpdateDt) {
        this.dUpdateDt = dUpdateDt;
    }

    public String getdCreationDt() {
        return dCreationDt;
    }

    public void setdCreationDt(String dCreationDt) {
        this.dCreationDt = dCreationDt;
    }

    public String getcContent() {
        return cContent;
    }

    public void setcContent(String cContent) {
        this.cContent = cContent;
    }

    public String getcUserChiName() {
        return cUserChiName;
    }

    public void setcUserChiName(String cUserChiName) {
        this.cUserChiName = cUserChiName;
    }
}
