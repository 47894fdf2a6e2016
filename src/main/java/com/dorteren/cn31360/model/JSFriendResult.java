package com.dorteren.cn31360.model;

import java.util.List;

public class JSFriendResult {

    private int result;
    private String msg;
    private List<FriendList> rows;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<FriendList> getRows() {
        return rows;
    }
}
