/*
 * Input of one reference check in RetrievalRuleHelper: the rule id, whether it is an extended
 * rule, and either the param key map of the deleted items (item check) or the apply org ids (rule
 * check). The scan feeds each condition text and the org that created it in through
 * replaceConditionStrThenGet before calling the check function, so one instance serves the whole
 * scan.
 */
package kd.wtc.wtbd.common.vo.retrieval;

import java.util.List;
import java.util.Map;

/**
 * 取数引用检查信息
 */
public class RetrievalRefCheckInfo {

    // 取数规则id
    private final long ruleId;

    // 是否拓展取数规则
    private final boolean extend;

    // 参数key -> 取数项目id
    private Map<String, String> paramKeyMap;

    // 应用组织id
    private List<Long> applyOrgIds;

    // 当前检查的条件
    private String conditionStr;

    // 当前条件所属组织id
    private long conditionOrgId;

    public RetrievalRefCheckInfo(long ruleId, boolean extend, Map<String, String> paramKeyMap) {
        this.ruleId = ruleId;
        this.extend = extend;
        this.paramKeyMap = paramKeyMap;
    }

    public RetrievalRefCheckInfo(long ruleId, boolean extend, List<Long> applyOrgIds) {
        this.ruleId = ruleId;
        this.extend = extend;
        this.applyOrgIds = applyOrgIds;
    }

    /**
     * 替换当前检查的条件及其组织，返回本对象
     */
    public RetrievalRefCheckInfo replaceConditionStrThenGet(String conditionStr, long conditionOrgId) {
        this.conditionStr = conditionStr;
        this.conditionOrgId = conditionOrgId;
        return this;
    }

    public long getRuleId() {
        return ruleId;
    }

    public boolean isExtend() {
        return extend;
    }

    public Map<String, String> getParamKeyMap() {
        return paramKeyMap;
    }

    public List<Long> getApplyOrgIds() {
        return applyOrgIds;
    }

    public String getConditionStr() {
        return conditionStr;
    }

    public long getConditionOrgId() {
        return conditionOrgId;
    }
}
