/*
 * Matching rules shared by the database retrieval (each queried row against each dimension) and
 * the context retrieval (each context object against the relation conditions). A condition holds
 * a field value, an operator (RuleOperatorEnum value), a data type (ConditionFieldTypeEnum code)
 * and a compare value; getCompareValueResult gives the compare value of each value type, and
 * doRetrieveFromContext reads a field path from the header or an entry row of a context object.
 * Values are compared by the data type: dates by time, numbers and ids by numeric value, booleans
 * by truth, text and enums as text. Fixed compare values arrive as the configured text and are
 * converted the same way ("yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" for dates, ";" separated lists for
 * IN and NOT_IN).
 */
package kd.wtc.wtbd.business.retrieval.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.wtc.wtbd.business.retrieval.RetrievalKDStringHelper;
import kd.wtc.wtbd.common.enums.retrieval.ConditionFieldTypeEnum;
import kd.wtc.wtbd.common.enums.retrieval.ConditionValueTypeEnum;
import kd.wtc.wtbd.common.enums.retrieval.RuleOperatorEnum;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;

public class RetrievalMatchUtil {

    private RetrievalMatchUtil() {
    }

    /**
     * 比较单个关联条件：字段值与比较值按比较符和数据类型比较。
     * IS_NULL holds for null, and also for 0 of an id or number field and blank text of a text or
     * enum field (the empty values the database filter also treats as null); IS_NOT_NULL is its
     * opposite. Every other operator fails when the field value or the compare value is null, and
     * an unknown operator never holds.
     *
     * @param dataType     字段数据类型（ConditionFieldTypeEnum）
     * @param fieldValue   字段值
     * @param operator     比较符（RuleOperatorEnum）
     * @param valueType    比较值类型；固定值（或无类型）的文本列表以";"分隔
     * @param compareValue 比较值
     */
    public static boolean doMatchOneRelationEntry(String dataType, Object fieldValue, String operator,
                                                  ConditionValueTypeEnum valueType, Object compareValue) {
        RuleOperatorEnum op = getOperator(operator);
        if (op == null) {
            return false;
        }
        if (op == RuleOperatorEnum.IS_NULL) {
            return isNullValue(dataType, fieldValue);
        }
        if (op == RuleOperatorEnum.IS_NOT_NULL) {
            return !isNullValue(dataType, fieldValue);
        }
        if (fieldValue == null || compareValue == null) {
            return false;
        }
        switch (op) {
            case IN:
                return inValues(dataType, fieldValue, valueType, compareValue);
            case NOT_IN:
                return !inValues(dataType, fieldValue, valueType, compareValue);
            case CONTAINS:
                return toText(fieldValue).contains(toText(compareValue));
            case NOT_CONTAINS:
                return !toText(fieldValue).contains(toText(compareValue));
            case STARTS_WITH:
                return toText(fieldValue).startsWith(toText(compareValue));
            case ENDS_WITH:
                return toText(fieldValue).endsWith(toText(compareValue));
            default:
                break;
        }
        int result = compare(dataType, fieldValue, compareValue);
        switch (op) {
            case EQUAL:
                return result == 0;
            case NOT_EQUAL:
                return result != 0;
            case GREATER_THAN:
                return result > 0;
            case GREATER_OR_EQUAL:
                return result >= 0;
            case LESS_THAN:
                return result < 0;
            case LESS_OR_EQUAL:
                return result <= 0;
            default:
                return false;
        }
    }

    /**
     * 获取比较值：固定值为配置的文本本身；取数项目类型的比较值为项目id，经ftItemMap换成项目唯一编码后从维度取值
     * （非数字或无映射时直接作为唯一编码）；其他类型（人员、归属、其他）以比较值为键从维度取值。
     */
    public static Object getCompareValueResult(RetrievalDimension dim, ConditionValueTypeEnum valueType,
                                               String compareValue, Map<Long, String> ftItemMap) {
        if (valueType == ConditionValueTypeEnum.TYPE_FIXED) {
            return compareValue;
        }
        String key = compareValue;
        if (valueType == ConditionValueTypeEnum.TYPE_FTITEM && isLong(compareValue)) {
            String unicode = ftItemMap.get(Long.parseLong(compareValue));
            if (WTCStringUtils.isNotEmpty(unicode)) {
                key = unicode;
            }
        }
        return dim.getUnicodeValues().get(key);
    }

