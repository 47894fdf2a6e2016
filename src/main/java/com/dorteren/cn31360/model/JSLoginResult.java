package com.dorteren.cn31360.model;

/** The login reply: a session, and the same update offer as JSUpdateResult. */
public class JSLoginResult extends JSUpdateResult {

    private int Session;

    public int getSession() {
        return Session;
    }
}
