/*
 * Stand-in for the sibling module's kd.hr.hbp.business.function.helper.HRFunctionHelper: evaluates a
 * formula with EvalEx, the params given as its variables.
 */
package kd.hr.hbp.business.function.helper;

import java.util.Date;
import java.util.Map;

import com.ezylang.evalex.EvaluationException;
import com.ezylang.evalex.Expression;
import com.ezylang.evalex.data.EvaluationValue;
import com.ezylang.evalex.parser.ParseException;

import kd.bos.formula.excel.Expr;

public class HRFunctionHelper {

    private HRFunctionHelper() {
    }

    /**
     * Runs expr (parsed from formula; the formula is parsed here when expr is null) with params as
     * variables. Numbers come back as BigDecimal, dates as Date, null as null.
     */
    public static Object executeFunction(String formula, Expr expr, Map<String, Object> params)
            throws EvaluationException, ParseException {
        Expression expression = expr != null ? new Expression(expr.getExpression()) : new Expression(formula);
        EvaluationValue value = expression.withValues(params).evaluate();
        if (value.isNullValue()) {
            return null;
        }
        if (value.isDateTimeValue()) {
            return Date.from(value.getDateTimeValue());
        }
        return value.getValue();
    }
}
