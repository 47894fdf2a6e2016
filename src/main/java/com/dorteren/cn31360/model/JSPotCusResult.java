package com.dorteren.cn31360.model;

import java.util.List;

public class JSPotCusResult {

    private int result;
    private String msg;
    private List<PotCusList> rows;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<PotCusList> getRows() {
        return rows;
    }
}
