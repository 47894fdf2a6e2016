package com.dorteren.cn31360.model;

import java.util.List;

public class JSReplyResult {

    private int result;
    private String msg;
    private List<ReplyList> rows;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<ReplyList> getRows() {
        return rows;
    }
}
