package com.dorteren.cn31360.model;

import java.util.List;

public class JSCustomerResult {

    private int result;
    private String msg;
    private List<CustomerList> rows;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<CustomerList> getRows() {
        return rows;
    }
}
