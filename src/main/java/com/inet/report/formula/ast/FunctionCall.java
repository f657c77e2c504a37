package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.number.NumberConverter;
import com.inet.report.formula.operand.OperandKind;
import com.inet.report.formula.parser.SignaturesAndMapping;
import com.inet.report.i18n.FormulaLang;
import com.inet.report.i18n.ReportErrorCode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The call of a built-in function of the formula language. The code of the function comes from
 * {@link SignaturesAndMapping}. A call created with a summary operation instead of a code computes the summary over
 * the values of an array, e.g. <code>Sum([1, 2, 3])</code>.
 */
public class FunctionCall extends Expression {

    private final int code;

    private final int node;

    private Evaluable[] params;

    /**
     * Creates the call of a built-in function.
     *
     * @param code the code of the function
     * @param params the arguments, null for none
     * @param position the position
     */
    public FunctionCall( int code, Evaluable[] params, SourcePosition position ) {
        super( position );
        this.code = code;
        this.node = -1;
        // A null argument array becomes empty, so the length checks need no null test. Single
        // entries may still be null, as in the else branch of 1162.
        this.params = params != null ? params : new Evaluable[0];
    }

    /**
     * Creates a summary over the values of an array.
     *
     * @param params the array expression and the further arguments of the summary
     * @param position the position
     * @param node the summary operation, see SummaryField
     */
    public FunctionCall( Evaluable[] params, SourcePosition position, int node ) {
        super( position );
        this.code = 0;
        this.node = node;
        this.params = params;
    }

    /**
     * @return the code of the function, 0 for an array summary
     */
    public int getFunctionCode() {
        return code;
    }

    /**
     * @return the arguments
     */
    public Evaluable[] getParameters() {
        return params;
    }

    private Object arg( int i, FormulaContext context ) throws ReportException {
        // Every call evaluates the argument again; nothing is cached.
        return FormulaUtils.evaluateOperand( params[i], getPosition(), 0, context );
    }

    private double num( int i, FormulaContext context ) throws ReportException {
        Object v = arg( i, context );
        if( !(v instanceof Number) && !(v instanceof Boolean) ) {
            throw FormulaUtils.typeMismatch( i + 1, new int[] { NUMBER }, FormulaUtils.typeOf( v ), getPosition(), this, OperandKind.argument );
        }
        return FormulaUtils.toDouble( v );
    }

    private String str( int i, FormulaContext context ) throws ReportException {
        Object v = arg( i, context );
        if( !(v instanceof String) ) {
            throw FormulaUtils.typeMismatch( i + 1, new int[] { STRING }, FormulaUtils.typeOf( v ), getPosition(), this, OperandKind.argument );
        }
        return (String)v;
    }

    private java.util.Date date( int i, FormulaContext context ) throws ReportException {
        Object v = arg( i, context );
        // Strings are parsed as dates before the type check.
        if( v instanceof String ) {
            v = parseDate( (String)v, context );
        }
        if( !(v instanceof java.util.Date) ) {
            throw FormulaUtils.typeMismatch( i + 1, new int[] { DATE, DATETIME, TIME }, FormulaUtils.typeOf( v ), getPosition(), this, OperandKind.argument );
        }
        return (java.util.Date)v;
    }

    private int integer( int i, FormulaContext context ) throws ReportException {
        // The cast truncates toward zero. NaN gives 0 and values outside int are clamped to its
        // range.
        return (int)num( i, context );
    }

    private static Number number( double value ) {
        return NumberConverter.fromDouble( value, false );
    }

