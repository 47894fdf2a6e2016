/*
 * Holds one push record: an int type, a message string and a user id. The ints read 0 and cMsg
 * reads null until their setters run, and no setter checks its value.
 */
package com.dorteren.cn31360.model;

public class JSPushResult {

    private int iType;
    private String cMsg;
    private int iUserID;

    public int getiType() {
        return iType;
    }

    public void setiType(int iType) {
        this.iType = iType;
    }

    public String getcMsg() {
        return cMsg;
    }

    public void setcMsg(String cMsg) {
        this.cMsg = cMsg;
    }

    public int getiUserID() {
        return iUserID;
    }

    public void setiUserID(int iUserID) {
        this.iUserID = iUserID;
    }
}
