/*
 * Holds one list of MsgPushList rows, stored by reference and null until setRows is called.
 */
package com.dorteren.cn31360.model;

import java.util.List;

public class JSMsgPushResult {

    private List<MsgPushList> rows;

    public List<MsgPushList> getRows() {
        return rows;
    }

    public void setRows(List<MsgPushList> rows) {
        this.rows = rows;
    }
}