    @Override
    public Object eval( FormulaContext context ) throws ReportException {
        if( code == 0 ) {
            return arraySummary( context );
        }
        int n = params.length;
        switch( code ) {
            case 1020:
            case 1021:
            case 1022:
            case 1023:
            case 1024:
            case 1025:
            case 1026:
            case 1027:
            case 1028:
            case 1029:
            case 1030:
            case 1031:
            case 1032:
            case 1033:
            case 1034:
            case 1035:
            case 1036:
            case 1037:
            case 1038:
                // a summary over a field, the summary field was resolved by the identifier
                return EvalHelper.evaluate( params[0], getPosition(), 0, context );
            case 1039:
            case 1040:
            case 1041:
            case 1042:
            case 1043:
            case 1044: {
                double part = num( 0, context );
                double total = num( 1, context );
                // A total of 0 yields 0 instead of infinity or NaN. Part 25 of total 200 gives
                // 12.5.
                return number( total == 0 ? 0 : part / total * 100 );
            }
            case 1092:
                return filter( context );
            case 1331:
            case 1507:
            case 1508:
                if( code == 1507 ) {
                    return context.getCurrentFieldValue();
                }
                if( code == 1508 ) {
                    return context.getDefaultAttribute();
                }
                return EvalHelper.evaluate( params[0], getPosition(), 0, context );
            case 1333:
                return context.translate( str( 0, context ) );
            case 1100:
                return number( str( 0, context ).length() );
            case 1101:
                return str( 0, context ).toUpperCase( context.getLocale() );
            case 1102:
                return str( 0, context ).toLowerCase( context.getLocale() );
            case 1103:
                return str( 0, context ).trim();
            case 1104:
                return str( 0, context ).replaceAll( "^\\s+", "" );
            case 1105:
                return str( 0, context ).replaceAll( "\\s+$", "" );
            case 1106: {
                String s = str( 0, context );
                int len = Math.max( 0, integer( 1, context ) );
                return s.substring( 0, Math.min( len, s.length() ) );
            }
            case 1107: {
                String s = str( 0, context );
                int len = Math.max( 0, integer( 1, context ) );
                // A length greater than the text returns the whole text; a negative length returns
                // "".
                return s.substring( Math.max( 0, s.length() - len ) );
            }
            case 1108: {
                String s = str( 0, context );
                // The start is 1-based, and values below 1 count as 1. A negative length gives "".
                // For example, "abcdef" from 3 for 2 characters gives "cd".
                int start = Math.max( 1, integer( 1, context ) ) - 1;
                if( start >= s.length() ) {
                    return "";
                }
                int end = n > 2 ? Math.min( s.length(), start + Math.max( 0, integer( 2, context ) ) ) : s.length();
                return s.substring( start, end );
            }
            case 1109:
            case 1110:
                return instr( context );
            case 1111: {
                String s = str( 0, context );
                String find = str( 1, context );
                String repl = str( 2, context );
                int start = n > 3 ? Math.max( 1, integer( 3, context ) ) : 1;
                int count = n > 4 ? integer( 4, context ) : -1;
                boolean ignoreCase = n > 5 && integer( 5, context ) == 1;
                return replace( s, find, repl, start, count, ignoreCase );
            }
            case 1112:
                return repeat( " ", integer( 0, context ) );
            case 1113:
                return repeat( str( 0, context ), integer( 1, context ) );
            case 1114:
                return new StringBuilder( str( 0, context ) ).reverse().toString();
            case 1115:
                return toText( context );
            case 1116: {
                Object v = arg( 0, context );
                if( v instanceof Number ) {
                    return number( ((Number)v).doubleValue() );
                }
                if( v instanceof Boolean ) {
                    return number( ((Boolean)v).booleanValue() ? 1 : 0 );
                }
                // Anything that is not a number or boolean goes through its text, so null becomes
                // "null" and fails with InvalidArgument.
                Number num = parseNumber( String.valueOf( v ), context );
                if( num == null ) {
                    throw FormulaException.create( ReportErrorCode.InvalidArgument, getPosition(), v );
                }
                return number( num.doubleValue() );
            }
            case 1191: {
                // the leading number of the text, blanks left out; 0 if it starts with no number
                Number num = new DecimalFormat( "0", DecimalFormatSymbols.getInstance( Locale.ENGLISH ) ).parse( str( 0, context ).replaceAll( "\\s", "" ), new ParsePosition( 0 ) );
                return number( num == null ? 0 : num.doubleValue() );
            }
            case 1117: {
                String s = str( 0, context );
                StringBuilder b = new StringBuilder( s.length() );
                boolean start = true;
                for( char c : s.toCharArray() ) {
                    b.append( start ? Character.toUpperCase( c ) : Character.toLowerCase( c ) );
                    // The next character is capitalized after any character that is not a letter
                    // or digit: "o'neil 2nd" gives "O'Neil 2nd".
                    start = !Character.isLetterOrDigit( c );
                }
                return b.toString();
            }
            case 1118: {
                String s = str( 0, context );
                String delim = n > 1 ? str( 1, context ) : " ";
                int limit = n > 2 ? integer( 2, context ) : -1;
                List<String> parts = new ArrayList<>();
                // An empty delimiter yields the whole text as the only element.
                if( delim.isEmpty() ) {
                    parts.add( s );
                } else {
                    int pos = 0;
                    while( true ) {
                        int idx = s.indexOf( delim, pos );
                        // With a limit above 0, the last element keeps the rest of the text:
                        // "a,b,c" split on "," with limit 2 gives ["a", "b,c"]. A limit of 0 or
                        // less means no limit.
                        if( idx < 0 || (limit > 0 && parts.size() == limit - 1) ) {
                            parts.add( s.substring( pos ) );
                            break;
                        }
                        parts.add( s.substring( pos, idx ) );
                        pos = idx + delim.length();
                    }
                }
                return parts.toArray();
            }
            case 1119: {
                Object arr = arg( 0, context );
                String delim = n > 1 ? str( 1, context ) : " ";
                StringBuilder b = new StringBuilder();
                if( arr instanceof Object[] ) {
                    Object[] items = (Object[])arr;
                    for( int i = 0; i < items.length; i++ ) {
                        if( i > 0 ) {
                            b.append( delim );
                        }
                        b.append( items[i] == null ? "" : items[i] );
                    }
                }
                return b.toString();
            }
            case 1120:
                // The cast keeps only the low 16 bits of the code.
                return String.valueOf( (char)integer( 0, context ) );
            case 1121: {
                String s = str( 0, context );
                return number( s.isEmpty() ? 0 : s.charAt( 0 ) );
            }
            case 1122: {
                Object v = arg( 0, context );
                // Booleans and dates are never numeric here, even though num() accepts booleans.
                return Boolean.valueOf( v instanceof Number || (v instanceof String && parseNumber( (String)v, context ) != null) );
            }
            case 1123: {
                String a = str( 0, context );
                String b = str( 1, context );
                boolean ignoreCase = n > 2 && integer( 2, context ) == 1;
                int c = ignoreCase ? a.compareToIgnoreCase( b ) : a.compareTo( b );
                // Only the sign is kept: -1, 0 or 1.
                return number( Integer.signum( c ) );
            }
            case 1124: {
                Object v = arg( 0, context );
                return FormulaUtils.number( Math.abs( FormulaUtils.toDouble( v ) ), FormulaUtils.isCurrency( v ) );
            }
            case 1125:
            case 1126:
            case 1137:
            case 1138:
            case 1188: {
                Object v = arg( 0, context );
                if( code == 1137 || code == 1138 ) {
                    // A missing or 0 multiple counts as 1. 17 with multiple 5 gives 20 for the
                    // ceiling and 15 for the floor. The currency flag of the value is kept.
                    double multiple = n > 1 ? num( 1, context ) : 0;
                    if( multiple == 0 ) {
                        multiple = 1;
                    }
                    double q = FormulaUtils.toDouble( v ) / multiple;
                    return FormulaUtils.number( (code == 1137 ? Math.ceil( q ) : Math.floor( q )) * multiple, FormulaUtils.isCurrency( v ) );
                }
                // The number of decimals defaults to 0 and is applied through BigDecimal. A
                // negative count rounds to tens, hundreds and so on.
                int digits = n > 1 ? integer( 1, context ) : 0;
                return FormulaUtils.number( round( FormulaUtils.toDouble( v ), digits, code ), FormulaUtils.isCurrency( v ) );
            }
            case 1127: {
                Object v = arg( 0, context );
                return FormulaUtils.number( Math.floor( FormulaUtils.toDouble( v ) ), FormulaUtils.isCurrency( v ) );
            }
            case 1128:
                return number( Math.sqrt( num( 0, context ) ) );
            case 1129:
                return number( Math.signum( num( 0, context ) ) );
            case 1130:
                return number( Math.exp( num( 0, context ) ) );
            case 1131:
                return number( Math.log( num( 0, context ) ) );
            case 1132:
                return number( Math.sin( num( 0, context ) ) );
            case 1133:
                return number( Math.cos( num( 0, context ) ) );
            case 1134:
                return number( Math.tan( num( 0, context ) ) );
            case 1135:
                return number( Math.atan( num( 0, context ) ) );
            case 1136: {
                double y = num( 1, context );
                return number( y == 0 ? 0 : num( 0, context ) % y );
            }
            case 1139:
                return number( Math.random() );
            case 1140:
                return FormulaUtils.toDateValue( Calendar.getInstance(), DATE );
            case 1141:
                return FormulaUtils.toDateValue( Calendar.getInstance(), TIME );
            case 1142:
                return new Timestamp( System.currentTimeMillis() );
            case 1143:
            case 1195:
                return dateFunction( context );
            case 1144:
            case 1196:
                return timeFunction( context );
            case 1145:
            case 1197:
                return dateTimeFunction( context );
            case 1146:
                return number( FormulaUtils.calendar( date( 0, context ) ).get( Calendar.YEAR ) );
            case 1147:
                return number( FormulaUtils.calendar( date( 0, context ) ).get( Calendar.MONTH ) + 1 );
            case 1148:
                return number( FormulaUtils.calendar( date( 0, context ) ).get( Calendar.DAY_OF_MONTH ) );
            case 1149:
                return number( FormulaUtils.calendar( date( 0, context ) ).get( Calendar.HOUR_OF_DAY ) );
            case 1150:
                return number( FormulaUtils.calendar( date( 0, context ) ).get( Calendar.MINUTE ) );
            case 1151:
                return number( FormulaUtils.calendar( date( 0, context ) ).get( Calendar.SECOND ) );
            case 1152: {
                int dow = FormulaUtils.calendar( date( 0, context ) ).get( Calendar.DAY_OF_WEEK );
                int first = n > 1 ? integer( 1, context ) : 1;
                if( first <= 0 ) {
                    first = Calendar.getInstance( context.getLocale() ).getFirstDayOfWeek();
                }
                // dow is 1 for Sunday. With first = 2, a Sunday gives (1 - 2 + 7) % 7 + 1 = 7 and
                // a Monday gives 1. A first of 0 or less uses the first day of the week of the
                // report locale.
                return number( (dow - first + 7) % 7 + 1 );
            }
            case 1153:
                return dateAdd( context );
            case 1154:
                return dateDiff( context );
            case 1155:
                return number( FormulaUtils.calendar( date( 0, context ) ).get( Calendar.DAY_OF_YEAR ) );
            case 1156: {
                int month = integer( 0, context );
                boolean abbr = n > 1 && FormulaUtils.toBoolean( arg( 1, context ) );
                DateFormatSymbols sym = DateFormatSymbols.getInstance( context.getLocale() );
                // Months outside 1..12 are clamped, so 0 gives the first month and 13 the last.
                return (abbr ? sym.getShortMonths() : sym.getMonths())[Math.max( 0, Math.min( 11, month - 1 ) )];
            }
            case 1157: {
                int day = integer( 0, context );
                boolean abbr = n > 1 && FormulaUtils.toBoolean( arg( 1, context ) );
                int first = n > 2 ? integer( 2, context ) : 1;
                if( first <= 0 ) {
                    first = 1;
                }
                // The weekday arrays of DateFormatSymbols are indexed by Calendar constants, with
                // Sunday = 1. Day 1 with first = 2 gives index 2, Monday.
                int dow = (day - 1 + first - 1) % 7 + 1;
                DateFormatSymbols sym = DateFormatSymbols.getInstance( context.getLocale() );
                return (abbr ? sym.getShortWeekdays() : sym.getWeekdays())[dow];
            }
            case 1158:
            case 1159:
            case 1160: {
                Object v = arg( 0, context );
                if( v instanceof java.util.Date ) {
                    return Boolean.TRUE;
                }
                return Boolean.valueOf( v instanceof String && parseDate( (String)v, context ) != null );
            }
            case 1161:
                return Boolean.valueOf( isNull( EvalHelper.evaluate( params[0], getPosition(), 0, context ) ) );
            case 1162:
                if( FormulaUtils.toBoolean( arg( 0, context ) ) ) {
                    return EvalHelper.evaluate( params[1], getPosition(), 0, context );
                }
                // The else branch may be null; the default value of the result type is returned
                // then.
                return params[2] != null ? EvalHelper.evaluate( params[2], getPosition(), 0, context ) : elseDefault( context );
            case 1163: {
                int index = integer( 0, context );
                // params[0] holds the index itself, so choice n is params[n]. An index below 1 or
                // past the last argument gives the default value of the result type.
                if( index < 1 || index >= n ) {
                    return elseDefault( context );
                }
                return EvalHelper.evaluate( params[index], getPosition(), 0, context );
            }
            case 1164:
                // Arguments come in pairs of condition and value. The i + 1 < n bound ignores a
                // trailing unpaired argument.
                for( int i = 0; i + 1 < n; i += 2 ) {
                    if( FormulaUtils.toBoolean( arg( i, context ) ) ) {
                        return EvalHelper.evaluate( params[i + 1], getPosition(), 0, context );
                    }
                }
                return elseDefault( context );
            case 1165: {
                Object v = arg( 0, context );
                // Anything that is not an array has size 0.
                return number( v instanceof Object[] ? ((Object[])v).length : 0 );
            }
            case 1166:
                return Boolean.valueOf( FormulaUtils.toBoolean( arg( 0, context ) ) );
            case 1167:
                return NumberConverter.fromDouble( num( 0, context ), true );
            case 1168:
                // Without a grouped row source, the row and group number are 0.
                return number( context.getGroupedRowSource() != null ? context.getGroupedRowSource().getRowPosition() : 0 );
            case 1169: {
                Object v = EvalHelper.evaluate( params[0], getPosition(), 0, context );
                // Null, the null literal, the empty string and an empty array count as empty.
                return Boolean.valueOf( isNull( v ) || "".equals( v ) || (v instanceof Object[] && ((Object[])v).length == 0) );
            }
            case 1170:
                return Boolean.valueOf( !isNull( EvalHelper.evaluate( params[0], getPosition(), 0, context ) ) );
            case 1172:
                return number( context.getGroupedRowSource() != null ? context.getGroupedRowSource().getCurrentGroupNumber() : 0 );
            case 1173:
            case 1174: {
                Object v = arg( 0, context );
                if( v instanceof FormulaRange ) {
                    return code == 1173 ? ((FormulaRange)v).getFrom() : ((FormulaRange)v).getTo();
                }
                return v;
            }
            case 1175:
                return toWords( num( 0, context ), n > 1 ? integer( 1, context ) : 2, context.getLocale() );
            case 1176:
                return number( context.getPageNumber() );
            case 1177:
                return number( context.getTotalPageCount() );
            case 1178:
                return context.getPrintDate( DATE );
            case 1179:
                return context.getPrintDate( TIME );
            case 1180:
                // Without a grouped row source, both the first-row and last-row tests are true.
                return Boolean.valueOf( context.getGroupedRowSource() == null || context.getGroupedRowSource().getRowPosition() <= 1 );
            case 1181:
                return Boolean.valueOf( context.getGroupedRowSource() == null
                                        || context.getGroupedRowSource().getRowPosition() >= context.getGroupedRowSource().getRowCount() );
            case 1182: {
                Object v = arg( 0, context );
                Object[] arr = v instanceof Object[] ? (Object[])v : new Object[0];
                // The array is cut, or padded with nulls, to the new size; a size below 0 counts
                // as 0. A non-array counts as empty.
                return Arrays.copyOf( arr, Math.max( 0, integer( 1, context ) ) );
            }
            case 1183:
            case 1184:
            case 1185:
            case 1186: {
                // -1 reads the value of the previous row and 1 the next; 1185 and 1186 only test
                // that value for null.
                Object v = context.getRelativeValue( params[0], code == 1183 || code == 1185 ? -1 : 1 );
                if( code == 1185 || code == 1186 ) {
                    return Boolean.valueOf( isNull( v ) );
                }
                return v;
            }
            case 1187: {
                int digits = n > 1 ? integer( 1, context ) : 2;
                NumberFormat format = NumberFormat.getNumberInstance( context.getLocale() );
                format.setMinimumFractionDigits( digits );
                format.setMaximumFractionDigits( digits );
                return format.format( num( 0, context ) );
            }
            case 1189: {
                Object v = EvalHelper.evaluate( params[0], getPosition(), 0, context );
                // The fallback is evaluated only when the first value is null or the null literal.
                return isNull( v ) ? EvalHelper.evaluate( params[1], getPosition(), 0, context ) : v;
            }
            case 1190:
                return arg( 0, context );
            case 1193:
                // Math.round rounds halves up toward positive infinity, so -2.5 gives -2.
                return number( Math.round( num( 0, context ) ) );
            case 1194:
                // Encodes as UTF-8 form data, so a space becomes '+'.
                return java.net.URLEncoder.encode( str( 0, context ), java.nio.charset.StandardCharsets.UTF_8 );
            case 1198: {
                Object v = arg( 0, context );
                // Only a Number that is NaN gives true.
                return Boolean.valueOf( v instanceof Number && Double.isNaN( ((Number)v).doubleValue() ) );
            }
            default:
                throw FormulaException.create( ReportErrorCode.UnsupportedUseOf, getPosition(), SignaturesAndMapping.getName( code ) );
        }
    }

