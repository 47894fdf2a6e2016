package com.dorteren.cn31360.model;

/**
 * One call-log entry. type holds the drawable id of the call's icon (in, out or missed), date
 * the text shown.
 */
public class CallLog {

    private int id;

    private String name;

    private String number;

    private int type;

    private String date;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
