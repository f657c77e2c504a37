package com.inet.report;

import com.inet.report.formula.FormulaOptions;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base of the report renderers: the design of one report or subreport with the access to its tables, fields,
 * selection formulas and data that the parts of the report use while they are built and rendered.
 *
 * @param <T> the type of the renderer of the parent report
 */
public abstract class RendererBase<T extends ReportRenderer<?>> extends ReportBase {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a renderer base.
     * @param parent the renderer of the parent report, null for a main report
     * @param formulaOptions the options of the formulas
     */
    RendererBase( ReportRenderer<?> parent, FormulaOptions formulaOptions ) {
        super( parent, formulaOptions );
    }

    /**
     * Returns the provider of the data of the report.
     * @return the data handler
     */
    public abstract ReportDataHandler getDataHandler();

    /**
     * Returns the provider of the data of the report, the same as {@link #getDataHandler()}.
     * @return the data handler
     */
    public ReportDataHandler getDataProvider() {
        // This is only an alias, so an override of getDataHandler changes both methods.
        return getDataHandler();
    }

    /**
     * Returns the tables of the report.
     * @return the tables
     */
    @Nonnull
    public DatabaseTables getTables() {
        return getDatabaseTables();
    }

    /**
     * Returns the tables of the report.
     * @return the database tables
     */
    public DatabaseTables getDbTables() {
        return getDatabaseTables();
    }

    /**
     * Returns the database fields of the report.
     * @return the database fields
     */
    public DatabaseFieldList getDbFields() {
        return getDatabaseFieldList();
    }

    /**
     * Returns the renderer base of the parent report.
     * @return the parent or null for a main report
     */
    @Nullable
    RendererBase<?> getParent() {
        // The cast needs the parent report to be a RendererBase; any other type throws
        // ClassCastException. A main report gives null.
        return (RendererBase<?>)getParentReport();
    }

    /**
     * Returns the position of a field in the list of fields of its kind.
     * @param throwIfNotFound true to throw an exception for an unknown field
     * @param field the field
     * @return the index, -1 if not found
     * @throws ReportException if the field is not found and throwIfNotFound is set
     */
    public int getFieldIndex( boolean throwIfNotFound, @Nonnull Field field ) throws ReportException {
        return getFieldIndex2( throwIfNotFound, field );
    }

    /**
     * Returns the position of a field in the list of fields of its kind, the same as
     * {@link #getFieldIndex(boolean, Field)}.
     * @param throwIfNotFound true to throw an exception for an unknown field
     * @param field the field
     * @return the index, -1 if not found
     * @throws ReportException if the field is not found and throwIfNotFound is set
     */
    int getFieldIndexOfField( boolean throwIfNotFound, @Nonnull Field field ) throws ReportException {
        return getFieldIndex2( throwIfNotFound, field );
    }

    /**
     * Returns a field by its reference name.
     * @param throwIfNotFound true to throw an exception for an unknown field
     * @param refName the reference name
     * @return the field, null if not found
     * @throws ReportException if the field is not found and throwIfNotFound is set
     */
    @Nullable
    public Field getFieldByRefName( boolean throwIfNotFound, String refName ) throws ReportException {
        // The cast needs this object to be a ReportRenderer, or a ClassCastException is thrown
        // before the search starts.
        return checkFound( throwIfNotFound, Fields.findField( refName, (ReportRenderer<?>)this ), refName );
    }

    /**
     * Returns a field by its kind and name.
     * @param throwIfNotFound true to throw an exception for an unknown field
     * @param type the kind of the field, for example 16 for a prompt
     * @param name the name
     * @return the field, null if not found
     * @throws ReportException if the field is not found and throwIfNotFound is set
     */
    @Nullable
    Field getFieldByType( boolean throwIfNotFound, int type, String name ) throws ReportException {
        return checkFound( throwIfNotFound, Fields.findFieldByType( name, type, -1, (ReportRenderer<?>)this ), name );
    }

    /**
     * Checks that a field was found.
     * @param throwIfNotFound true to throw an exception for a missing field
     * @param field the field or null
     * @param name the name of the field
     * @return the field
     * @throws ReportException if the field is null and throwIfNotFound is set
     */
    private static Field checkFound( boolean throwIfNotFound, @Nullable Field field, String name ) throws ReportException {
        // Without throwIfNotFound a missing field comes back as null, so callers must check the
        // result.
        if( field == null && throwIfNotFound ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.FieldNotFound, name );
        }
        return field;
    }

    /**
     * Returns the record selection formula.
     * @return the formula or null
     */
    public FormulaField getRecordSelection() {
        // The record selection is kept in reserved field A and the group selection in reserved
        // field B. The aliases below read the same fields.
        return getReservedFieldA();
    }

    /**
     * Sets the record selection formula.
     * @param formula the formula
     */
    public void setRecordSelection( FormulaField formula ) {
        setReservedFieldA( formula );
    }

    /**
     * Returns the record selection formula, the same as {@link #getRecordSelection()}.
     * @return the formula or null
     */
    public FormulaField getRecordSelectionFormula() {
        return getReservedFieldA();
    }

    /**
     * Returns the group selection formula.
     * @return the formula or null
     */
    public FormulaField getGroupSelection() {
        return getReservedFieldB();
    }

    /**
     * Returns the group selection formula, the same as {@link #getGroupSelection()}.
     * @return the formula or null
     */
    public FormulaField getGroupSelectionFormula() {
        return getReservedFieldB();
    }

    /**
     * Records a warning of the report.
     * @param warning the warning
     */
    public void addWarning( @Nonnull ReportException warning ) {
        // Warnings go through addError as errors do, so both are recorded the same way.
        addError( warning );
    }

    /**
     * Records an error that occurred while the report file was read; reading goes on.
     * @param exception the error
     */
    public void handleParserException( @Nonnull ReportException exception ) {
        // The exception is only recorded and not thrown, so the parser can read on after it.
        addError( exception );
    }
}
