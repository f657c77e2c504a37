package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;

import java.io.Serializable;

/**
 * A record phase node. Its evaluation time is the given phase, which can be one of:
 * <ul>
 * <li>0: {@code BeforeReadingRecords()}</li>
 * <li>1: {@code WhileReadingRecords()}</li>
 * <li>2: {@code AfterReadingRecords()}</li>
 * <li>3: {@code WhilePrintingRecords()}</li>
 * </ul>
 */
public class RecordPhase implements Evaluable, Serializable {

    /**
     * Expected range is 0 to 3, as listed above. The constructor does not check it, so any other
     * value is kept and shown by toString as "illegal(n)".
     */
    private final int phase;

    /**
     * @param phase the record phase symbolized by this node
     */
    public RecordPhase(int phase) {
        this.phase = phase;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@link Constant#nullLiteral}
     */
    @Override
    public Object eval(FormulaContext formula) throws ReportException {
        // This node only fixes the evaluation time of its formula, so evaluating it always yields
        // the null literal and never a value.
        return Constant.nullLiteral;
    }

    @Override
    public int getValueType(FormulaContext formula) throws ReportException {
        return 0;
    }

    @Override
    public void checkContext(FormulaContext formula, int formulaType) throws ReportException {
        // No impossible context occurs
    }

    @Override
    public int getEvaluateTime(FormulaContext formula) throws ReportException {
        // The stored phase is returned unchanged. This is how this node places its formula in a
        // given phase.
        return phase;
    }

    @Override
    public Evaluable optimize(FormulaContext formula) throws ReportException {
        return this;
    }

    @Override
    public String toSql(FormulaContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel) throws ReportException {
        // Contributes no SQL text, so a phase marker never changes the generated SQL.
        return "";
    }

    @Override
    public String toString() {
        switch (phase) {
            case 0:
                return "BeforeReadingRecords()";
            case 1:
                return "WhileReadingRecords()";
            case 2:
                return "AfterReadingRecords()";
            case 3:
                return "WhilePrintingRecords()";
            default:
                // Reached only for phase values outside 0 to 3. For example, phase 7 prints as
                // "illegal(7)".
                return "illegal(" + phase + ")";
        }
    }

    @Override
    public void setReferencing(FormulaContext formula) {
        // nothing to do
    }
}
