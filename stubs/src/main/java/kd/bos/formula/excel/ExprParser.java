/* Stand-in for the platform's kd.bos.formula.excel.ExprParser: parses and checks a formula with EvalEx. */
package kd.bos.formula.excel;

import com.ezylang.evalex.Expression;
import com.ezylang.evalex.parser.ParseException;

public class ExprParser {

    private ExprParser() {
    }

    /** Throws when the formula is not well formed or names an unknown function. */
    public static Expr parse(String formula) throws ParseException {
        Expression expression = new Expression(formula);
        expression.validate();
        return new Expr(expression);
    }
}
