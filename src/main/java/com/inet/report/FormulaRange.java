package com.inet.report;

import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.FormulaUtils;

import java.io.Serializable;

/**
 * A range of values of the formula language, e.g. <code>1 to 5</code> or <code>"A" _to_ "C"</code>. The bounds are
 * values or, in a syntax tree, nodes that give the values. A null bound means the range is open on that side.
 */
public class FormulaRange implements Evaluable, Serializable {

    /** the low bound, can be null */
    Object from;

    /** the high bound, can be null */
    Object to;

    private final boolean lowIncluded;

    private final boolean highIncluded;

    /**
     * Creates a range that includes both bounds.
     *
     * @param from the low bound
     * @param to the high bound
     */
    public FormulaRange( Object from, Object to ) {
        // Both excluded flags are false, so both bounds are part of the range.
        this( from, to, false, false );
    }

    /**
     * Creates a range.
     *
     * @param from the low bound
     * @param to the high bound
     * @param fromExcluded true if the low bound is not part of the range
     * @param toExcluded true if the high bound is not part of the range
     */
    public FormulaRange( Object from, Object to, boolean fromExcluded, boolean toExcluded ) {
        this.from = from;
        this.to = to;
        // The constructor takes excluded flags, but the fields store included flags, so every call
        // that copies a range passes the negated fields.
        this.lowIncluded = !fromExcluded;
        this.highIncluded = !toExcluded;
    }

    /**
     * Creates a range from the delimiter of the formula text.
     *
     * @param from the low bound
     * @param to the high bound
     * @param delimiter the range operator, e.g. "to" or "_to_"
     * @param fromInclusive true if the low bound is part of the range
     * @param toInclusive true if the high bound is part of the range
     */
    public FormulaRange( Object from, Object to, String delimiter, boolean fromInclusive, boolean toInclusive ) {
        // The delimiter is not used; only the two inclusive flags decide the range.
        this( from, to, !fromInclusive, !toInclusive );
    }

    /**
     * @return the low bound
     */
    public Object getFrom() {
        return from;
    }

    /**
     * @return the high bound
     */
    public Object getTo() {
        return to;
    }

    /**
     * @return true if the low bound is part of the range
     */
    public boolean isLowLimitIncluded() {
        return lowIncluded;
    }

    /**
     * @return true if the high bound is part of the range
     */
    public boolean isHighLimitIncluded() {
        return highIncluded;
    }

