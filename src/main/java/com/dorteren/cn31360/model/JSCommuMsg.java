package com.dorteren.cn31360.model;

import java.util.List;

public class JSCommuMsg {

    private int result;
    private String msg;
    private List<CommuMsg> rows;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<CommuMsg> getRows() {
        return rows;
    }
}
