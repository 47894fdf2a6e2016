package com.dorteren.cn31360.model;

import java.util.List;

public class JSOppResult {

    private int result;
    private String msg;
    private List<OppList> rows;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<OppList> getRows() {
        return rows;
    }
}
