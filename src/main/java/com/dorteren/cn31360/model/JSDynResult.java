package com.dorteren.cn31360.model;

import java.util.List;

public class JSDynResult {

    private int result;
    private String msg;
    private List<DynList> rows;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<DynList> getRows() {
        return rows;
    }
}
