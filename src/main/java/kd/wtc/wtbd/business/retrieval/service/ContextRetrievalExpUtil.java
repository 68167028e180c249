/*
 * Value conversions for comparing retrieved values in expressions and conditions.
 */
package kd.wtc.wtbd.business.retrieval.service;

import java.math.BigDecimal;

public class ContextRetrievalExpUtil {

    private ContextRetrievalExpUtil() {
    }

    /**
     * A number or numeric text as BigDecimal (12, 12L, "12.50" and 12.5d all compare equal to
     * their BigDecimal); null gives null, and text that is not a number throws
     * NumberFormatException.
     */
    public static BigDecimal parseToBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }
}