    private Object elseDefault( FormulaContext context ) throws ReportException {
        int type = getValueType( context );
        return EvalHelper.defaultValue( type, getPosition(), true, context );
    }

    private static boolean isNull( Object v ) {
        return v == null || v == Constant.nullLiteral;
    }

    private Object instr( FormulaContext context ) throws ReportException {
        int n = params.length;
        int idx = 0;
        int start = -1;
        // With three or more arguments and a numeric first argument, that argument is a 1-based
        // start position and the rest shift by one. params[0] is evaluated here and again by
        // integer().
        if( n > 2 && FormulaUtils.typeOf( EvalHelper.evaluate( params[0], getPosition(), 0, context ) ) == NUMBER ) {
            start = integer( 0, context );
            idx = 1;
        }
        String s = str( idx, context );
        String find = str( idx + 1, context );
        boolean ignoreCase = n > idx + 2 && integer( idx + 2, context ) == 1;
        if( ignoreCase ) {
            // These use the default locale, unlike the upper and lower functions, which use the
            // report locale.
            s = s.toLowerCase();
            find = find.toLowerCase();
        }
        int pos;
        if( code == 1109 ) {
            pos = s.indexOf( find, start > 0 ? start - 1 : 0 );
        } else {
            // Without a start, the search runs backward from the end. Not found gives -1, which
            // becomes 0; a match at the first character gives 1.
            pos = s.lastIndexOf( find, start > 0 ? start - 1 : s.length() );
        }
        return number( pos + 1 );
    }

