/*
 * Stand-in for the attendance base module's shift-mode cell: the working span of one day's shift
 * in seconds from 00:00 of its own work date (an end past midnight is above 86400). An off shift
 * has no span.
 */
package kd.wtc.wtbs.common.model.customcontrol.shiftmode;

public class ShiftModeCell {

    private boolean off;

    private int startSecond;

    private int endSecond;

    public boolean isOff() {
        return off;
    }

    public void setOff(boolean off) {
        this.off = off;
    }

    public int getStartSecond() {
        return startSecond;
    }

    public void setStartSecond(int startSecond) {
        this.startSecond = startSecond;
    }

    public int getEndSecond() {
        return endSecond;
    }

    public void setEndSecond(int endSecond) {
        this.endSecond = endSecond;
    }
}
