/*
 * Result of a reference check in RetrievalRuleHelper: whether the item or rule is referenced and,
 * when it is, the retrieval item found (by its param key in the param key map, or directly by id
 * for the personinfo check of PD_1040_S), the number and creating org name of the referencing
 * record, and for the rule check the rule name.
 */
package kd.wtc.wtbd.common.vo.retrieval;

import java.util.Map;

/**
 * 取数引用检查结果
 */
public class RetrievalRefCheckRes {

    // 是否被引用
    private final boolean ref;

    // 被引用的取数项目id
    private long refItemId;

    // 被引用的参数key
    private String refParam;

    // 引用数据编码
    private String refNumber;

    // 引用数据创建组织名称
    private String refOrgName;

    // 取数规则名称
    private String ruleName;

    public RetrievalRefCheckRes(boolean ref) {
        this.ref = ref;
    }

    /**
     * 按参数key引用，取数项目id取自参数key map
     */
    public RetrievalRefCheckRes(boolean ref, String refParam, Map<String, String> paramKeyMap) {
        this.ref = ref;
        this.refParam = refParam;
        this.refItemId = Long.parseLong(paramKeyMap.get(refParam));
    }

    /**
     * 按取数项目id引用，参数key取自参数key map
     */
    public RetrievalRefCheckRes(boolean ref, long refItemId, Map<String, String> paramKeyMap) {
        this.ref = ref;
        this.refItemId = refItemId;
        String itemId = String.valueOf(refItemId);
        for (Map.Entry<String, String> entry : paramKeyMap.entrySet()) {
            if (itemId.equals(entry.getValue())) {
                this.refParam = entry.getKey();
                break;
            }
        }
    }

    public boolean isRef() {
        return ref;
    }

    public long getRefItemId() {
        return refItemId;
    }

    public String getRefParam() {
        return refParam;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public String getRefOrgName() {
        return refOrgName;
    }

    public void setRefOrgName(String refOrgName) {
        this.refOrgName = refOrgName;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }
}
