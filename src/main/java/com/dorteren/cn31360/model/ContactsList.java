package com.dorteren.cn31360.model;

public class ContactsList {

    private int iContactID;
    private String cName;
    private String cMobile;
    private String cCustomerName;
    private String cFileUrl;
    private String cFileName;

    public int getiContactID() {
        return iContactID;
    }

    public String getcName() {
        return cName;
    }

    public String getcMobile() {
        return cMobile;
    }

    public String getcCustomerName() {
        return cCustomerName;
    }

    public String getcFileUrl() {
        return cFileUrl;
    }

    public String getcFileName() {
        return cFileName;
    }
}
