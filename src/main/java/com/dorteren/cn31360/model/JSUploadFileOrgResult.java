package com.dorteren.cn31360.model;

import java.util.List;

public class JSUploadFileOrgResult {

    private int result;
    private String msg;
    private List<UploadFileOrgList> rows;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<UploadFileOrgList> getRows() {
        return rows;
    }

    public class UploadFileOrgList {

        private int iAttachmentID;

        public int getiAttachmentID() {
            return iAttachmentID;
        }
    }
}
