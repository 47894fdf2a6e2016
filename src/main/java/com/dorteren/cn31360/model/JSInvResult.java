package com.dorteren.cn31360.model;

import java.util.List;

public class JSInvResult {

    private int result;
    private String msg;
    private List<InvList> rows;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<InvList> getRows() {
        return rows;
    }
}
