package com.dorteren.cn31360.model;

/**
 * A phone-book contact. The text fields start empty, never null; key is the letter header shown
 * above the first contact of each initial ("" for the others); select is the import checkbox.
 */
public class MobContact {

    private String contactId = "";

    private String key = "";

    private String org = "";

    private String name = "";

    private String mobile = "";

    private String phone = "";

    private String fax = "";

    private String email = "";

    private String address = "";

    private boolean select;

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