    private static String replace( String s, String find, String repl, int start, int count, boolean ignoreCase ) {
        // An empty search text would match at every position, so the text is returned unchanged.
        if( find.isEmpty() ) {
            return s;
        }
        StringBuilder b = new StringBuilder();
        // The result begins at the start position. A start of 3 on "abcabc" replacing "a" gives
        // "cbc", because the first two characters are not part of the result. A count below 0
        // means no limit.
        String src = s.substring( Math.min( s.length(), start - 1 ) );
        String cmpSrc = ignoreCase ? src.toLowerCase() : src;
        String cmpFind = ignoreCase ? find.toLowerCase() : find;
        int pos = 0;
        int done = 0;
        while( count < 0 || done < count ) {
            int idx = cmpSrc.indexOf( cmpFind, pos );
            if( idx < 0 ) {
                break;
            }
            b.append( src, pos, idx ).append( repl );
            pos = idx + find.length();
            // The original text, not the lowercased copy, is copied around each match, so the
            // unmatched parts keep their case.
            done++;
        }
        b.append( src.substring( pos ) );
        return b.toString();
    }

    private static String repeat( String s, int count ) {
        return count <= 0 ? "" : s.repeat( count );
    }

    private static double round( double value, int digits, int code ) {
        BigDecimal bd = BigDecimal.valueOf( value );
        switch( code ) {
            case 1125:
                return bd.setScale( digits, RoundingMode.HALF_UP ).doubleValue();
            case 1126:
                return bd.setScale( digits, RoundingMode.DOWN ).doubleValue();
            case 1188:
                return bd.setScale( digits, RoundingMode.UP ).doubleValue();
            case 1137:
            case 1138: {
                // ceiling and floor to a multiple of the second argument
                double multiple = digits == 0 ? 1 : digits;
                double q = value / multiple;
                return (code == 1137 ? Math.ceil( q ) : Math.floor( q )) * multiple;
            }
            default:
                return value;
        }
    }

    private Object toText( FormulaContext context ) throws ReportException {
        Object v = arg( 0, context );
        int n = params.length;
        if( n == 1 ) {
            return toText( v, context );
        }
        Object second = arg( 1, context );
        if( v instanceof Number ) {
            if( second instanceof String ) {
                // A string second argument is a DecimalFormat pattern using the symbols of the
                // report locale.
                return new DecimalFormat( (String)second, DecimalFormatSymbols.getInstance( context.getLocale() ) ).format( ((Number)v).doubleValue() );
            }
            int digits = (int)FormulaUtils.toDouble( second );
            DecimalFormat format = (DecimalFormat)NumberFormat.getNumberInstance( context.getLocale() );
            // A negative decimal count is treated as 0.
            format.setMinimumFractionDigits( Math.max( 0, digits ) );
            format.setMaximumFractionDigits( Math.max( 0, digits ) );
            if( n > 2 ) {
                String thousands = String.valueOf( arg( 2, context ) );
                DecimalFormatSymbols sym = format.getDecimalFormatSymbols();
                // An empty separator switches grouping off. Otherwise only the first character of
                // the thousands and decimal texts is used.
                if( thousands.isEmpty() ) {
                    format.setGroupingUsed( false );
                } else {
                    sym.setGroupingSeparator( thousands.charAt( 0 ) );
                }
                if( n > 3 ) {
                    String dec = String.valueOf( arg( 3, context ) );
                    if( !dec.isEmpty() ) {
                        sym.setDecimalSeparator( dec.charAt( 0 ) );
                    }
                }
                format.setDecimalFormatSymbols( sym );
            }
            return format.format( ((Number)v).doubleValue() );
        }
        if( v instanceof java.util.Date && second instanceof String ) {
            // "tt" and "AM/PM" become the am/pm letter of SimpleDateFormat; everything else is
            // used as a SimpleDateFormat pattern.
            String pattern = ((String)second).replace( "tt", "a" ).replace( "AM/PM", "a" );
            return new java.text.SimpleDateFormat( pattern, context.getLocale() ).format( (java.util.Date)v );
        }
        if( v instanceof Boolean && second instanceof String && n > 2 ) {
            // The second argument is the text for true and the third the text for false.
            return ((Boolean)v).booleanValue() ? second : String.valueOf( arg( 2, context ) );
        }
        return toText( v, context );
    }

