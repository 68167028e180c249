/*
 * One day of a work schedule: the work date (and its display text), the date type, the date
 * property (date attribute), the shift (its boid), the holidays of the day as one comma-separated
 * id string such as "11,12", and who last modified the day and when. An id of 0 means none.
 */
package kd.wtc.wtbd.common.entity.workschedule;

import java.util.Date;

/**
 * 工作日程表日明细
 */
public class WorkScheduleNewEntry {

    private Date workDate;

    private String workDateStr;

    private long dateTypeId;

    private long datePropertyId;

    private long shiftId;

    /**
     * 节假日ID，多个以逗号分隔
     */
    private String holidayId;

    private long emodifierid;

    private Date emodifytime;

    public Date getWorkDate() {
        return workDate;
    }

    public void setWorkDate(Date workDate) {
        this.workDate = workDate;
    }

    public String getWorkDateStr() {
        return workDateStr;
    }

    public long getDateTypeId() {
        return dateTypeId;
    }

    public void setDateTypeId(long dateTypeId) {
        this.dateTypeId = dateTypeId;
    }

    public long getDatePropertyId() {
        return datePropertyId;
    }

    public void setDatePropertyId(long datePropertyId) {
        this.datePropertyId = datePropertyId;
    }

    public long getShiftId() {
        return shiftId;
    }

    public void setShiftId(long shiftId) {
        this.shiftId = shiftId;
    }

    public String getHolidayId() {
        return holidayId;
    }

    public void setHolidayId(String holidayId) {
        this.holidayId = holidayId;
    }

    public long getEmodifierid() {
        return emodifierid;
    }

    public void setEmodifierid(long emodifierid) {
        this.emodifierid = emodifierid;
    }

    public Date getEmodifytime() {
        return emodifytime;
    }

    public void setEmodifytime(Date emodifytime) {
        this.emodifytime = emodifytime;
    }
}
