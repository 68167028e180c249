/* Stand-in for the platform's kd.bos.formula.excel.Expr: a parsed formula, held as an EvalEx expression. */
package kd.bos.formula.excel;

import com.ezylang.evalex.Expression;

public class Expr {

    private final String formula;
    private final Expression expression;

    Expr(String formula, Expression expression) {
        this.formula = formula;
        this.expression = expression;
    }

    public String getFormula() {
        return formula;
    }

    /** The checked EvalEx expression; callers copy it before giving it values. */
    public Expression getExpression() {
        return expression;
    }
}
