/*
 * Stand-in for the attendance base module's shift model: one version of a shift as ShiftService
 * reads it from a wtbd_shift record. It holds the version's effective range (bsed to bsled, both
 * inclusive), name, number, the off-shift flag, the start and end time as seconds from midnight
 * (an end not after the start lies on the next day) and the shift's detail rows.
 */
package kd.wtc.wtbs.common.model.evaluation;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class Shift {

    private String name;

    private String number;

    private Date bsed;

    private Date bsled;

    private boolean off;

    private int startTime;

    private int endTime;

    private List<DynamicObject> shiftDetailList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public boolean isOff() {
        return off;
    }

    public void setOff(boolean off) {
        this.off = off;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public List<DynamicObject> getShiftDetailList() {
        return shiftDetailList;
    }

    public void setShiftDetailList(List<DynamicObject> shiftDetailList) {
        this.shiftDetailList = shiftDetailList;
    }
}
