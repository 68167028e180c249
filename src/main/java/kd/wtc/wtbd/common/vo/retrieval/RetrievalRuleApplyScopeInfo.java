/*
 * One apply org of a retrieval rule (applyscope entry). Two infos are equal when their apply org
 * is, whatever the name, which is how checkRetrievalRuleUsedBySameOrg matches scopes of two rules.
 */
package kd.wtc.wtbd.common.vo.retrieval;

/**
 * 取数规则应用组织
 */
public class RetrievalRuleApplyScopeInfo {

    // 应用组织id
    private final long applyOrg;

    // 应用组织名称
    private final String applyOrgName;

    public RetrievalRuleApplyScopeInfo(long applyOrg, String applyOrgName) {
        this.applyOrg = applyOrg;
        this.applyOrgName = applyOrgName;
    }

    public long getApplyOrg() {
        return applyOrg;
    }

    public String getApplyOrgName() {
        return applyOrgName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return applyOrg == ((RetrievalRuleApplyScopeInfo) o).applyOrg;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(applyOrg);
    }
}
