package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.operand.OperandKind;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.regex.Pattern;

/**
 * An operator of the formula language with one or two operands. Unary operators have no left operand.
 */
public class BinaryOperation extends Expression {

    /** a + b: addition, string concatenation, date plus days */
    public static final int PLUS = 1;

    /** a - b: subtraction, date minus days or the days between two dates; unary minus without left operand */
    public static final int MINUS = 2;

    /** a * b */
    public static final int MULTIPLY = 3;

    /** a / b */
    public static final int DIVIDE = 4;

    /** a \ b: integer division */
    public static final int INT_DIVIDE = 5;

    /** a mod b */
    public static final int MOD = 6;

    /** a ^ b */
    public static final int POWER = 7;

    /** a % b: a as percentage of b */
    public static final int PERCENT = 8;

    /** a &amp; b: string concatenation of any values */
    public static final int CONCAT = 9;

    /** a = b */
    public static final int EQUAL = 10;

    /** a &lt;&gt; b */
    public static final int NOT_EQUAL = 11;

    /** a &lt; b */
    public static final int LESS = 12;

    /** a &lt;= b */
    public static final int LESS_EQUAL = 13;

    /** a &gt; b */
    public static final int GREATER = 14;

    /** a &gt;= b */
    public static final int GREATER_EQUAL = 15;

    /** a in b: b is a range or an array */
    public static final int IN = 16;

    /** a startswith b */
    public static final int STARTS_WITH = 17;

    /** a like b: b is a pattern with the wildcards * and ? */
    public static final int LIKE = 18;

    /** not a */
    public static final int NOT = 21;

    /** a[b]: element of an array or character of a string */
    public static final int SUBSCRIPT = 22;

    /** a and b */
    public static final int AND = 112;

    /** a or b */
    public static final int OR = 113;

    /** a xor b */
    public static final int XOR = 114;

    /** a eqv b */
    public static final int EQV = 115;

    /** a imp b */
    public static final int IMP = 116;

