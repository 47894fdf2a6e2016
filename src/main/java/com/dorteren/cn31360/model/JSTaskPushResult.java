/*
 * Holds one list of TaskPushList rows, stored by reference and null until setRows is called.
 */
package com.dorteren.cn31360.model;

import java.util.List;

public class JSTaskPushResult {

    private List<TaskPushList> rows;

    public List<TaskPushList> getRows() {
        return rows;
    }

    public void setRows(List<TaskPushList> rows) {
        this.rows = rows;
    }
}
