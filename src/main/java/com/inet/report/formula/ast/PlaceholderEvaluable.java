package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.number.NumberConverter;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A node that stands for a value of a given type. On evaluation it returns
 * a default (zero) value of that type.
 */
public class PlaceholderEvaluable extends FormulaNode {

    private final int typeCode;

    /**
     * Zero value for the value type 7, created with
     * {@link NumberConverter#createNumber(double, boolean)}.
     */
    static final Object zeroDouble = NumberConverter.createNumber( 0.0d, true );

    /**
     * Default value for the date type.
     */
    static final Object zeroDate = new Date( 0, 0, 0 );

    /**
     * Default value for the date-time type.
     */
    static final Object zeroTimestamp = new Timestamp( 0, 0, 0, 0, 0, 0, 0 );

    /**
     * Default value for the time type.
     */
    static final Object zeroTime = new Time( 0, 0, 0 );

    /**
     * Zero value for the number type 6, created with
     * {@link NumberConverter#createNumber(double, boolean)}.
     */
    public static final Object zeroNumber = NumberConverter.createNumber( 0.0d, false );

    /**
     * A sentinel value returned for types without a default value.
     */
    private static final Object sentinel = new Object();

    /**
     * The Constructor for this, sets the type.
     *
     * @param type The type
     */
    public PlaceholderEvaluable( int type ) {
        // A placeholder has no source position.
        super( null );
        this.typeCode = type;
    }

    @Override
    public Object eval( FormulaContext f ) throws ReportException {
        // The deprecated Date and Timestamp constructors count years from 1900 and months from 0,
        // and day 0 rolls back one day. The date defaults are therefore in local time and are not
        // the epoch.
        switch( typeCode ) {
        case 6:
            return zeroNumber;
        case 7:
            return zeroDouble;
        case 8:
            return Boolean.FALSE;
        case 9:
            return zeroDate;
        case 10:
            return zeroTime;
        case 11:
            return "";
        case 15:
            return zeroTimestamp;
        default:
            // Types without a default share one sentinel object. It is not null, so callers can
            // tell it apart only by identity.
            return sentinel;
        }
    }

    @Override
    public int getValueType( FormulaContext f ) throws ReportException {
        return typeCode;
    }

    @Override
    public void checkContext( FormulaContext f, int c ) throws ReportException {
    }

    @Override
    public int getEvaluateTime( FormulaContext f ) throws ReportException {
        return 0;
    }

    @Override
    Evaluable optimizeArgs( FormulaContext f ) throws ReportException {
        return this;
    }

    @Override
    FormulaNode copyNode() {
        // Shared instead of copied, since typeCode is final.
        return this;
    }

    @Override
    public String toSql( FormulaContext f, SqlSyntax sqlSyntax, boolean isPlaceholder, boolean isTopLevel )
                                                                                                             throws ReportException {
        // Produces a marker text built from the type name, not an SQL literal.
        return "#" + FormulaEngine.getValueTypeString( typeCode ).toUpperCase() + " CONSTANT#";
    }

    @Override
    public void setReferencing( FormulaContext f ) throws ReportException {
    }

    @Override
    public ReferenceNode[] getReferences() {
        return null;
    }

}
