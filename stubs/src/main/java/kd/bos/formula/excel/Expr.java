/* Stand-in for the platform's kd.bos.formula.excel.Expr: a parsed formula, held as an EvalEx expression. */
package kd.bos.formula.excel;

import com.ezylang.evalex.Expression;

public class Expr {

    private final Expression expression;

    Expr(Expression expression) {
        this.expression = expression;
    }

    /** The checked EvalEx expression; callers copy it before giving it values. */
    public Expression getExpression() {
        return expression;
    }
}
