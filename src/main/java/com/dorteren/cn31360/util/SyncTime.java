/*
 * Defines the callback for a fetched server time or an error code.
 */
package com.dorteren.cn31360.util;

import java.util.Date;

/**
 * 与服务器同步时间的回调
 */
public class SyncTime {

    public interface OnSyncTime {
        void onSyncSuccess(Date serverTime);

        void onSyncError(int errorCode, Exception ex);
    }
}
