package com.dorteren.cn31360.model;

import java.util.List;

public class JSContactsResult {

    private int result;
    private String msg;
    private List<ContactsList> rows;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<ContactsList> getRows() {
        return rows;
    }
}
