/*
 * Holds an int result code, a message and a list of UploadFileList entries, each pairing a server
 * id with a file name. The list is kept by reference, so later changes the caller makes to it show
 * through getRows.
 */
package com.dorteren.cn31360.model;

import java.util.List;

public class JSUploadFileResult {

    private int result;
    private String msg;
    private List<UploadFileList> rows;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<UploadFileList> getRows() {
        return rows;
    }

    public void setRows(List<UploadFileList> rows) {
        this.rows = rows;
    }

    /**
     * A non-static inner class: each instance is bound to an enclosing JSUploadFileResult, so code
     * outside must create it through an outer instance, as in outer.new UploadFileList().
     */
    public class UploadFileList {

        private int iServerID;
        private String cFileName;

        public int getiServerID() {
            return iServerID;
        }

        public void setiServerID(int iServerID) {
            this.iServerID = iServerID;
        }

        public String getcFileName() {
            return cFileName;
        }

        public void setcFileName(String cFileName) {
            this.cFileName = cFileName;
        }
    }
}
