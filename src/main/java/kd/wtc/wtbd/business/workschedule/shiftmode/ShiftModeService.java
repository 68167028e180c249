/*
 * Places shifts on the schedule grid. getShiftModeCell fills a cell with the working span of a
 * shift relative to 00:00 of its own work date: from the start time to the end time, where an end
 * not after the start lies on the next day (22:00-06:00 spans 22:00 to 30:00). An off shift has no
 * span. isOverLap compares the cells of two neighbouring days: they overlap when the earlier day's
 * span reaches past the later day's start, counted from the earlier day (a 22:00-06:00 shift and a
 * 05:00-13:00 shift the next day overlap by one hour).
 */
package kd.wtc.wtbd.business.workschedule.shiftmode;

import kd.wtc.wtbs.common.model.customcontrol.shiftmode.ShiftModeCell;
import kd.wtc.wtbs.common.model.evaluation.Shift;

/**
 * 班次模式服务
 */
public class ShiftModeService {

    private static final int SECONDS_OF_DAY = 24 * 60 * 60;

    private static final ShiftModeService INSTANCE = new ShiftModeService();

    public static ShiftModeService getInstance() {
        return INSTANCE;
    }

    public ShiftModeCell getShiftModeCell(ShiftModeCell cell, Shift shift) {
        cell.setOff(shift.isOff());
        if (shift.isOff()) {
            return cell;
        }
        int start = shift.getStartTime();
        int end = shift.getEndTime();
        // 结束时间不晚于开始时间，跨零点到次日
        if (end <= start) {
            end += SECONDS_OF_DAY;
        }
        cell.setStartSecond(start);
        cell.setEndSecond(end);
        return cell;
    }

    /**
     * preCell 为前一天的班次，nextCell 为后一天的班次
     */
    public boolean isOverLap(ShiftModeCell preCell, ShiftModeCell nextCell) {
        if (preCell.isOff() || nextCell.isOff()) {
            return false;
        }
        return preCell.getEndSecond() > nextCell.getStartSecond() + SECONDS_OF_DAY;
    }
}
