/*
 * Formula expression node that leaves the current loop. When evaluated, it marks the context's
 * current statement as aborted if that statement is a Statement2, then sets the exit flag on the
 * context's current loop and returns the null literal. If there is no current loop, it raises an
 * ExitWithoutLoop error instead. If built as unsupported, it throws before touching any of that
 * state. The node has value type 0 and evaluation time 0, cannot become SQL, and is returned
 * unchanged by simplify and copyNode.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.userfunctions.UserFunctionException;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;

/**
 * Expression that exits the current loop.
 */
public class ExitLoop extends Expression implements Serializable {

    /**
     * Fixed at construction; when true, eval fails at once with a UserFunctionException, before
     * the statement or loop flags are changed.
     */
    private final boolean unsupported;

    /**
     * @param position the position of this expression
     * @param unsupported if {@code true}, evaluation throws a {@link UserFunctionException}
     */
    public ExitLoop(SourcePosition position, boolean unsupported) {
        super(position);
        this.unsupported = unsupported;
    }

    @Override
    public Object eval(FormulaContext formula) throws ReportException {
        if (unsupported) {
            throw new UserFunctionException();
        }
        // The statement is flagged as aborted before the loop check, so it is flagged even when no
        // loop is running and the ExitWithoutLoop error follows.
        if (formula.getCurrentStatement() != null && formula.getCurrentStatement() instanceof Statement2) {
            ((Statement2)formula.getCurrentStatement()).setAborted(true);
        }
        // The flag is set only on the innermost loop the context reports as current; the null
        // literal is the expression's result value.
        if (formula.getCurrentLoop() != null) {
            formula.getCurrentLoop().setExitRequested(true);
            return Constant.nullLiteral;
        }
        throw EvalHelper.createError(ReportErrorCode.ExitWithoutLoop, this);
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.Evaluable#getValueType(com.inet.report.formula.FormulaContext)
     */
    @Override
    public int getValueType(FormulaContext formula) throws ReportException {
        return 0;
    }

    @Override
    public void checkContext(FormulaContext formula, int formulaType) {
        // ExitLoop can be used literally anywhere a expression can occur.
    }

    @Override
    public int getEvaluateTime(FormulaContext formula) {
        return 0;
    }

    @Override
    public String toSql(FormulaContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel) throws ReportException {
        throw EvalHelper.createSqlNotSupported(getPosition());
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.Expression#simplify(com.inet.report.formula.FormulaContext)
     */
    @Override
    Evaluable simplify(FormulaContext context) throws ReportException {
        return this;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.Expression#copyNode()
     */
    @Override
    Expression copyNode() {
        // The same instance is returned instead of a copy, since its only field is final and eval
        // keeps no state on the node.
        return this;
    }

    @Override
    public void setReferencing(FormulaContext formula) {
        // do nothing
    }

    @Override
    public Node2[] getDependencies() {
        return null;
    }

}
