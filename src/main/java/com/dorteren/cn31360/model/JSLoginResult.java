package com.dorteren.cn31360.model;

public class JSLoginResult {

    private int result;
    private int Session;
    private String UpdateContent;
    private int ClientVer;
    private String ClientUrl;
    private int ForceUpdate;

    public int getResult() {
        return result;
    }

    public int getSession() {
        return Session;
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
