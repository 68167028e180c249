/*
 * One relation condition of a retrieval configuration (a row of relationentry): the source field
 * and its data type code, the operator, the kind of compare value and the compare value, and the
 * optional adjust function applied to the compare value. The function formula is the function's
 * define applied to the variable "param", e.g. a define ABS gives "ABS(param)".
 */
package kd.wtc.wtbd.common.vo.retrieval;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.util.WTCStringUtils;

public class RetrievalFilterInfo {
    // 过滤字段
    private final String fieldId;
    // 字段数据类型（ConditionFieldTypeEnum）
    private final String dataType;
    // 比较符（RuleOperatorEnum）
    private final String condition;
    // 值类型（ConditionValueTypeEnum）
    private final String valueType;
    // 比较值；取数项目类型时由项目id改写为项目唯一编码
    private String value;
    // 调整函数
    private final Long functionId;
    private final String functionName;
    private final String functionFormula;

    public RetrievalFilterInfo(DynamicObject entry) {
        this.fieldId = entry.getString("filterfield");
        this.dataType = entry.getString("filterdatatype");
        this.condition = entry.getString("condition");
        this.valueType = entry.getString("valuetype");
        this.value = entry.getString("comparevalue");
        this.functionId = entry.getLong("adjustfunction.id");
        this.functionName = entry.getString("adjustfunction.name");
        this.functionFormula = functionId != 0L ? WTCStringUtils.joinStr(new String[]{
                entry.getString("adjustfunction.define"), "(", "param", ")"}) : null;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getDataType() {
        return dataType;
    }

    public String getCondition() {
        return condition;
    }

    public String getValueType() {
        return valueType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getFunctionId() {
        return functionId;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getFunctionFormula() {
        return functionFormula;
    }
}