    /**
     * 从上下文对象（单据头或分录行）读取字段值。
     * A base data field (propType id) gives the referenced record's id, a multi-language text
     * gives its text in the retrieval language, and a number-typed field gives a BigDecimal; any
     * other value is returned as held. A missing value gives null.
     *
     * @param context  上下文对象或分录行
     * @param field    字段路径（相对于context）
     * @param dataType 配置的数据类型（ConditionFieldTypeEnum）
     * @param propType 元数据中的数据类型（ConditionFieldTypeEnum）
     * @param lang     取数语言
     */
    public static Object doRetrieveFromContext(DynamicObject context, String field, String dataType,
                                               String propType, String lang) {
        Object value = context.get(field);
        if (value == null) {
            return null;
        }
        if (WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), propType)) {
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).get(lang);
        }
        if (WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), dataType)) {
            return ContextRetrievalExpUtil.parseToBigDecimal(value);
        }
        return value;
    }

    private static RuleOperatorEnum getOperator(String operator) {
        for (RuleOperatorEnum op : RuleOperatorEnum.values()) {
            if (op.getValue().equals(operator)) {
                return op;
            }
        }
        return null;
    }

    private static boolean isNullValue(String dataType, Object value) {
        if (value == null) {
            return true;
        }
        if (WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), dataType)
                || WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), dataType)) {
            Object number = toComparable(dataType, value);
            return number instanceof BigDecimal && ((BigDecimal) number).signum() == 0;
        }
        if (WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_TEXT.getCode(), dataType)
                || WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ENUM.getCode(), dataType)) {
            return toText(value).trim().isEmpty();
        }
        return false;
    }

    private static boolean inValues(String dataType, Object fieldValue, ConditionValueTypeEnum valueType,
                                    Object compareValue) {
        for (Object item : toList(valueType, compareValue)) {
            if (item != null && compare(dataType, fieldValue, item) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The compare values of IN and NOT_IN: a collection or array as its elements, a fixed (or
     * untyped) text split at ";", any other value alone.
     */
    private static List<?> toList(ConditionValueTypeEnum valueType, Object compareValue) {
        if (compareValue instanceof Collection) {
            return new ArrayList<>((Collection<?>) compareValue);
        }
        if (compareValue instanceof Object[]) {
            return Arrays.asList((Object[]) compareValue);
        }
        if (compareValue instanceof String
                && (valueType == null || valueType == ConditionValueTypeEnum.TYPE_FIXED)) {
            return Arrays.asList(((String) compareValue).split(";"));
        }
        return Collections.singletonList(compareValue);
    }

    /**
     * Compares two values as the data type has them; values that still differ in kind after
     * conversion are compared as text.
     */
    private static int compare(String dataType, Object left, Object right) {
        Object a = toComparable(dataType, left);
        Object b = toComparable(dataType, right);
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return toText(a).compareTo(toText(b));
    }

    private static Object toComparable(String dataType, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_BOOLEAN.getCode(), dataType)) {
            if (value instanceof String) {
                return "1".equals(value) || "true".equalsIgnoreCase((String) value);
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return value;
        }
        if (value instanceof Number) {
            return ContextRetrievalExpUtil.parseToBigDecimal(value);
        }
        if (WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), dataType)
                || WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), dataType)) {
            if (value instanceof String && isNumber((String) value)) {
                return ContextRetrievalExpUtil.parseToBigDecimal(value);
            }
        } else if (WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_DATE.getCode(), dataType)
                && value instanceof String) {
            return parseDate((String) value);
        }
        return value;
    }

    /**
     * A fixed date value: ten characters as yyyy-MM-dd, otherwise yyyy-MM-dd HH:mm:ss; other text
     * fails with ERR_CONTEXT_008 as the database retrieval does.
     */
    private static Date parseDate(String value) {
        try {
            if (value.length() == 10) {
                return WTCDateUtils.parseDate(value, "yyyy-MM-dd");
            }
            return WTCDateUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException exception) {
            throw new KDBizException(new ErrorCode("ERR_CONTEXT_008", RetrievalKDStringHelper.dateTypeParseErr()),
                    new Object[0]);
        }
    }

    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    private static boolean isNumber(String text) {
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isLong(String text) {
        try {
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
