package com.dorteren.cn31360.model;

public class JSResult {

    private int result;
    private String msg;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }
}
