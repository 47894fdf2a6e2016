/*
 * Describes one task row: numeric id, name, approve status, priority text, numeric status with its
 * description, keyword, type text, related record name, designator and executor names, and start
 * and end dates. The accessors only read and replace fields. TaskPushList declares the same fields
 * and accessors, so a change to one class is not reflected in the other.
 */
package com.dorteren.cn31360.model;

public class TaskList {

    private int iTaskID;
    private String cTaskName;     // 任务名称
    /**
     * Stored as a bare int with no range enforced; 0 is both the default and a possible value.
     */
    private int iApproveStatus;   // 任务状态
    private String cPriorityDesc; // 优先级
    /**
     * The numeric status and cStatusDesc below are set independently, so nothing keeps the text in
     * step with the number.
     */
    private int iStatus;          // 进度
    private String cStatusDesc;   // 任务进度描述
    private String cKeyword;      // 关键字
    private String cTypeDesc;     // 任务类型
    private String cRefRecordName; // 关联对象名称
    /**
     * The designator and executor are held by name only, with no ids, so two people with the same
     * name cannot be told apart here.
     */
    private String cDesignatorName; // 指派人
    private String cExecutorName; // 执行人
    /**
     * Start and end dates are Strings; nothing here parses them or checks that the end is not
     * before the start.
     */
    private String dStartDate;    // 开始日期
    private String dEndDate;      // 结束日期

    public int getiTaskID() {
        return iTaskID;
    }

    public void setiTaskID(int iTaskID) {
        this.iTaskID = iTaskID;
    }

    public String getcTaskName() {
        return cTaskName;
    }

    public void setcTaskName(String cTaskName) {
        this.cTaskName = cTaskName;
    }

    public int getiApproveStatus() {
        return iApproveStatus;
    }

    public void setiApproveStatus(int iApproveStatus) {
        this.iApproveStatus = iApproveStatus;
    }

    public String getcPriorityDesc() {
        return cPriorityDesc;
    }

    public void setcPriorityDesc(String cPriorityDesc) {
        this.cPriorityDesc = cPriorityDesc;
    }

    public int getiStatus() {
        return iStatus;
    }

    public void setiStatus(int iStatus) {
        this.iStatus = iStatus;
    }

    public String getcStatusDesc() {
        return cStatusDesc;
    }

    public void setcStatusDesc(String cStatusDesc) {
        this.cStatusDesc = cStatusDesc;
    }

    public String getcKeyword() {
        return cKeyword;
    }

    public void setcKeyword(String cKeyword) {
        this.cKeyword = cKeyword;
    }

    public String getcTypeDesc() {
        return cTypeDesc;
    }

    public void setcTypeDesc(String cTypeDesc) {
        this.cTypeDesc = cTypeDesc;
    }

    public String getcRefRecordName() {
        return cRefRecordName;
    }

    public void setcRefRecordName(String cRefRecordName) {
        this.cRefRecordName = cRefRecordName;
    }

    public String getcDesignatorName() {
        return cDesignatorName;
    }

    public void setcDesignatorName(String cDesignatorName) {
        this.cDesignatorName = cDesignatorName;
    }

    public String getcExecutorName() {
        return cExecutorName;
    }

    public void setcExecutorName(String cExecutorName) {
        this.cExecutorName = cExecutorName;
    }

    public String getdStartDate() {
        return dStartDate;
    }

    public void setdStartDate(String dStartDate) {
        this.dStartDate = dStartDate;
    }

    public String getdEndDate() {
        return dEndDate;
    }

    public void setdEndDate(String dEndDate) {
        this.dEndDate = dEndDate;
    }
}
