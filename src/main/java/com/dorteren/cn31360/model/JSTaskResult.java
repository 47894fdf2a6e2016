package com.dorteren.cn31360.model;

import java.util.List;

public class JSTaskResult {

    private int result;
    private String msg;
    private List<TaskList> rows;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<TaskList> getRows() {
        return rows;
    }
}
