/* Stand-in for the sibling module's kd.wtc.wtbs.business.daterange.access.ConditionDto: one condition of an access rule (JSON bean). */
package kd.wtc.wtbs.business.daterange.access;

public class ConditionDto {

    private String param;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