    /**
     * Milliseconds per day, used to turn day counts into times and back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final int operator;

    private Evaluable left;

    private Evaluable right;

    /**
     * @param operator the operator
     * @param left the left operand, null for unary operators
     * @param right the right operand
     * @param position the position
     */
    public BinaryOperation( int operator, Evaluable left, Evaluable right, SourcePosition position ) {
        super( position );
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    /**
     * @return the operator
     */
    public int getOperator() {
        return operator;
    }

    /**
     * @return the left operand, null for unary operators
     */
    public Evaluable getLeft() {
        return left;
    }

    /**
     * @return the right operand
     */
    public Evaluable getRight() {
        return right;
    }

    private Object operand( Evaluable node, FormulaContext context ) throws ReportException {
        return FormulaUtils.evaluateOperand( node, getPosition(), 0, context );
    }

    @Override
    public Object eval( FormulaContext context ) throws ReportException {
        // AND and OR skip the right operand when the left decides, so errors in it are not raised.
        // Unary minus and plus are handled here because apply needs two values.
        switch( operator ) {
            case AND: {
                if( !FormulaUtils.toBoolean( operand( left, context ) ) ) {
                    return Boolean.FALSE;
                }
                return Boolean.valueOf( FormulaUtils.toBoolean( operand( right, context ) ) );
            }
            case OR: {
                if( FormulaUtils.toBoolean( operand( left, context ) ) ) {
                    return Boolean.TRUE;
                }
                return Boolean.valueOf( FormulaUtils.toBoolean( operand( right, context ) ) );
            }
            case NOT:
                return Boolean.valueOf( !FormulaUtils.toBoolean( operand( right, context ) ) );
            case MINUS:
                if( left == null ) {
                    Object v = operand( right, context );
                    // Unary minus keeps the currency flag, so the negative of a currency stays
                    // currency.
                    return FormulaUtils.number( -FormulaUtils.toDouble( v ), FormulaUtils.isCurrency( v ) );
                }
                break;
            case PLUS:
                if( left == null ) {
                    return operand( right, context );
                }
                break;
            default:
        }
        Object a = operand( left, context );
        Object b = operand( right, context );
        return apply( operator, a, b, context );
    }

    /**
     * Apply a binary operator to two values.
     *
     * @param op the operator
     * @param a the left value
     * @param b the right value
     * @param context the context
     * @return the result
     * @throws ReportException if the operator can not be applied to the values
     */
    Object apply( int op, Object a, Object b, FormulaContext context ) throws ReportException {
        switch( op ) {
            case PLUS:
                // A string on either side makes + a concatenation, e.g. 1 + "a" gives "1a"; this
                // test comes first, so a date plus a string is also text.
                if( a instanceof String || b instanceof String ) {
                    return String.valueOf( a ) + String.valueOf( b );
                }
                // Date plus number adds days in either order; fractions are parts of a day, e.g.
                // 0.5 adds 12 hours.
                if( a instanceof java.util.Date && b instanceof Number ) {
                    return addDays( (java.util.Date)a, ((Number)b).doubleValue() );
                }
                if( b instanceof java.util.Date && a instanceof Number ) {
                    return addDays( (java.util.Date)b, ((Number)a).doubleValue() );
                }
                // A date plus a time gives a timestamp of that day at that time of day.
                if( a instanceof java.sql.Date && b instanceof Time ) {
                    return new Timestamp( ((java.util.Date)a).getTime() + FormulaUtils.timeOfDay( (java.util.Date)b ) );
                }
                return arithmetic( op, a, b );
            case MINUS:
                if( a instanceof java.util.Date && b instanceof Number ) {
                    return addDays( (java.util.Date)a, -((Number)b).doubleValue() );
                }
                if( a instanceof java.util.Date && b instanceof java.util.Date ) {
                    // Two times give the difference in seconds, e.g. 10:00:30 - 10:00:00 gives 30.
                    if( a instanceof Time && b instanceof Time ) {
                        return FormulaUtils.number( (FormulaUtils.timeOfDay( (java.util.Date)a ) - FormulaUtils.timeOfDay( (java.util.Date)b )) / 1000.0, false );
                    }
                    // Other date pairs give days with a fraction; two plain dates are rounded to
                    // whole days, e.g. across a one-hour clock change 23 hours give 0.96, which
                    // rounds to 1.
                    double diff = (FormulaUtils.millis( a ) - FormulaUtils.millis( b )) / (double)DAY;
                    if( a instanceof java.sql.Date && b instanceof java.sql.Date ) {
                        diff = Math.round( diff );
                    }
                    return FormulaUtils.number( diff, false );
                }
                return arithmetic( op, a, b );
            case MULTIPLY:
            case DIVIDE:
            case INT_DIVIDE:
            case MOD:
            case POWER:
            case PERCENT:
                return arithmetic( op, a, b );
            case CONCAT:
                // Unlike +, the & operator converts any values to text with the settings of the
                // context.
                return FunctionCall.toText( a, context ) + FunctionCall.toText( b, context );
            case EQUAL:
                // All comparisons follow the case setting of the context.
                return Boolean.valueOf( FormulaUtils.compare( a, b, context.isCaseInsensitive() ) == 0 );
            case NOT_EQUAL:
                return Boolean.valueOf( FormulaUtils.compare( a, b, context.isCaseInsensitive() ) != 0 );
            case LESS:
                return Boolean.valueOf( FormulaUtils.compare( a, b, context.isCaseInsensitive() ) < 0 );
            case LESS_EQUAL:
                return Boolean.valueOf( FormulaUtils.compare( a, b, context.isCaseInsensitive() ) <= 0 );
            case GREATER:
                return Boolean.valueOf( FormulaUtils.compare( a, b, context.isCaseInsensitive() ) > 0 );
            case GREATER_EQUAL:
                return Boolean.valueOf( FormulaUtils.compare( a, b, context.isCaseInsensitive() ) >= 0 );
            case IN:
                // For two strings, in tests for a substring, e.g. "ell" in "hello" is true;
                // indexOf here is case-sensitive whatever the context says.
                if( a instanceof String && b instanceof String ) {
                    return Boolean.valueOf( ((String)b).indexOf( (String)a ) >= 0 );
                }
                return Boolean.valueOf( FormulaUtils.contains( a, b, context.isCaseInsensitive() ) );
            case STARTS_WITH:
                // An array of patterns matches if any element matches; an empty array gives false.
                if( b instanceof Object[] ) {
                    for( Object p : (Object[])b ) {
                        if( startsWith( a, p, context ) ) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                }
                return Boolean.valueOf( startsWith( a, b, context ) );
            case LIKE:
                if( b instanceof Object[] ) {
                    for( Object p : (Object[])b ) {
                        if( like( a, p, context ) ) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                }
                return Boolean.valueOf( like( a, b, context ) );
            case XOR:
                // XOR, EQV and IMP have no shortcut; both operands are already evaluated in eval.
                return Boolean.valueOf( FormulaUtils.toBoolean( a ) ^ FormulaUtils.toBoolean( b ) );
            case EQV:
                return Boolean.valueOf( FormulaUtils.toBoolean( a ) == FormulaUtils.toBoolean( b ) );
            case IMP:
                return Boolean.valueOf( !FormulaUtils.toBoolean( a ) || FormulaUtils.toBoolean( b ) );
            case SUBSCRIPT:
                return subscript( a, b );
            default:
                throw FormulaException.create( ReportErrorCode.UnsupportedUseOf, getPosition(), String.valueOf( op ) );
        }
    }

    private Object subscript( Object a, Object b ) throws FormulaException {
        if( a instanceof String ) {
            String s = (String)a;
            if( b instanceof FormulaRange ) {
                FormulaRange r = (FormulaRange)b;
                // A range on a string is 1-based, inclusive and clamped to the string, e.g.
                // "hello"[2 to 10] gives "ello"; a range outside the string gives "".
                int from = Math.max( 1, (int)FormulaUtils.toDouble( r.getFrom() ) );
                int to = Math.min( s.length(), (int)FormulaUtils.toDouble( r.getTo() ) );
                return from > to ? "" : s.substring( from - 1, to );
            }
            // A single index is 1-based and truncated, e.g. 2.9 becomes 2; outside 1 to length it
            // is an error, not "".
            int i = (int)FormulaUtils.toDouble( b );
            if( i < 1 || i > s.length() ) {
                throw FormulaException.create( ReportErrorCode.InvalidArgument, getPosition(), String.valueOf( i ) );
            }
            return s.substring( i - 1, i );
        }
        if( a instanceof Object[] ) {
            Object[] arr = (Object[])a;
            int i = (int)FormulaUtils.toDouble( b );
            if( i < 1 || i > arr.length ) {
                throw FormulaException.create( ReportErrorCode.InvalidArgument, getPosition(), String.valueOf( i ) );
            }
            // Array indexes are 1-based as well.
            return arr[i - 1];
        }
        throw FormulaUtils.typeMismatch( 1, new int[] { STRING, ARRAY }, FormulaUtils.typeOf( a ), getPosition(), this, OperandKind.operator );
    }

    private static boolean startsWith( Object a, Object b, FormulaContext context ) {
        if( a == null || b == null ) {
            return false;
        }
        String s = a.toString();
        String p = b.toString();
        if( context.isCaseInsensitive() ) {
            // Case-insensitive prefix test; it gives false when the prefix is longer than the
            // text.
            return s.regionMatches( true, 0, p, 0, p.length() );
        }
        return s.startsWith( p );
    }

    private static boolean like( Object a, Object b, FormulaContext context ) {
        if( a == null || b == null ) {
            return false;
        }
        // The wildcards * and % match any run of characters, ? and _ exactly one; all other
        // characters are quoted, so regex characters match literally. E.g. "a*c" matches "abc" and
        // "ac".
        String pattern = b.toString();
        StringBuilder regex = new StringBuilder();
        for( char c : pattern.toCharArray() ) {
            if( c == '*' || c == '%' ) {
                regex.append( ".*" );
            } else if( c == '?' || c == '_' ) {
                regex.append( '.' );
            } else {
                regex.append( Pattern.quote( String.valueOf( c ) ) );
            }
        }
        // DOTALL lets wildcards also match line breaks; matches() needs the whole text to match.
        int flags = Pattern.DOTALL | (context.isCaseInsensitive() ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        return Pattern.compile( regex.toString(), flags ).matcher( a.toString() ).matches();
    }

    private static java.util.Date addDays( java.util.Date date, double days ) {
        // Day fractions are rounded to whole milliseconds; the result keeps the SQL type of the
        // input, and a plain java.util.Date becomes a Timestamp.
        long millis = date.getTime() + Math.round( days * DAY );
        if( date instanceof Timestamp ) {
            return new Timestamp( millis );
        }
        if( date instanceof Time ) {
            return new Time( millis );
        }
        if( date instanceof java.sql.Date ) {
            return new java.sql.Date( millis );
        }
        return new Timestamp( millis );
    }

    private Object arithmetic( int op, Object a, Object b ) throws ReportException {
        // Booleans count as numbers here; strings, dates and null are a type mismatch, reported
        // with the operand number 1 or 2.
        if( !(a instanceof Number || a instanceof Boolean) ) {
            throw FormulaUtils.typeMismatch( 1, new int[] { NUMBER, CURRENCY }, FormulaUtils.typeOf( a ), getPosition(), this, OperandKind.operator );
        }
        if( !(b instanceof Number || b instanceof Boolean) ) {
            throw FormulaUtils.typeMismatch( 2, new int[] { NUMBER, CURRENCY }, FormulaUtils.typeOf( b ), getPosition(), this, OperandKind.operator );
        }
        double x = FormulaUtils.toDouble( a );
        double y = FormulaUtils.toDouble( b );
        // A sum, difference or remainder is currency if either operand is.
        boolean currency = FormulaUtils.isCurrency( a ) || FormulaUtils.isCurrency( b );
        double r;
        switch( op ) {
            case PLUS:
                r = x + y;
                break;
            case MINUS:
                r = x - y;
                break;
            case MULTIPLY:
                r = x * y;
                // A product is currency only if exactly one side is: currency times number is
                // currency, currency times currency is a number.
                currency = FormulaUtils.isCurrency( a ) != FormulaUtils.isCurrency( b );
                break;
            case DIVIDE:
                checkDivisor( y );
                r = x / y;
                // Currency divided by a number stays currency; currency divided by currency is a
                // plain ratio.
                currency = FormulaUtils.isCurrency( a ) && !FormulaUtils.isCurrency( b );
                break;
            case INT_DIVIDE:
                checkDivisor( y );
                // Truncates toward zero: 7 \ 2 gives 3 and -7 \ 2 gives -3.
                r = (long)(x / y);
                currency = false;
                break;
            case MOD:
                checkDivisor( y );
                // The Java remainder keeps the sign of the dividend: -7 mod 3 gives -1.
                r = x % y;
                break;
            case POWER:
                r = Math.pow( x, y );
                currency = false;
                break;
            // Only PERCENT reaches this branch: 5 % 20 gives 25.
            default:
                checkDivisor( y );
                r = x / y * 100;
                currency = false;
        }
        return FormulaUtils.number( r, currency );
    }

    private void checkDivisor( double y ) throws FormulaException {
        // A zero divisor is an error instead of Infinity or NaN; this also covers mod and percent.
        if( y == 0 ) {
            throw FormulaException.create( ReportErrorCode.InvalidArgument, getPosition(), "Division by zero" );
        }
    }

    @Override
    public int getValueType( FormulaContext context ) throws ReportException {
        switch( operator ) {
            case AND:
            case OR:
            case NOT:
            case XOR:
            case EQV:
            case IMP:
            case EQUAL:
            case NOT_EQUAL:
            case LESS:
            case LESS_EQUAL:
            case GREATER:
            case GREATER_EQUAL:
            case IN:
            case STARTS_WITH:
            case LIKE:
                return BOOLEAN;
            case CONCAT:
                return STRING;
            case SUBSCRIPT: {
                // A string subscript gives a string; for an array the element type is the type
                // without the ARRAY bit, and an unknown type stays 0.
                int t = left.getValueType( context );
                if( t == STRING ) {
                    return STRING;
                }
                return t > 0 ? (t & ~ARRAY) : 0;
            }
            default:
        }
        // A unary operator has the type of its operand.
        int lt = left != null ? left.getValueType( context ) : NUMBER;
        int rt = right.getValueType( context );
        if( left == null ) {
            return rt;
        }
        // These rules follow apply: string plus gives text, date minus date gives a number of
        // days, otherwise a date keeps its type.
        if( operator == PLUS && (lt == STRING || rt == STRING) ) {
            return STRING;
        }
        if( FormulaUtils.isDateType( lt ) ) {
            if( operator == MINUS && FormulaUtils.isDateType( rt ) ) {
                return NUMBER;
            }
            return lt;
        }
        if( FormulaUtils.isDateType( rt ) && operator == PLUS ) {
            return rt;
        }
        switch( operator ) {
            case PLUS:
            case MINUS:
            case MOD:
                // The currency rules match arithmetic; all other arithmetic gives a number.
                return lt == CURRENCY || rt == CURRENCY ? CURRENCY : NUMBER;
            case MULTIPLY:
                return (lt == CURRENCY) != (rt == CURRENCY) ? CURRENCY : NUMBER;
            case DIVIDE:
                return lt == CURRENCY && rt != CURRENCY ? CURRENCY : NUMBER;
            default:
                return NUMBER;
        }
    }

    @Override
    public void checkContext( FormulaContext context, int expected ) throws ReportException {
        if( left != null ) {
            left.checkContext( context, expected );
        }
        right.checkContext( context, expected );
    }

    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException {
        // The operation can only be evaluated when its latest operand is available.
        int time = right.getEvaluateTime( context );
        if( left != null ) {
            time = Math.max( time, left.getEvaluateTime( context ) );
        }
        return time;
    }

    @Override
    public String toSql( FormulaContext context, SqlSyntax syntax, boolean allowTransit, boolean fieldTransit ) throws ReportException {
        switch( operator ) {
            case AND:
                // Parenthesized, so the result can be nested in other SQL conditions without a
                // change of precedence.
                return "(" + left.toSql( context, syntax, allowTransit, true ) + " AND " + right.toSql( context, syntax, allowTransit, true ) + ")";
            case OR:
                return "(" + left.toSql( context, syntax, allowTransit, true ) + " OR " + right.toSql( context, syntax, allowTransit, true ) + ")";
            case NOT:
                return "NOT (" + right.toSql( context, syntax, allowTransit, true ) + ")";
            case MINUS:
                if( left == null ) {
                    return "-(" + right.toSql( context, syntax, allowTransit, false ) + ")";
                }
                return sql( "-", context, syntax, allowTransit );
            case PLUS:
                if( left == null ) {
                    return right.toSql( context, syntax, allowTransit, false );
                }
                // A string operand makes + an SQL concatenation, matching evaluation.
                if( left.getValueType( context ) == STRING || right.getValueType( context ) == STRING ) {
                    return syntax.sqlConcat( left.toSql( context, syntax, allowTransit, false ), right.toSql( context, syntax, allowTransit, false ) );
                }
                if( FormulaUtils.isDateType( left.getValueType( context ) ) ) {
                    throw EvalHelper.createSqlNotSupported( getPosition() );
                }
                return sql( "+", context, syntax, allowTransit );
            case MULTIPLY:
                return sql( "*", context, syntax, allowTransit );
            case DIVIDE:
                return sql( "/", context, syntax, allowTransit );
            case MOD:
                return syntax.convertModOperation( left.toSql( context, syntax, allowTransit, false ), right.toSql( context, syntax, allowTransit, false ) );
            case CONCAT:
                // Only string & string is translated, whereas at evaluation & converts any value
                // to text.
                if( left.getValueType( context ) != STRING || right.getValueType( context ) != STRING ) {
                    throw EvalHelper.createSqlNotSupported( getPosition() );
                }
                return syntax.sqlConcat( left.toSql( context, syntax, allowTransit, false ), right.toSql( context, syntax, allowTransit, false ) );
            case EQUAL:
                return compareSql( "=", context, syntax, allowTransit );
            case NOT_EQUAL:
                return compareSql( "<>", context, syntax, allowTransit );
            case LESS:
                return compareSql( "<", context, syntax, allowTransit );
            case LESS_EQUAL:
                return compareSql( "<=", context, syntax, allowTransit );
            case GREATER:
                return compareSql( ">", context, syntax, allowTransit );
            case GREATER_EQUAL:
                return compareSql( ">=", context, syntax, allowTransit );
            case IN:
                return inSql( context, syntax, allowTransit );
            case STARTS_WITH:
            case LIKE: {
                String column = left.toSql( context, syntax, allowTransit, false );
                // The pattern must evaluate now to a string. LIKE wildcards become SQL ones,
                // "a*b?" becomes "a%b_"; startswith "ab" becomes LIKE 'ab%'.
                Object pattern = right.eval( context );
                if( !(pattern instanceof String) ) {
                    throw EvalHelper.createSqlNotSupported( getPosition() );
                }
                String p = (String)pattern;
                if( operator == LIKE ) {
                    p = p.replace( '*', '%' ).replace( '?', '_' );
                } else {
                    p = p + "%";
                }
                return column + " LIKE " + syntax.convertStringToSQLSyntax( p, true );
            }
            default:
                throw EvalHelper.createSqlNotSupported( getPosition() );
        }
    }

    private String sql( String op, FormulaContext context, SqlSyntax syntax, boolean allowTransit ) throws ReportException {
        return "(" + left.toSql( context, syntax, allowTransit, false ) + " " + op + " " + right.toSql( context, syntax, allowTransit, false ) + ")";
    }

    private String compareSql( String op, FormulaContext context, SqlSyntax syntax, boolean allowTransit ) throws ReportException {
        return left.toSql( context, syntax, allowTransit, false ) + " " + op + " " + right.toSql( context, syntax, allowTransit, false );
    }

    private String inSql( FormulaContext context, SqlSyntax syntax, boolean allowTransit ) throws ReportException {
        String column = left.toSql( context, syntax, allowTransit, false );
        // A range node is used as it is, otherwise the right side is evaluated now; e.g. f in [1,
        // 3 to 5] becomes (f IN (1) OR (f BETWEEN 3 AND 5)).
        Object container = right instanceof FormulaRange ? right : right.eval( context );
        if( container instanceof FormulaRange ) {
            return rangeSql( column, (FormulaRange)container, context, syntax );
        }
        if( container instanceof Object[] ) {
            Object[] values = (Object[])container;
            if( values.length == 0 ) {
                // Nothing is in an empty array, so the condition is the SQL false value.
                return syntax.convertToBoolean( false );
            }
            StringBuilder list = new StringBuilder();
            StringBuilder ranges = new StringBuilder();
            for( Object v : values ) {
                // Array elements that are nodes are evaluated first, except ranges, which rangeSql
                // handles.
                if( v instanceof Evaluable && !(v instanceof FormulaRange) ) {
                    v = ((Evaluable)v).eval( context );
                }
                if( v instanceof FormulaRange ) {
                    ranges.append( " OR " ).append( rangeSql( column, (FormulaRange)v, context, syntax ) );
                } else {
                    list.append( list.length() > 0 ? ", " : "" ).append( Constant.valueToSql( v, context, syntax ) );
                }
            }
            String sql = list.length() > 0 ? column + " IN (" + list + ")" : "";
            if( ranges.length() > 0 ) {
                // With only ranges, the SQL false value leads, so the chain of " OR " parts stays
                // valid.
                sql = "(" + (sql.length() > 0 ? sql : syntax.convertToBoolean( false )) + ranges + ")";
            }
            return sql;
        }
        throw EvalHelper.createSqlNotSupported( getPosition() );
    }

    private static String rangeSql( String column, FormulaRange range, FormulaContext context, SqlSyntax syntax ) throws ReportException {
        Object from = range.getFrom() instanceof Evaluable ? ((Evaluable)range.getFrom()).eval( context ) : range.getFrom();
        Object to = range.getTo() instanceof Evaluable ? ((Evaluable)range.getTo()).eval( context ) : range.getTo();
        // BETWEEN is used only if both limits exist and are included; otherwise open comparisons
        // are used and a missing limit drops that side, e.g. from 3 excluded without an upper
        // limit gives (f > 3).
        if( from != null && to != null && range.isLowLimitIncluded() && range.isHighLimitIncluded() ) {
            return "(" + column + " BETWEEN " + Constant.valueToSql( from, context, syntax ) + " AND " + Constant.valueToSql( to, context, syntax ) + ")";
        }
        StringBuilder sql = new StringBuilder( "(" );
        if( from != null ) {
            sql.append( column ).append( range.isLowLimitIncluded() ? " >= " : " > " ).append( Constant.valueToSql( from, context, syntax ) );
        }
        if( to != null ) {
            if( from != null ) {
                sql.append( " AND " );
            }
            sql.append( column ).append( range.isHighLimitIncluded() ? " <= " : " < " ).append( Constant.valueToSql( to, context, syntax ) );
        }
        return sql.append( ')' ).toString();
    }

    @Override
    Evaluable simplify( FormulaContext context ) throws ReportException {
        if( left != null ) {
            // Operands are optimized first so that constants fold bottom-up, e.g. (1 + 2) * 3
            // becomes 9.
            left = left.optimize( context );
        }
        right = right.optimize( context );
        // Folded only if all operands are constant and no syntax check runs; the constant keeps
        // the computed value type. Subscripts are never folded.
        if( (left == null || left instanceof ConstantEvaluable) && right instanceof ConstantEvaluable && !context.isSyntaxCheck() ) {
            if( operator == SUBSCRIPT ) {
                return this;
            }
            try {
                Object value = eval( context );
                return new Constant( value, getValueType( context ), getPosition() );
            } catch( ReportException e ) {
                // keep the operation, the error is reported at evaluation
                return this;
            }
        }
        return this;
    }

    @Override
    Expression copyNode() {
        // The copy shares the operand nodes with this node.
        return new BinaryOperation( operator, left, right, getPosition() );
    }

    @Override
    public void setReferencing( FormulaContext context ) throws ReportException {
        if( left != null ) {
            left.setReferencing( context );
        }
        right.setReferencing( context );
    }

    @Override
    public Node2[] getDependencies() {
        return toChildren( left, right );
    }

    @Override
    public String toString() {
        // Indexed by operator code; 19 and 20 are empty because no operator has these codes, and
        // codes beyond the table get their names in the switch.
        String[] names = { "", "+", "-", "*", "/", "\\", "mod", "^", "%", "&", "=", "<>", "<", "<=", ">", ">=", "in", "startswith", "like", "",
                           "", "not", "[]" };
        String op;
        switch( operator ) {
            case AND:
                op = "and";
                break;
            case OR:
                op = "or";
                break;
            case XOR:
                op = "xor";
                break;
            case EQV:
                op = "eqv";
                break;
            case IMP:
                op = "imp";
                break;
            default:
                op = operator < names.length ? names[operator] : String.valueOf( operator );
        }
        if( operator == SUBSCRIPT ) {
            return left + "[" + right + "]";
        }
        // Unary operators print without a left operand, e.g. "not (x)".
        return (left != null ? "(" + left + ") " : "") + op + " (" + right + ")";
    }
}
