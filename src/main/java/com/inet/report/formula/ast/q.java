package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.FormulaContext;

/**
 * Writes values of the formula language as SQL literals.
 */
public class q {

    private q() {
        // static only
    }

    /**
     * Translate a value to an SQL literal, e.g. the value of a prompt.
     *
     * @param value the value
     * @param context the context, can be null
     * @param syntax the SQL syntax
     * @return the literal
     * @throws ReportException if the value has no SQL form
     */
    public static String a( Object value, FormulaContext context, SqlSyntax syntax ) throws ReportException {
        return ConstantEvaluable.valueToSql( value, context, syntax );
    }
}
