/* Stand-in for the sibling module's kd.wtc.wtbs.business.daterange.access.AccessDto: an access rule's condition list (JSON bean). */
package kd.wtc.wtbs.business.daterange.access;

import java.util.List;

public class AccessDto {

    private List<ConditionDto> conditionList;

    public List<ConditionDto> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionDto> conditionList) {
        this.conditionList = conditionList;
    }
}
