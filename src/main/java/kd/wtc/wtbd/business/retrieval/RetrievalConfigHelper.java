/*
 * Helpers for retrieval configurations.
 */
package kd.wtc.wtbd.business.retrieval;

import kd.wtc.wtbd.common.enums.retrieval.ConditionFieldTypeEnum;
import kd.wtc.wtbs.common.util.WTCStringUtils;

public class RetrievalConfigHelper {

    private RetrievalConfigHelper() {
    }

    /**
     * The data type a field of metadata type code {@code type} has in the given configuration
     * entry. A combo field is fetched as text (fetchfieldentry), while relation conditions
     * (relationentry) keep it as enum; every other type is the same in both entries.
     */
    public static String getSwitchDataType(String type, String entryType) {
        if (WTCStringUtils.equals("fetchfieldentry", entryType)
                && WTCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ENUM.getCode(), type)) {
            return ConditionFieldTypeEnum.TYPE_TEXT.getCode();
        }
        return type;
    }
}
