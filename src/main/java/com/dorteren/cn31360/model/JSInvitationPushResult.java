/*
 * Holds one list of InvitationPushList rows, stored by reference and null until setRows is called.
 */
package com.dorteren.cn31360.model;

import java.util.List;

public class JSInvitationPushResult {

    private List<InvitationPushList> rows;

    public List<InvitationPushList> getRows() {
        return rows;
    }

    public void setRows(List<InvitationPushList> rows) {
        this.rows = rows;
    }
}
