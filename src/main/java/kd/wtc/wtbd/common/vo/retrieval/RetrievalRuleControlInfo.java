/*
 * A use config (wtbd_sceneusecfg) of a retrieval rule as the reference checks of
 * RetrievalRuleHelper see it: the attendance entity it applies to and its number.
 */
package kd.wtc.wtbd.common.vo.retrieval;

/**
 * 取数规则关联的考勤对象
 */
public class RetrievalRuleControlInfo {

    // 应用实体
    private final String applyEntity;

    // 考勤对象编码
    private final String number;

    public RetrievalRuleControlInfo(String applyEntity, String number) {
        this.applyEntity = applyEntity;
        this.number = number;
    }

    public String getApplyEntity() {
        return applyEntity;
    }
}
