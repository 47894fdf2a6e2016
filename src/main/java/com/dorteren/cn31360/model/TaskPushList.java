/*
 * Carries one task entry with the same fields as TaskList: id, name, approve status, priority,
 * status and its description, keyword, type, related record, designator, executor, and a start and
 * end date. The two classes share no supertype, so code that handles both must copy between them
 * field by field.
 */
package com.dorteren.cn31360.model;

public class TaskPushList {

    /**
     * The ints here read 0 and the Strings read null until their setters run.
     */
    private int iTaskID;
    private String cTaskName;     // 任务名称
    private int iApproveStatus;   // 任务状态
    private String cPriorityDesc; // 优先级
    /**
     * Kept apart from cStatusDesc; setting one does not update the other, so callers must set both
     * to keep them consistent.
     */
    private int iStatus;          // 进度
    private String cStatusDesc;   // 任务进度描述
    private String cKeyword;      // 关键字
    private String cTypeDesc;     // 任务类型
    /**
     * Only a display name for the related record is stored, not its id or type.
     */
    private String cRefRecordName; // 关联对象名称
    private String cDesignatorName; // 指派人
    private String cExecutorName; // 执行人
    /**
     * Both dates are unparsed Strings, so an end date earlier than the start passes through
     * unchanged.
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
