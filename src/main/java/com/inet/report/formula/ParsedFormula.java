package com.inet.report.formula;

import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.ReportException;

/**
 * A formula that was parsed for a report: its tree can be checked, optimized, evaluated and translated to SQL.
 */
public interface ParsedFormula {

    /**
     * Parse the formula text. The tree is stored in the formula data if there is one.
     *
     * @throws ReportException if the formula has a syntax error
     */
    void parse() throws ReportException;

    /**
     * @return the syntax tree, null if the formula is empty or not parsed
     * @throws ReportException if the formula can not be parsed
     */
    Evaluable getFormulaTree() throws ReportException;

    /**
     * @return true if the formula has no expression, e.g. only comments
     * @throws ReportException if the formula can not be parsed
     */
    boolean isEmpty() throws ReportException;

    /**
     * Compute the type of the value of the formula.
     *
     * @param force true to compute it again
     * @return the value type
     * @throws ReportException if the formula has an error
     */
    int calculateValueType( boolean force ) throws ReportException;

    /**
     * Check that the formula can be used in its context, e.g. a record selection must give a boolean.
     *
     * @throws ReportException if the formula does not fit
     */
    void checkContext() throws ReportException;

    /**
     * Optimize the tree, e.g. fold constant parts.
     *
     * @throws ReportException if a constant part fails
     */
    void optimize() throws ReportException;

    /**
     * Set the design mode, in which prompts and other runtime values are not known.
     *
     * @param designMode true for the design mode
     */
    void setDesignMode( boolean designMode );

    /**
     * Register the references of the formula at the referenced fields.
     *
     * @throws ReportException if the formula can not be parsed
     */
    void createReferences() throws ReportException;

    /**
     * Resolve the name of a field.
     *
     * @param fatal true to throw an error if the field does not exist
     * @param name the name
     * @param lenient true to accept names with other case
     * @return the field or null
     * @throws ReportException if the field does not exist and fatal is set
     */
    Object resolveReference( boolean fatal, String name, boolean lenient ) throws ReportException;

    /**
     * Translate the formula to SQL for a database.
     *
     * @param syntax the SQL syntax of the database
     * @param allowTransit if values may be computed before
     * @param fieldTransit if database fields may be used
     * @param filter the filter of the usable fields, can be null
     * @return the result
     * @throws ReportException if the translation fails
     */
    ToSQLResult toSql( SqlSyntax syntax, boolean allowTransit, boolean fieldTransit, FieldFilter filter ) throws ReportException;
}
