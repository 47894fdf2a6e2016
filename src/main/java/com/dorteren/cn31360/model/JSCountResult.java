package com.dorteren.cn31360.model;

import java.util.List;

public class JSCountResult {

    private int result;
    private String msg;
    private List<CountList> rows;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<CountList> getRows() {
        return rows;
    }

    public class CountList {

        private String cName;
        private String iCount;

        public String getcName() {
            return cName;
        }

        public String getiCount() {
            return iCount;
        }
    }
}
