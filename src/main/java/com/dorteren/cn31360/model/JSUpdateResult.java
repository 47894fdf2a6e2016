package com.dorteren.cn31360.model;

public class JSUpdateResult {

    private int result;
    private String msg;
    private String UpdateContent;
    private int ClientVer;
    private String ClientUrl;
    private int ForceUpdate;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public String getUpdateContent() {
        return UpdateContent;
    }

    public int getClientVer() {
        return ClientVer;
    }

    public String getClientUrl() {
        return ClientUrl;
    }

    public int getForceUpdate() {
        return ForceUpdate;
    }
}
