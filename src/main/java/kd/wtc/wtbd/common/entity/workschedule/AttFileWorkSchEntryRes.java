/*
 * Result of AttFileWorkScheduleService.queryAttFileWorkSchEntry. A success carries one entry per
 * requested day and the shifts (id, name, number) those entries use; a failure, made by fial,
 * carries only the message. The setters return this so a result can be built in one chain.
 */
package kd.wtc.wtbd.common.entity.workschedule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 考勤档案工作日程表明细查询结果
 */
public class AttFileWorkSchEntryRes {

    private boolean success;

    private String message;

    private List<DynamicObject> shiftInfos;

    private List<WorkScheduleNewEntry> workScheduleNewEntries;

    /**
     * 失败结果（方法名沿用调用方的拼写）
     */
    public static AttFileWorkSchEntryRes fial(String message) {
        AttFileWorkSchEntryRes res = new AttFileWorkSchEntryRes();
        res.success = false;
        res.message = message;
        return res;
    }

    public boolean isSuccess() {
        return success;
    }

    public AttFileWorkSchEntryRes setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public List<DynamicObject> getShiftInfos() {
        return shiftInfos;
    }

    public AttFileWorkSchEntryRes setShiftInfos(List<DynamicObject> shiftInfos) {
        this.shiftInfos = shiftInfos;
        return this;
    }

    public List<WorkScheduleNewEntry> getWorkScheduleNewEntries() {
        return workScheduleNewEntries;
    }

    public AttFileWorkSchEntryRes setWorkScheduleNewEntries(List<WorkScheduleNewEntry> workScheduleNewEntries) {
        this.workScheduleNewEntries = workScheduleNewEntries;
        return this;
    }
}
