/* Stand-in for the sibling module's kd.wtc.wtbs.common.enums.CtrlStrategyEnum: base-data control strategies. */
package kd.wtc.wtbs.common.enums;

public enum CtrlStrategyEnum {
    STRATEGY_FIVE("5");

    private final String code;

    CtrlStrategyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
