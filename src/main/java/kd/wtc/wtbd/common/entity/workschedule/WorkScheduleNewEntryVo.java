/*
 * View object of one work-schedule day for the schedule form, filled by WorkScheduleFormHelper:
 * names of the holidays, date type and date attribute, the modifier and modification time as text,
 * the day of month, the shift's name, number, period text, off flag and detail rows, whether the
 * shift has a version valid on the day, and the overlap flags with the neighbouring days (left:
 * with the day before, right: with the day after).
 */
package kd.wtc.wtbd.common.entity.workschedule;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工作日程表日明细展示对象
 */
public class WorkScheduleNewEntryVo {

    /**
     * Work date of the row; workDateStr holds its display text and is set on its own, so the two
     * agree only if whoever fills the object sets both.
     */
    private Date workDate;

    private String workDateStr;

    /**
     * Day of month, 1 to 31 once filled; a new object holds 0, which is not a valid day.
     */
    private int day;

    private String dateType;

    private String dateAttribute;

    /**
     * Holiday names, one per element; null until set, so callers cannot assume an empty list.
     */
    private List<String> holidayTagList;

    /**
     * Primitive int, so it reads 0 until setEnable is called.
     */
    private int enable;

    private String emodifierName;

    private String emodifytimestr;

    private String shiftName;

    private String shiftNumber;

    /**
     * 班次时段，如 09:00-18:00
     */
    private String startEndTime;

    /**
     * Primitive flag, so a new object reads as a working day, not an off day, until setOff(true)
     * is called.
     */
    private boolean off;

    private List<DynamicObject> shiftEntryList;

    /**
     * 当日班次是否有生效版本
     */
    private Boolean shiftEffective;

    /**
     * The three overlap flags are boxed Booleans, so null means never set; unboxing one directly,
     * as in if (vo.getShiftTimeOverLap()), throws NullPointerException for such a row.
     */
    private Boolean shiftTimeOverLap;

    private Boolean shiftTimeOverLapLeft;

    private Boolean shiftTimeOverLapRight;

    /**
     * Returns the stored Date object itself, not a copy, so changing it changes this row's date.
     */
    public Date getWorkDate() {
        return workDate;
    }

    /**
     * Keeps the caller's Date reference as given; changing that Date later also changes this row.
     */
    public void setWorkDate(Date workDate) {
        this.workDate = workDate;
    }

    public void setWorkDateStr(String workDateStr) {
        this.workDateStr = workDateStr;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public String getDateAttribute() {
        return dateAttribute;
    }

    public void setDateAttribute(String dateAttribute) {
        this.dateAttribute = dateAttribute;
    }

    public List<String> getHolidayTagList() {
        return holidayTagList;
    }

    public void setHolidayTagList(List<String> holidayTagList) {
        this.holidayTagList = holidayTagList;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public String getEmodifierName() {
        return emodifierName;
    }

    public void setEmodifierName(String emodifierName) {
        this.emodifierName = emodifierName;
    }

    public String getEmodifytimestr() {
        return emodifytimestr;
    }

    public void setEmodifytimestr(String emodifytimestr) {
        this.emodifytimestr = emodifytimestr;
    }

    public String getShiftName() {
        return shiftName;
    }

    public void setShiftName(String shiftName) {
        this.shiftName = shiftName;
    }

    public String getShiftNumber() {
        return shiftNumber;
    }

    public void setShiftNumber(String shiftNumber) {
        this.shiftNumber = shiftNumber;
    }

    public String getStartEndTime() {
        return startEndTime;
    }

    public void setStartEndTime(String startEndTime) {
        this.startEndTime = startEndTime;
    }

    public boolean isOff() {
        return off;
    }

    public void setOff(boolean off) {
        this.off = off;
    }

    /**
     * Keeps the list reference as passed, so later changes to that list show up here.
     */
    public void setShiftEntryList(List<DynamicObject> shiftEntryList) {
        this.shiftEntryList = shiftEntryList;
    }

    /**
     * Returns null when no check ever set the flag, which differs from false, meaning the shift
     * has no version valid on the day.
     */
    public Boolean getShiftEffective() {
        return shiftEffective;
    }

    public void setShiftEffective(Boolean shiftEffective) {
        this.shiftEffective = shiftEffective;
    }

    /**
     * Returns the stored Boolean with no default, so a caller has to handle null, true and false
     * separately.
     */
    public Boolean getShiftTimeOverLap() {
        return shiftTimeOverLap;
    }

    public void setShiftTimeOverLap(Boolean shiftTimeOverLap) {
        this.shiftTimeOverLap = shiftTimeOverLap;
    }

    public Boolean getShiftTimeOverLapLeft() {
        return shiftTimeOverLapLeft;
    }

    public void setShiftTimeOverLapLeft(Boolean shiftTimeOverLapLeft) {
        this.shiftTimeOverLapLeft = shiftTimeOverLapLeft;
    }

    public Boolean getShiftTimeOverLapRight() {
        return shiftTimeOverLapRight;
    }

    public void setShiftTimeOverLapRight(Boolean shiftTimeOverLapRight) {
        this.shiftTimeOverLapRight = shiftTimeOverLapRight;
    }
}