    /**
     * Convert a value to text as the function ToText does with one argument: numbers with two decimals and thousands
     * separators, dates in the short format of the locale, booleans as "True" and "False".
     *
     * @param v the value
     * @param context the context for the locale
     * @return the text
     */
    static String toText( Object v, FormulaContext context ) {
        Locale locale = context != null ? context.getLocale() : Locale.getDefault();
        if( v == null || v == Constant.nullLiteral ) {
            return "";
        }
        if( v instanceof String ) {
            return (String)v;
        }
        if( v instanceof Number ) {
            // Always two decimals. Currency values use the currency format of the locale.
            NumberFormat format = FormulaUtils.isCurrency( v ) ? NumberFormat.getCurrencyInstance( locale ) : NumberFormat.getNumberInstance( locale );
            format.setMinimumFractionDigits( 2 );
            format.setMaximumFractionDigits( 2 );
            return format.format( ((Number)v).doubleValue() );
        }
        if( v instanceof Boolean ) {
            return ((Boolean)v).booleanValue() ? "True" : "False";
        }
        // Timestamps and plain java.util.Date values get both date and time. java.sql.Date gets
        // only the date and Time only the time.
        if( v instanceof Timestamp || (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Time)) ) {
            return DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale ).format( (java.util.Date)v );
        }
        if( v instanceof java.sql.Date ) {
            return DateFormat.getDateInstance( DateFormat.SHORT, locale ).format( (java.util.Date)v );
        }
        if( v instanceof Time ) {
            return DateFormat.getTimeInstance( DateFormat.MEDIUM, locale ).format( (java.util.Date)v );
        }
        if( v instanceof Object[] ) {
            StringBuilder b = new StringBuilder( "[" );
            for( Object o : (Object[])v ) {
                if( b.length() > 1 ) {
                    b.append( ", " );
                }
                b.append( toText( o, context ) );
            }
            return b.append( ']' ).toString();
        }
        return v.toString();
    }

    private static Number parseNumber( String s, FormulaContext context ) {
        String text = s.trim();
        // Blank text is never a number.
        if( text.isEmpty() ) {
            return null;
        }
        try {
            // parseDouble is tried first, so "1e3", "NaN" and "Infinity" are numbers as well. The
            // locale parse counts only when it consumes the whole text, so "12abc" gives null.
            return Double.valueOf( Double.parseDouble( text ) );
        } catch( NumberFormatException e ) {
            java.text.ParsePosition pos = new java.text.ParsePosition( 0 );
            Number n = NumberFormat.getNumberInstance( context != null ? context.getLocale() : Locale.getDefault() ).parse( text, pos );
            return pos.getIndex() == text.length() ? n : null;
        }
    }

    private static java.util.Date parseDate( String s, FormulaContext context ) {
        String text = s.trim();
        try {
            if( text.length() > 10 ) {
                // Text longer than 10 characters is tried as a JDBC timestamp, with an ISO "T"
                // between date and time accepted. Text of exactly 10 characters with a '-' at
                // index 4 is tried as yyyy-mm-dd, and 8 characters with ':' at index 2 as
                // hh:mm:ss. Any failure falls through to the locale formats.
                return Timestamp.valueOf( text.replace( 'T', ' ' ) );
            }
            if( text.length() == 10 && text.charAt( 4 ) == '-' ) {
                return java.sql.Date.valueOf( text );
            }
            if( text.length() == 8 && text.charAt( 2 ) == ':' ) {
                return Time.valueOf( text );
            }
        } catch( IllegalArgumentException e ) {
            // try the formats of the locale
        }
        Locale locale = context != null ? context.getLocale() : Locale.getDefault();
        java.util.Date parsed = parseAnyDate( text, locale );
        if( parsed != null ) {
            return parsed;
        }
        int[] styles = { DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL };
        for( int style : styles ) {
            try {
                // For each style, date with time is tried before date only, and the first success
                // wins. null is returned when nothing matches, and date() then reports a type
                // mismatch.
                return new Timestamp( DateFormat.getDateTimeInstance( style, style, locale ).parse( text ).getTime() );
            } catch( java.text.ParseException e ) {
                // next style
            }
            try {
                return new java.sql.Date( DateFormat.getDateInstance( style, locale ).parse( text ).getTime() );
            } catch( java.text.ParseException e ) {
                // next style
            }
        }
        return null;
    }

    /**
     * Parse a date in any of the formats that the {@link DateParser} knows for the locale.
     *
     * @param text the text
     * @param locale the locale
     * @return a date, or a date time if the text has a time, null if the text is no date
     */
    public static java.util.Date parseAnyDate( String text, Locale locale ) {
        try {
            java.util.Date date = new DateParser( locale ).parse( text );
            if( date == null ) {
                return null;
            }
            Calendar cal = FormulaUtils.calendar( date );
            boolean midnight = cal.get( Calendar.HOUR_OF_DAY ) == 0 && cal.get( Calendar.MINUTE ) == 0 && cal.get( Calendar.SECOND ) == 0
                               && cal.get( Calendar.MILLISECOND ) == 0;
            // Midnight results become a plain date, all others a date time, so the value type
            // follows whether the text had a time.
            return midnight ? new java.sql.Date( date.getTime() ) : new Timestamp( date.getTime() );
        } catch( RuntimeException e ) {
            return null;
        }
    }

    private Object dateFunction( FormulaContext context ) throws ReportException {
        if( params.length >= 3 ) {
            Calendar cal = Calendar.getInstance();
            // clear() zeroes the time fields that getInstance() fills with the current time, so
            // the result has no time part.
            cal.clear();
            // The month is 1-based in the formula and 0-based in Calendar. Calendar is lenient by
            // default, so month 13 rolls into the next year.
            cal.set( integer( 0, context ), integer( 1, context ) - 1, integer( 2, context ) );
            return FormulaUtils.toDateValue( cal, DATE );
        }
        Object v = arg( 0, context );
        if( v instanceof Number ) {
            // days since 1899-12-30
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set( 1899, 11, 30 );
            // A number counts days from 1899-12-30, with any fraction truncated: 1 gives
            // 1899-12-31 and 0 gives 1899-12-30.
            cal.add( Calendar.DAY_OF_MONTH, (int)((Number)v).doubleValue() );
            return FormulaUtils.toDateValue( cal, DATE );
        }
        return FormulaUtils.toDateValue( FormulaUtils.calendar( date( 0, context ) ), DATE );
    }

    private Object timeFunction( FormulaContext context ) throws ReportException {
        if( params.length >= 3 ) {
            Calendar cal = Calendar.getInstance();
            cal.clear();
            // The date part is fixed to 1970-01-01 in the default time zone.
            cal.set( 1970, 0, 1, integer( 0, context ), integer( 1, context ), integer( 2, context ) );
            return new Time( cal.getTimeInMillis() );
        }
        return FormulaUtils.toDateValue( FormulaUtils.calendar( date( 0, context ) ), TIME );
    }

    private Object dateTimeFunction( FormulaContext context ) throws ReportException {
        int n = params.length;
        // With three or more arguments and a numeric first argument, the arguments are year,
        // month, day and optional hour, minute and second; missing time parts are 0.
        if( n >= 3 && FormulaUtils.typeOf( EvalHelper.evaluate( params[0], getPosition(), 0, context ) ) == NUMBER ) {
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set( integer( 0, context ), integer( 1, context ) - 1, integer( 2, context ), n > 3 ? integer( 3, context ) : 0,
                     n > 4 ? integer( 4, context ) : 0, n > 5 ? integer( 5, context ) : 0 );
            return new Timestamp( cal.getTimeInMillis() );
        }
        java.util.Date d = date( 0, context );
        // Two arguments join the date of the first with the time of the second, with the
        // milliseconds set to 0.
        if( n == 2 ) {
            java.util.Date t = date( 1, context );
            Calendar cal = FormulaUtils.calendar( d );
            Calendar tc = FormulaUtils.calendar( t );
            cal.set( Calendar.HOUR_OF_DAY, tc.get( Calendar.HOUR_OF_DAY ) );
            cal.set( Calendar.MINUTE, tc.get( Calendar.MINUTE ) );
            cal.set( Calendar.SECOND, tc.get( Calendar.SECOND ) );
            cal.set( Calendar.MILLISECOND, 0 );
            return new Timestamp( cal.getTimeInMillis() );
        }
        return new Timestamp( d.getTime() );
    }

    private static int calendarField( String interval ) {
        switch( interval.toLowerCase() ) {
            case "yyyy":
                return Calendar.YEAR;
            case "q":
                // -3 is a marker for quarters; dateAdd adds three months per unit. -1 marks an
                // unknown interval.
                return -3;
            case "m":
                return Calendar.MONTH;
            case "y":
            case "d":
            case "w":
                // "y", "d" and "w" all add single days in dateAdd, while dateDiff counts "w" in
                // whole weeks.
                return Calendar.DAY_OF_MONTH;
            case "ww":
                return Calendar.WEEK_OF_YEAR;
            case "h":
                return Calendar.HOUR_OF_DAY;
            case "n":
                return Calendar.MINUTE;
            case "s":
                return Calendar.SECOND;
            default:
                return -1;
        }
    }

    private Object dateAdd( FormulaContext context ) throws ReportException {
        String interval = str( 0, context );
        int amount = integer( 1, context );
        java.util.Date date = date( 2, context );
        int field = calendarField( interval );
        if( field == -1 ) {
            throw FormulaException.create( ReportErrorCode.InvalidArgument, getPosition(), interval );
        }
        Calendar cal = FormulaUtils.calendar( date );
        if( field == -3 ) {
            // Calendar.add clamps the day of month: Jan 31 plus one quarter gives Apr 30.
            cal.add( Calendar.MONTH, amount * 3 );
        } else {
            cal.add( field, amount );
        }
        return new Timestamp( cal.getTimeInMillis() );
    }

    private Object dateDiff( FormulaContext context ) throws ReportException {
        String interval = str( 0, context );
        Calendar a = FormulaUtils.calendar( date( 1, context ) );
        Calendar b = FormulaUtils.calendar( date( 2, context ) );
        // The result is the second date minus the first, so it is negative when the second date is
        // earlier. The h, n and s intervals truncate toward zero.
        long millis = b.getTimeInMillis() - a.getTimeInMillis();
        switch( interval.toLowerCase() ) {
            case "yyyy":
                // Counts year boundaries only: Dec 31 to Jan 1 of the next year gives 1.
                return number( b.get( Calendar.YEAR ) - a.get( Calendar.YEAR ) );
            case "q":
                // Counts quarter boundaries crossed, not elapsed time. March 31 to April 1 gives
                // 1, because the months are 0-based and month / 3 changes from 0 to 1.
                return number( (b.get( Calendar.YEAR ) * 4 + b.get( Calendar.MONTH ) / 3) - (a.get( Calendar.YEAR ) * 4 + a.get( Calendar.MONTH ) / 3) );
            case "m":
                return number( (b.get( Calendar.YEAR ) * 12 + b.get( Calendar.MONTH )) - (a.get( Calendar.YEAR ) * 12 + a.get( Calendar.MONTH )) );
            case "y":
            case "d":
                // Counts local calendar days, so any time of day is ignored. 23:00 to 01:00 of the
                // next day gives 1.
                return number( Math.floorDiv( dayNumber( b ), 1 ) - dayNumber( a ) );
            case "w":
                // Truncates toward zero: 13 days give 1 and -13 days give -1.
                return number( (dayNumber( b ) - dayNumber( a )) / 7 );
            case "ww":
                // Each day number is moved back to the Sunday of its week (DAY_OF_WEEK is 1 on
                // Sunday), so this counts the week starts crossed, not 7-day spans. For example,
                // Saturday to the next day, Sunday, gives 1.
                return number( Math.floorDiv( dayNumber( b ) - b.get( Calendar.DAY_OF_WEEK ) + 1, 7 ) - Math.floorDiv( dayNumber( a ) - a.get( Calendar.DAY_OF_WEEK ) + 1, 7 ) );
            case "h":
                return number( millis / 3600000 );
            case "n":
                return number( millis / 60000 );
            case "s":
                return number( millis / 1000 );
            default:
                throw FormulaException.create( ReportErrorCode.InvalidArgument, getPosition(), interval );
        }
    }

    private static long dayNumber( Calendar cal ) {
        // The calendar is cloned so that the caller's calendar is left as it was.
        Calendar c = (Calendar)cal.clone();
        // The zone and DST offsets are added before dividing, so the day number changes at local
        // midnight rather than at UTC midnight. floorDiv keeps instants before 1970 on the correct
        // day.
        long offset = c.get( Calendar.ZONE_OFFSET ) + c.get( Calendar.DST_OFFSET );
        return Math.floorDiv( c.getTimeInMillis() + offset, 24L * 60 * 60 * 1000 );
    }

    private Object filter( FormulaContext context ) throws ReportException {
        Object arr = arg( 0, context );
        String search = str( 1, context );
        boolean include = FormulaUtils.toBoolean( arg( 2, context ) );
        // All four arguments are read, with no default for the case flag.
        boolean ignoreCase = integer( 3, context ) == 1;
        List<Object> result = new ArrayList<>();
        if( arr instanceof Object[] ) {
            for( Object o : (Object[])arr ) {
                String s = String.valueOf( o );
                boolean contains = ignoreCase ? s.toLowerCase().contains( search.toLowerCase() ) : s.contains( search );
                // include true keeps the elements that contain the search text; false keeps those
                // that do not. Elements are compared through String.valueOf, so null becomes
                // "null". A non-array gives an empty array.
                if( contains == include ) {
                    result.add( o );
                }
            }
        }
        return result.toArray();
    }

    /**
     * Spell a number in the language of the report, with the decimals as fraction.
     */
    private static String toWords( double value, int digits, Locale locale ) {
        return formulaLang( locale ).toWords( Double.valueOf( value ), Integer.valueOf( digits ) );
    }

    /**
     * Returns the speller of numbers for a locale: the class FormulaLang with the suffix of the locale, e.g.
     * FormulaLang_pt_BR, then of its language, else the English base class.
     */
    private static FormulaLang formulaLang( Locale locale ) {
        // Tried from most to least specific, e.g. FormulaLang_pt_BR, then FormulaLang_pt. An empty
        // country or script leaves a trailing "_", and that suffix is skipped.
        String[] suffixes = { locale.getLanguage() + "_" + locale.getCountry(), locale.getLanguage() + "_" + locale.getScript(), locale.getLanguage() };
        for( String suffix : suffixes ) {
            if( suffix.endsWith( "_" ) || suffix.isEmpty() ) {
                continue;
            }
            try {
                // A missing class or one that is not a FormulaLang falls through to the next
                // suffix and finally to the base class.
                Class<?> cls = Class.forName( FormulaLang.class.getName() + "_" + suffix );
                return (FormulaLang)cls.getConstructor().newInstance();
            } catch( ReflectiveOperationException | ClassCastException e ) {
                // no speller for this suffix
            }
        }
        return new FormulaLang();
    }

    /**
     * Compute a summary operation over the values of an array.
     */
    private Object arraySummary( FormulaContext context ) throws ReportException {
        Object v = arg( 0, context );
        if( v instanceof FormulaRange ) {
            // a range is summarized over its bounds; an open side has none
            v = new Object[] { ( (FormulaRange)v ).getFrom(), ( (FormulaRange)v ).getTo() };
        }
        // A single value is treated as a one-element array. Null values and the null literal are
        // dropped before any operation, so counts and means ignore them.
        Object[] values = v instanceof Object[] ? (Object[])v : new Object[] { v };
        List<Object> list = new ArrayList<>();
        for( Object o : values ) {
            if( o != null && o != Constant.nullLiteral ) {
                list.add( o );
            }
        }
        // The currency flag is taken from the first non-null value only and is used only by the
        // sum.
        boolean currency = !list.isEmpty() && FormulaUtils.isCurrency( list.get( 0 ) );
        switch( node ) {
            case 0: {
                double sum = 0;
                for( Object o : list ) {
                    sum += FormulaUtils.toDouble( o );
                }
                return FormulaUtils.number( sum, currency );
            }
            case 1:
                return number( list.isEmpty() ? 0 : FormulaUtils.toDouble( sum( list ) ) / list.size() );
            case 2:
            case 3:
            case 7:
            case 8: {
                int count = list.size();
                // Sample variance and deviation divide by count - 1, so fewer than two values give
                // 0. Cases 7 and 8 divide by count. For the values 2 and 4, the mean is 3, sq is
                // 2, the sample variance is 2 and the population variance is 1.
                if( count < 2 && (node == 2 || node == 3) ) {
                    return number( 0 );
                }
                double mean = count == 0 ? 0 : FormulaUtils.toDouble( sum( list ) ) / count;
                double sq = 0;
                for( Object o : list ) {
                    double diff = FormulaUtils.toDouble( o ) - mean;
                    sq += diff * diff;
                }
                double variance = count == 0 ? 0 : sq / (node == 2 || node == 3 ? count - 1 : count);
                return number( node == 3 || node == 8 ? Math.sqrt( variance ) : variance );
            }
            case 4:
            case 5: {
                Object best = null;
                for( Object o : list ) {
                    // Returns null when no non-null value is left.
                    if( best == null || (node == 4 ? FormulaUtils.compare( o, best, false ) > 0 : FormulaUtils.compare( o, best, false ) < 0) ) {
                        best = o;
                    }
                }
                return best;
            }
            case 6:
                return number( list.size() );
            case 9: {
                HashSet<Object> set = new HashSet<>();
                for( Object o : list ) {
                    // Numbers are normalized to Double, so Integer 1 and Double 1.0 count as one
                    // distinct value.
                    set.add( o instanceof Number ? (Object)Double.valueOf( ((Number)o).doubleValue() ) : o );
                }
                return number( set.size() );
            }
            case 13: {
                if( list.isEmpty() ) {
                    return number( 0 );
                }
                double[] sorted = sortedNumbers( list );
                int m = sorted.length / 2;
                // For an even count, the mean of the two middle values is used: for [1, 3, 5, 7],
                // m = 2, giving (3 + 5) / 2 = 4.
                return number( sorted.length % 2 == 1 ? sorted[m] : (sorted[m - 1] + sorted[m]) / 2 );
            }
            case 17: {
                Map<Object, Integer> counts = new HashMap<>();
                Object best = null;
                int bestCount = 0;
                for( Object o : list ) {
                    int c = counts.merge( o, Integer.valueOf( 1 ), Integer::sum ).intValue();
                    // Strictly greater, so on a tie the value that first reached the highest count
                    // wins. For [a, b, b, a], the result is b.
                    if( c > bestCount ) {
                        best = o;
                        bestCount = c;
                    }
                }
                return best;
            }
            default:
                throw FormulaException.create( ReportErrorCode.UnsupportedUseOf, getPosition(), "summary " + node );
        }
    }

    private static Object sum( List<Object> list ) {
        double sum = 0;
        for( Object o : list ) {
            sum += FormulaUtils.toDouble( o );
        }
        return Double.valueOf( sum );
    }

    private static double[] sortedNumbers( List<Object> list ) {
        double[] values = new double[list.size()];
        for( int i = 0; i < values.length; i++ ) {
            values[i] = FormulaUtils.toDouble( list.get( i ) );
        }
        Arrays.sort( values );
        return values;
    }

    @Override
    public int getValueType( FormulaContext context ) throws ReportException {
        if( code == 0 ) {
            switch( node ) {
                case 0:
                case 4:
                case 5:
                case 17: {
                    int t = params[0].getValueType( context );
                    // Sum, maximum, minimum and mode keep the element type by clearing the ARRAY
                    // bit. An unknown type (0 or less) falls back to NUMBER.
                    return t > 0 ? t & ~ARRAY : NUMBER;
                }
                default:
                    return NUMBER;
            }
        }
        if( code == 1507 ) {
            return context.getCurrentFieldValueType();
        }
        if( code == 1508 ) {
            return context.getDefaultAttributeType();
        }
        int type = SignaturesAndMapping.getReturnType( code );
        switch( type ) {
            case -1:
                // A return type of -1 means the type of the first argument; without arguments the
                // type is 0.
                return params.length > 0 ? params[0].getValueType( context ) : 0;
            case -2: {
                for( int i = 1; i < params.length; i++ ) {
                    // For 1164 only the odd indexes are value branches; the even ones are
                    // conditions and must not decide the result type.
                    if( params[i] != null && (code != 1164 || i % 2 == 1) ) {
                        int t = params[i].getValueType( context );
                        if( t > 0 && t != CONSTANT_NULL ) {
                            return t;
                        }
                    }
                }
                return 0;
            }
            case -3: {
                int t = params.length > 0 ? params[0].getValueType( context ) : 0;
                // The result has the type of the first argument without the RANGE and ARRAY bits.
                return t & ~RANGE & ~ARRAY;
            }
            default:
                return type;
        }
    }

    @Override
    public void checkContext( FormulaContext context, int expected ) throws ReportException {
        for( Evaluable p : params ) {
            // Null entries are optional arguments that were left out.
            if( p != null ) {
                p.checkContext( context, expected );
            }
        }
    }

    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException {
        int time = 0;
        switch( code ) {
            case 1168:
            case 1180:
            case 1181:
            case 1183:
            case 1184:
            case 1185:
            case 1186:
                time = 1;
                break;
            case 1172:
            case 1176:
            case 1177:
                time = 3;
                break;
            default:
        }
        // The evaluate time is the largest of the function's own time and the times of all
        // arguments.
        for( Evaluable p : params ) {
            if( p != null ) {
                time = Math.max( time, p.getEvaluateTime( context ) );
            }
        }
        // Relative row values need at least time 3, even when an argument has a lower time.
        if( code == 1183 || code == 1184 || code == 1185 || code == 1186 ) {
            // The divisor is evaluated first. When it is 0, the result is 0 and the first argument
            // is never evaluated, so a type error there goes unreported.
            time = Math.max( time, 3 );
        }
        return time;
    }

    @Override
    public String toSql( FormulaContext context, SqlSyntax syntax, boolean allowTransit, boolean fieldTransit ) throws ReportException {
        switch( code ) {
            case 1101:
                return "UPPER(" + params[0].toSql( context, syntax, allowTransit, false ) + ")";
            case 1102:
                return "LOWER(" + params[0].toSql( context, syntax, allowTransit, false ) + ")";
            case 1103:
                return "TRIM(" + params[0].toSql( context, syntax, allowTransit, false ) + ")";
            case 1104:
                return "LTRIM(" + params[0].toSql( context, syntax, allowTransit, false ) + ")";
            case 1105:
                return "RTRIM(" + params[0].toSql( context, syntax, allowTransit, false ) + ")";
            case 1124:
                return "ABS(" + params[0].toSql( context, syntax, allowTransit, false ) + ")";
            case 1115:
                if( params.length == 1 ) {
                    return syntax.convertToString( params[0].toSql( context, syntax, allowTransit, false ) );
                }
                // A call with a format argument has no SQL form and ends in the exception below.
                break;
            case 1116:
                return syntax.convertToDouble( params[0].toSql( context, syntax, allowTransit, false ) );
            case 1161:
                return params[0].toSql( context, syntax, allowTransit, false ) + " IS NULL";
            case 1170:
                return params[0].toSql( context, syntax, allowTransit, false ) + " IS NOT NULL";
            case 1143:
                if( params.length == 3 ) {
                    return syntax.convertToDate( params[0].toSql( context, syntax, allowTransit, false ), params[1].toSql( context, syntax, allowTransit, false ),
                                                 params[2].toSql( context, syntax, allowTransit, false ) );
                }
                return syntax.convertToDate( params[0].toSql( context, syntax, allowTransit, false ) );
            case 1144:
                if( params.length == 3 ) {
                    return syntax.convertToTime( params[0].toSql( context, syntax, allowTransit, false ), params[1].toSql( context, syntax, allowTransit, false ),
                                                 params[2].toSql( context, syntax, allowTransit, false ) );
                }
                return syntax.convertToTime( params[0].toSql( context, syntax, allowTransit, false ) );
            case 1145:
                if( params.length == 6 ) {
                    String[] p = new String[6];
                    for( int i = 0; i < 6; i++ ) {
                        p[i] = params[i].toSql( context, syntax, allowTransit, false );
                    }
                    return syntax.convertToTimeStamp( p[0], p[1], p[2], p[3], p[4], p[5] );
                }
                break;
            case 1140:
            case 1142:
            case 1178:
                // Evaluated now and sent as a literal, so the SQL carries the value of the moment
                // the query is built.
                return Constant.valueToSql( eval( context ), context, syntax );
            default:
        }
        // Every function not handled above has no SQL form.
        throw EvalHelper.createSqlNotSupported( getPosition() );
    }

    @Override
    Evaluable simplify( FormulaContext context ) throws ReportException {
        boolean allConstant = true;
        for( int i = 0; i < params.length; i++ ) {
            if( params[i] != null ) {
                // Each argument is replaced in place by its optimized form, so the arrays shared
                // with a copy made by copyNode() see the change too.
                params[i] = params[i].optimize( context );
                allConstant &= params[i] instanceof ConstantEvaluable;
            }
        }
        // Folding happens only when every non-null argument became a constant and there is at
        // least one argument. Calls without arguments, such as those reading the clock or the
        // page, are never folded. During a syntax check nothing is evaluated.
        if( allConstant && params.length > 0 && isPure() && !context.isSyntaxCheck() ) {
            try {
                return new Constant( eval( context ), getValueType( context ), getPosition() );
            } catch( ReportException e ) {
                // keep the call, the error is reported at evaluation
                return this;
            }
        }
        return this;
    }

    /**
     * Whether the function gives always the same result for the same arguments.
     */
    private boolean isPure() {
        // Only these code ranges and the array summaries are folded into constants by simplify().
        // Calls that read the clock, random numbers, the row, the group, the page or the context
        // stay out; 1161 is excluded even though it lies in the range.
        return code >= 1100 && code <= 1138 || code >= 1143 && code <= 1167 && code != 1161 || code == 0;
    }

    @Override
    Expression copyNode() {
        if( code == 0 ) {
            // The clone is shallow: the new call shares the argument objects.
            return new FunctionCall( params.clone(), getPosition(), node );
        }
        return new FunctionCall( code, params.clone(), getPosition() );
    }

    @Override
    public void setReferencing( FormulaContext context ) throws ReportException {
        for( Evaluable p : params ) {
            if( p != null ) {
                p.setReferencing( context );
            }
        }
    }

    @Override
    public Node2[] getDependencies() {
        return toChildren( (Object[])params );
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder( code == 0 ? "summary" + node : SignaturesAndMapping.getName( code ) ).append( '(' );
        for( int i = 0; i < params.length; i++ ) {
            if( i > 0 ) {
                b.append( ", " );
            }
            b.append( params[i] );
        }
        return b.append( ')' ).toString();
    }
}
