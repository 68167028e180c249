/*
 * One assignment range to check in AttFileWorkScheduleService.checkAttFileWorkSchedule: the work
 * schedule assigned and the inclusive range it must cover. A latest request (the file's open,
 * current assignment) is not checked against the schedule's generated end.
 */
package kd.wtc.wtbd.common.entity.workschedule;

import java.util.Date;

/**
 * 考勤档案工作日程表校验请求
 */
public class AttFileWorkSchCheckReq {

    private Long scheduleId;

    private Date startDate;

    private Date endDate;

    /**
     * 是否最新一段（为 true 时不校验生成截止日期）
     */
    private boolean latest;

    public Long getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean getLatest() {
        return latest;
    }

    public void setLatest(boolean latest) {
        this.latest = latest;
    }
}
