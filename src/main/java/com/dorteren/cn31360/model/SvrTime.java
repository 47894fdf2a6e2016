/*
 * Holds one time value as a String; the setter assigns the capitalised field Time, which the
 * lowercase parameter does not shadow.
 */
package com.dorteren.cn31360.model;

public class SvrTime {

    private String Time;

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }
}