    /**
     * Whether the value lies in this range.
     *
     * @param value the value
     * @param ignoreCase if strings compare case insensitive
     * @return true if the value is in the range
     */
    public boolean contains( Object value, boolean ignoreCase ) {
        // A null value is never in the range, even when both bounds are open.
        if( value == null ) {
            return false;
        }
        // A null bound skips its check. Example: for 1 to 5 with the low bound excluded, 1 gives
        // false, while 3 and 5 give true.
        if( from != null ) {
            int c = FormulaUtils.compare( value, from, ignoreCase );
            if( c < 0 || (c == 0 && !lowIncluded) ) {
                return false;
            }
        }
        if( to != null ) {
            int c = FormulaUtils.compare( value, to, ignoreCase );
            if( c > 0 || (c == 0 && !highIncluded) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object eval( FormulaContext context ) throws ReportException {
        // With no node as a bound the range is already a value and is returned as it is.
        if( !(from instanceof Evaluable) && !(to instanceof Evaluable) ) {
            return this;
        }
        // The flags are negated again because this constructor takes excluded flags.
        return new FormulaRange( bound( from, context ), bound( to, context ), !lowIncluded, !highIncluded );
    }

    private static Object bound( Object value, FormulaContext context ) throws ReportException {
        if( value instanceof Evaluable ) {
            Object v = ((Evaluable)value).eval( context );
            // A bound that evaluates to the null literal becomes null, so the result range is open
            // on that side.
            return v == Constant.nullLiteral ? null : v;
        }
        return value;
    }

    @Override
    public int getValueType( FormulaContext context ) throws ReportException {
        int type = boundType( from, context );
        // A type of 0 or less from the low bound is treated as unknown, and the type of the high
        // bound is used instead; if both are unknown only RANGE is returned.
        if( type <= 0 ) {
            type = boundType( to, context );
        }
        return type <= 0 ? RANGE : (type | RANGE);
    }

    private static int boundType( Object value, FormulaContext context ) throws ReportException {
        if( value instanceof Evaluable ) {
            return ((Evaluable)value).getValueType( context );
        }
        return FormulaUtils.typeOf( value );
    }

    @Override
    public void checkContext( FormulaContext context, int expected ) throws ReportException {
        if( from instanceof Evaluable ) {
            ((Evaluable)from).checkContext( context, expected );
        }
        if( to instanceof Evaluable ) {
            ((Evaluable)to).checkContext( context, expected );
        }
    }

    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException {
        // A constant bound counts as time 0, so the range is evaluated at the later time of its
        // two bounds.
        int time = 0;
        if( from instanceof Evaluable ) {
            time = Math.max( time, ((Evaluable)from).getEvaluateTime( context ) );
        }
        if( to instanceof Evaluable ) {
            time = Math.max( time, ((Evaluable)to).getEvaluateTime( context ) );
        }
        return time;
    }

    @Override
    public Evaluable optimize( FormulaContext context ) throws ReportException {
        Object f = from instanceof Evaluable ? ((Evaluable)from).optimize( context ) : from;
        Object t = to instanceof Evaluable ? ((Evaluable)to).optimize( context ) : to;
        // If neither bound changes, the same instance is returned, so callers can detect "nothing
        // optimized" by reference.
        if( f == from && t == to ) {
            return this;
        }
        return new FormulaRange( f, t, !lowIncluded, !highIncluded );
    }

    /**
     * {@inheritDoc} The range is written as the operand of BETWEEN: <code>1 AND 5</code>. A range with an open bound or
     * an excluded bound has no such form.
     */
    @Override
    public String toSql( FormulaContext context, SqlSyntax syntax, boolean allowTransit, boolean fieldTransit ) throws ReportException {
        // BETWEEN always includes both ends, so only a range that has both bounds and includes
        // both can be written.
        if( from == null || to == null || !lowIncluded || !highIncluded ) {
            throw new FormulaException( "A range with an open or excluded bound has no SQL form: " + this, -150, null );
        }
        // The check above looks at the bounds before evaluation; a bound that evaluates to the
        // null literal reaches valueToSql as null.
        Object low = bound( from, context );
        Object high = bound( to, context );
        return Constant.valueToSql( low, context, syntax ) + " AND " + Constant.valueToSql( high, context, syntax );
    }

    @Override
    public void setReferencing( FormulaContext context ) throws ReportException {
        if( from instanceof Evaluable ) {
            ((Evaluable)from).setReferencing( context );
        }
        if( to instanceof Evaluable ) {
            ((Evaluable)to).setReferencing( context );
        }
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof FormulaRange) ) {
            return false;
        }
        FormulaRange r = (FormulaRange)obj;
        // Ranges with the same bounds but different inclusion are not equal; hashCode uses the
        // same four values.
        return lowIncluded == r.lowIncluded && highIncluded == r.highIncluded && java.util.Objects.equals( from, r.from )
               && java.util.Objects.equals( to, r.to );
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash( from, to, Boolean.valueOf( lowIncluded ), Boolean.valueOf( highIncluded ) );
    }

    @Override
    public String toString() {
        // An underscore marks an excluded bound. Example: 1 excluded and 5 included gives "1_ to
        // 5"; both excluded gives "1_ to _5".
        return from + (lowIncluded ? "" : "_") + " to " + (highIncluded ? "" : "_") + to;
    }
}
