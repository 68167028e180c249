/*
 * Stand-in for the attendance base module's kinds of schedule assigned to an attendance file. The
 * code is the value of the assignment record's type field.
 */
package kd.wtc.wtbs.common.enums;

public enum AttFileScheduleEnum {

    /**
     * 工作日程表
     */
    WS("WS");

    private final String code;

    AttFileScheduleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
