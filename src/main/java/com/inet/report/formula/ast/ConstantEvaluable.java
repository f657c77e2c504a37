package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.operand.OperandKind;
import com.inet.report.formula.number.NumberConverter;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents basic data type values like numbers and strings,
 * predefined constants and array constants.
 */
public class ConstantEvaluable extends FormulaNode implements Serializable {

    /**
     * The constant value represented by this node stored as the appropriate
     * Java type.
     */
    Object value;

    /**
     * An evaluator constant indicating which type of constant is stored in
     * this node
     */
    int kind;

    /**
     * The value type of the constant, -1 if not yet determined
     */
    int valueType = -1;

    /**
     * Shared node for the {@code null} constant.
     */
    final static ConstantEvaluable nullLiteral = new ConstantEvaluable( null, 0, null );

    private static final Double piConstant = Double.valueOf( Math.PI );

    // color constants (stored as RGB integer values)
    private static final Integer colorBlack = Integer.valueOf( 0x000000 );
    /**
     * Blue sits in the high byte and red in the low byte (colorRed is 0x0000FF, colorBlue is
     * 0xFF0000), so every entry here follows 0xBBGGRR order. Keep that order when adding colors.
     */
    private static final Integer colorMaroon = Integer.valueOf( 0x000080 );
    private static final Integer colorGreen = Integer.valueOf( 0x008000 );
    private static final Integer colorOlive = Integer.valueOf( 0x008080 );
    private static final Integer colorNavy = Integer.valueOf( 0x800000 );
    private static final Integer colorPurple = Integer.valueOf( 0x800080 );
    private static final Integer colorTeal = Integer.valueOf( 0x808000 );
    private static final Integer colorGray = Integer.valueOf( 0x808080 );
    private static final Integer colorSilver = Integer.valueOf( 0xC0C0C0 );
    private static final Integer colorRed = Integer.valueOf( 0x0000FF );
    private static final Integer colorLime = Integer.valueOf( 0x00FF00 );
    private static final Integer colorYellow = Integer.valueOf( 0x00FFFF );
    private static final Integer colorBlue = Integer.valueOf( 0xFF0000 );
    private static final Integer colorFuchsia = Integer.valueOf( 0xFF00FF );
    private static final Integer colorAqua = Integer.valueOf( 0xFFFF00 );
    private static final Integer colorWhite = Integer.valueOf( 0xFFFFFF );
    /**
     * -1 sets all 32 bits, so it cannot collide with any 24-bit color above.
     */
    private static final Integer colorNone = Integer.valueOf( -1 );

    /**
     * Whether the constant is marked; passed on when a string value is
     * converted to SQL.
     */
    private boolean marked;

    /**
     * Creates a constant node for an array of {@link Evaluable} elements
     * (returns 2300 from {@link #getKind()}).
     *
     * @param nodeArray
     *            array of evaluable nodes
     * @param pos
     *            source position for error reporting
     */
    public ConstantEvaluable( Evaluable[] nodeArray, SourcePosition pos ) {
        // Leaves valueType at -1 so that getValueType computes and caches the combined element
        // type on its first call.
        super( pos );
        this.kind = 2300;
        value = nodeArray;
    }

    /**
     * Creates a {@link ConstantEvaluable} with the specified value. If the type is
     * -1 or 0 it is determined from the class of the value.
     *
     * @param o
     *            - the value.
     * @param valueType
     *            - the type of the value
     * @param position
     *            - where the constant was located in the formula.
     */
    public ConstantEvaluable( Object o, int valueType, SourcePosition position ) {
        super( position );
        // Any Object[] counts as an array, including Evaluable[] and arrays of plain values. A
        // null value gets the null kind 2400.
        if( o instanceof Object[] ) {
            this.kind = 2300;
        } else if( o == null ) {
            this.kind = 2400;
        } else {
            this.kind = -2001;
        }
        this.valueType = valueType;
        this.value = o;
        // Both -1 and 0 mean the type is inferred. Every branch below assigns a type, so after
        // this constructor valueType is never -1, and getValueType skips its element check for
        // arrays built here.
        if( valueType == -1 || valueType == 0 ) {
            if( o instanceof Boolean ) {
                this.valueType = 8;
            } else if( o instanceof Number ) {
                this.valueType = 6;
            } else if( o instanceof java.sql.Date ) {
                this.valueType = 9;
            } else if( o instanceof java.sql.Time ) {
                this.valueType = 10;
            } else if( o instanceof java.sql.Timestamp ) {
                this.valueType = 15;
            } else if( NumberConverter.isNumeric( o ) ) {
                this.valueType = 7;
            } else if( o instanceof String ) {
                this.valueType = 11;
            } else if( o != null ) {
                this.valueType = 1024;
            } else {
                // Only reached for null. 2048 is the type that the array check treats as
                // compatible with any element.
                this.valueType = 2048;
            }
        }
    }

    /**
     * Creates a constant node for a predefined constant symbol such as a
     * boolean literal, string enumeration value, or PI.
     *
     * @param constant
     *            the code of the predefined constant
     * @param position
     *            source location of the constant in the formula
     */
    public ConstantEvaluable( int constant, SourcePosition position ) {
        super( position );
        // The predefined code itself becomes the kind, so getKind returns it and copyNode must
        // restore it.
        this.kind = constant;

        // Codes are grouped and values restart in each group, e.g. 2011 and 2040 both give 0, so
        // only the kind identifies the symbol. Integer literals autobox to Integer.
        switch( this.kind ) {
        case 2000:
            value = Boolean.FALSE;
            valueType = 8;
            break;
        case 2001:
            value = Boolean.TRUE;
            valueType = 8;
            break;
        case 2010:
            value = piConstant;
            break;
        case 2011:
            value = 0;
            break;
        case 2020:
            value = 1;
            break;
        case 2021:
            value = 2;
            break;
        case 2022:
            value = 3;
            break;
        case 2023:
            value = 4;
            break;
        case 2024:
            value = 5;
            break;
        case 2025:
            value = 6;
            break;
        case 2026:
            value = 7;
            break;
        case 2040:
            value = 0;
            break;
        case 2041:
            value = 1;
            break;
        case 2042:
            value = 2;
            break;
        case 2043:
            value = 1;
            break;
        case 2044:
            value = 2;
            break;
        case 2045:
            value = 3;
            break;
        case 2046:
            value = 0;
            break;
        case 2047:
            value = 1;
            break;
        case 2048:
            value = 2;
            break;
        case 2049:
            value = 0;
            break;
        case 2050:
            value = 1;
            break;
        case 2051:
            value = 2;
            break;
        case 2052:
            value = 3;
            break;
        case 2053:
            value = 4;
            break;
        case 2054:
            value = 0;
            break;
        case 2055:
            value = 1;
            break;
        case 2056:
            value = 2;
            break;
        case 2057:
            value = 0;
            break;
        case 2058:
            value = 1;
            break;
        case 2059:
            value = 2;
            break;
        case 2060:
            value = 0;
            break;
        case 2061:
            value = 1;
            break;
        case 2062:
            value = 2;
            break;
        case 2063:
            value = 0;
            break;
        case 2064:
            value = 1;
            break;
        case 2065:
            value = 2;
            break;
        case 2066:
            value = 0;
            break;
        case 2067:
            value = 1;
            break;
        case 2068:
            value = 2;
            break;
        case 2069:
            value = 3;
            break;
        case 2070:
            value = 4;
            break;
        case 2071:
            value = 0;
            break;
        case 2072:
            value = 1;
            break;
        case 2073:
            value = 0;
            break;
        case 2074:
            value = 1;
            break;
        case 2075:
            value = 0;
            break;
        case 2076:
            value = 1;
            break;
        case 2077:
            value = 2;
            break;
        case 2078:
            value = 1;
            break;
        case 2079:
            value = 0;
            break;
        case 2080:
            value = 2;
            break;
        case 2081:
            value = 1;
            break;
        case 2082:
            value = 0;
            break;
        case 2083:
            value = 2;
            break;
        case 2084:
            value = 1;
            break;
        case 2085:
            value = 0;
            break;
        case 2086:
            value = 0;
            break;
        case 2087:
            value = 1;
            break;
        case 2088:
            value = 2;
            break;
        case 2089:
            value = 3;
            break;
        case 2091:
            value = null;
            break;
        case 2092:
            value = 0;
            break;
        case 2093:
            value = 1;
            break;
        case 2094:
            value = 2;
            break;
        case 2095:
            value = 3;
            break;
        case 2096:
            value = 4;
            break;
        case 2117:
            value = colorBlack;
            break;
        case 2118:
            value = colorMaroon;
            break;
        case 2119:
            value = colorGreen;
            break;
        case 2120:
            value = colorOlive;
            break;
        case 2121:
            value = colorNavy;
            break;
        case 2122:
            value = colorPurple;
            break;
        case 2123:
            value = colorTeal;
            break;
        case 2124:
            value = colorGray;
            break;
        case 2125:
            value = colorSilver;
            break;
        case 2126:
            value = colorRed;
            break;
        case 2127:
            value = colorLime;
            break;
        case 2128:
            value = colorYellow;
            break;
        case 2129:
            value = colorBlue;
            break;
        case 2130:
            value = colorFuchsia;
            break;
        case 2131:
            value = colorAqua;
            break;
        case 2132:
            value = colorWhite;
            break;
        case 2133:
            value = colorNone;
            break;
        case 2150:
            value = 0;
            break;
        case 2151:
            value = 1;
            break;
        case 2152:
            value = 2;
            break;
        case 2153:
            value = 3;
            break;
        case 2154:
            value = 4;
            break;
        case 2160:
            value = 0;
            break;
        case 2161:
            value = 1;
            break;
        case 2162:
            value = 2;
            break;
        case 2163:
            value = 3;
            break;
        case 2170:
            value = 0;
            break;
        case 2171:
            value = 1;
            break;
        case 2172:
            value = 2;
            break;
        case 2173:
            value = 3;
            break;
        case 2174:
            value = 4;
            break;
        case 2175:
            value = 1;
            break;
        case 2176:
            value = 2;
            break;
        case 2177:
            value = 3;
            break;
        case 2180:
            value = 0;
            break;
        case 2181:
            value = 1;
            break;
        case 2182:
            value = 2;
            break;
        case 2183:
            value = 3;
            break;
        case 2184:
            value = 4;
            break;
        case 2185:
            value = 5;
            break;
        case 2190:
            value = 0;
            break;
        case 2191:
            value = 1;
            break;
        case 2192:
            value = 2;
            break;
        case 2193:
            value = 1;
            break;
        case 2194:
            value = 0;
            break;
        case 2195:
            value = 3;
            break;
        case 2196:
            value = 2;
            break;
        case 2197:
            value = 0;
            break;
        case 2198:
            value = 1;
            break;
        case 2199:
            value = 2;
            break;
        case 2200:
            value = 3;
            break;
        case 2201:
            value = 0;
            break;
        case 2202:
            value = 1;
            break;
        case 2203:
            value = 2;
            break;
        case 2210:
            value = 0;
            break;
        case 2211:
            value = 1;
            break;
        case 2212:
            value = 2;
            break;
        case 2213:
            value = 0;
            break;
        case 2214:
            value = 90;
            break;
        case 2215:
            value = 180;
            break;
        case 2216:
            value = 270;
            break;
        case 2217:
            value = 0;
            break;
        case 2218:
            value = 2;
            break;
        case 2219:
            value = 1;
            break;
        case 2220:
            value = 3;
            break;
        case 2221:
            value = 4;
            break;
        case 2222:
            value = 0;
            break;
        case 2223:
            value = 3;
            break;
        case 2224:
            value = 1;
            break;
        case 2225:
            value = 0;
            break;
        case 2226:
            value = 3;
            break;
        case 2227:
            value = 1;
            break;
        case 2228:
            value = 2;
            break;
        case 2229:
            value = 3;
            break;
        case 2230:
            value = 4;
            break;
        case 2231:
            value = 5;
            break;
        case 2232:
            value = 6;
            break;
        case 2233:
            value = "short";
            valueType = 11;
            break;
        case 2234:
            value = "medium";
            valueType = 11;
            break;
        case 2235:
            value = "long";
            valueType = 11;
            break;
        case 2236:
            value = "full";
            valueType = 11;
            break;
        case 2237:
            value = "integer";
            valueType = 11;
            break;
        case 2238:
            value = "decimal";
            valueType = 11;
            break;
        case 2239:
            value = "percent";
            valueType = 11;
            break;
        case 2240:
            value = "scientific";
            valueType = 11;
            break;
        case 2241:
            value = "engineer";
            valueType = 11;
            break;
        case 2242:
            value = 4;
            break;
        case 2243:
            value = 4;
            break;
        case 2400:
        // 2500 also yields a null value, but only kind 2400 is checked against the context's null
        // handling in getValueType.
        case 2500:
            value = null;
            valueType = 2048;
            break;
        default:
            break;
        }
        // Entries that set no type hold an Integer or the PI Double and become 6. Case 2091 and
        // unknown codes keep a null value and valueType -1.
        if( valueType == -1 ) {
            if( value != null ) {
                valueType = 6;
            }
        }
    }

    /**
     * Returns the value type of the constant. For array
     * constants the method inspects all elements with
     * {@link Evaluable#getValueType(FormulaContext)} and validates that
     * neighbouring elements have compatible types; the combined type is stored in the node.
     *
     * @param f
     *            the current formula context, might be {@code null}
     * @return the resolved value type of the constant (including the array
     *         mask 0x100 for arrays)
     * @throws ReportException
     *             if element types are incompatible, or for a null constant if
     *             the context does not allow null values
     */
    @Override
    public int getValueType( FormulaContext f ) throws ReportException {
        // Only an Evaluable[] array with no type yet is resolved here. The result is cached in
        // valueType, so the elements are inspected only once.
        if( kind == 2300 && valueType == -1 && value instanceof Evaluable[] ) {

            // 256 is the array mask alone. It is not cached, so an empty array takes this branch
            // on every call.
            if( ((Evaluable[])value).length == 0 ) return 256;

            for( int iii = 0; iii < ((Evaluable[])value).length - 1; iii++ ) {
                int type1 = ((Evaluable[])value)[iii].getValueType( f );
                int type2 = ((Evaluable[])value)[iii + 1].getValueType( f );
                // Neighbours match when they are equal, when they differ by exactly 0x80 (6 and
                // 134), or when either is the null type 2048. Only adjacent pairs are compared.
                // The reported position iii + 2 is the 1-based index of the second element of the
                // pair, e.g. 2 for the first pair.
                if( type1 != type2 && type1 - 128 != type2 && type1 != type2 - 128 && type1 != 2048 && type2 != 2048 ) {
                    throw FormulaUtils.typeMismatch( iii + 2, new int[]{ type1 }, type2, getPosition(), this, OperandKind.array );
                }
            }

            // ORs all element types together and then adds the array mask: elements 6 and 134 give
            // 134 | 0x100 = 390.
            int bitType = 0;
            Evaluable[] values = (Evaluable[])value;
            for( int idx = 0; idx < values.length; idx++ ) {
                bitType |= values[idx].getValueType( f );
            }

            valueType = bitType | 0x100;
            return valueType;
        } else {
            // A null literal is rejected only while the context runs a null check with null
            // behavior 1.
            if( kind == 2400 && f != null && f.isNullCheck() && f.getNullBehavior() == 1 ) {
                throw FormulaException.create( ReportErrorCode.NoDefaultAvailable, getPosition(), FormulaEngine.getValueTypeString( valueType ) );
            }
            return valueType;
        }
    }

    /**
     * Evaluates the constant value of this node.
     * <p>
     * If this constant is an array of expression nodes, all contained nodes
     * are evaluated individually and their results are combined into a new
     * Object[] array, which is returned.
     * </p>
     *
     * <p>
     * For all other kinds the stored constant value is returned directly
     * without further evaluation.
     * </p>
     *
     * @param f
     *            the formula context used for evaluation of the array elements
     * @return the evaluated constant value
     * @throws ReportException
     *             if evaluation of an array element fails
     */
    @Override
    public Object eval( FormulaContext f ) throws ReportException {
        // Kind 2300 with a null value (from the int constructor with code 2300) casts null and
        // returns null.
        if( kind == 2300 ) {
            // Arrays of plain values are returned as the stored instance, not a copy, so callers
            // must not modify the result.
            Object[] newValue = (Object[])value;
            if( value instanceof Evaluable[] ) {
                newValue = new Object[newValue.length];
                // Strips the array mask. If getValueType was never called, valueType is -1 and
                // this gives -257, which the branch below treats as having no base type.
                int type = valueType & ~0x100;
                Evaluable[] valueUs = (Evaluable[])value;

                // f must be non-null for Evaluable arrays, since it is read here before any
                // element is evaluated.
                if( f.getNullBehavior() != 0 || f.isDebug() ) {
                    // Compute array base types as type count in a map in order to find the maximum as the deciding type
                    if( type >= 256 || type <= 0 ) {
                        Map<Integer, Integer> typeMap = new HashMap<>();
                        for( int idx = 0; idx < newValue.length; idx++ ) {
                            if( valueUs[idx] == null ) continue;
                            int valueType = valueUs[idx].getValueType( f );
                            // Elements that are themselves arrays, null typed or untyped do not
                            // vote.
                            if( valueType >= 256 || valueType <= 0 ) continue;
                            Integer key = Integer.valueOf( valueType );
                            Integer count = typeMap.get( key );
                            if( count != null ) {
                                typeMap.put( key, Integer.valueOf( count.intValue() + 1 ) );
                            } else {
                                typeMap.put( key, Integer.valueOf( 1 ) );
                            }
                        }
                        int maxKey = -1;
                        int maxCount = -1;
                        // Strict > keeps the first entry found on a tie, and HashMap order is not
                        // element order, so ties have no fixed winner.
                        for( Map.Entry<Integer, Integer> entry : typeMap.entrySet() ) {
                            if( entry.getValue() > maxCount ) {
                                maxKey = entry.getKey();
                                maxCount = entry.getValue();
                            }
                        }
                        // With no voting element, maxKey stays -1 and the stored type is kept.
                        if( maxKey < 256 && maxKey >= 0 ) {
                            type = maxKey;
                        }
                    }
                }
                // Every element is evaluated against the same target type.
                for( int iii = 0; iii < newValue.length; iii++ ) {
                    newValue[iii] = FormulaUtils.evaluateOperand( valueUs[iii], getPosition(), type, f );
                }
            }
            return newValue;
        }
        return value;
    }

    /**
     * A constant needs no context check.
     *
     * @param f
     *            the context of the calculations
     * @param c
     *            the formula type
     */
    @Override
    public void checkContext( FormulaContext f, int c ) {
    }

    /**
     * Return the evaluation time of this constant. A constant has always
     * evaluation time <code>0</code>. The only exception are array constants
     * where the evaluation time is the maximum of the evaluation
     * times of the elements in the array
     *
     * @param f
     *            the context of the formula
     * @return the evaluation time of this constant as described above
     * @throws com.inet.report.ReportException
     *             if the evaluation time of an element can't be determined
     */
    @Override
    public int getEvaluateTime( FormulaContext f ) throws ReportException {
        // Non-arrays and arrays without a value have time 0. An array takes the maximum time of
        // its Evaluable elements, so an empty array also gives 0.
        if( value == null || kind != 2300 ) {
            return 0;
        } else {
            int ret = 0;
            int l = ((Object[])value).length;
            for( int i = 0; i < l; i++ ) {
                Object o = ((Object[])value)[i];
                if( o instanceof Evaluable ) {
                    int t = ((Evaluable)o).getEvaluateTime( f );
                    if( t > ret ) {
                        ret = t;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Creates a textual representation of this constant.
     *
     * @return a string representation of the value of this
     *         {@link ConstantEvaluable}
     */
    @Override
    public String toString() {
        String s = "";
        // A null array prints as "[]" and a null element prints as "null".
        if( kind == 2300 ) {
            Object[] values = (Object[])value;
            s += "[";
            if( values != null ) {
                for( int iii = 0; iii < values.length; iii++ ) {
                    s += values[iii];
                    if( iii != values.length - 1 ) {
                        s += ",";
                    }
                }
            }
            s += "]";
        } else {
            s = String.valueOf( value );
        }
        return s;
    }

    /**
     * Generates an SQL representation of this constant or array.
     *
     * @param f
     *            the formula context for nested expressions
     * @param sqlSyntax
     *            the SQL syntax descriptor that controls literal formatting for
     *            strings, dates, times, and booleans
     * @param isPlaceholder
     *            not used by constants
     * @param isTopLevel
     *            not used by constants
     * @return the SQL text representing this constant or array. For array
     *         constants, the result is enclosed in parentheses and the
     *         elements are separated by commas
     * @throws ReportException
     *             if the value is {@code null} but the type is an array type or
     *             has the 0x80 flag, or if SQL generation fails for a nested element
     */
    @Override
    public String toSql( FormulaContext f, SqlSyntax sqlSyntax, boolean isPlaceholder, boolean isTopLevel ) throws ReportException {
        // A null with the array mask 0x100 or the 0x80 flag cannot be written as SQL. A plain null
        // becomes the literal null.
        if( value == null && (((valueType & 0x100) != 0) || ((valueType & 0x80) != 0)) ) {
            throw FormulaUtils.nullValueError( getPosition() );
        }
        try {
            return valueToSql( value, f, sqlSyntax, isMarked() );
        } catch( FormulaException fe ) {
            // Errors from nested elements are reported at this constant's position instead of
            // their own.
            fe.setPosition( getPosition() );
            throw fe;
        }
    }

    /**
     * Converts the given value to an SQL representation for the specified
     * SQL syntax.
     *
     * @param value
     *            the Java value to convert, may be {@code null} or an array
     * @param context
     *            the formula context, used for nested expressions
     * @param sqlSyntax
     *            the SQL syntax descriptor used for formatting literals
     * @return the SQL text representation of the value
     * @throws ReportException
     *             if the value cannot be converted to SQL
     */
    public static String valueToSql( Object value, FormulaContext context, SqlSyntax sqlSyntax ) throws ReportException {
        // The public overload always passes false for the marked flag. Only a node's own toSql
        // forwards isMarked.
        return valueToSql( value, context, sqlSyntax, false );
    }

    /**
     * The fourth argument carries the marked state and only affects strings.
     */
    private static String valueToSql( Object value, FormulaContext context, SqlSyntax sqlSyntax, boolean inString ) throws ReportException {
        if( value == null ) {
            return "null";
        }
        // Among Evaluable values, only ranges and constants have an SQL form. Any other node
        // fails.
        if( value instanceof Evaluable ) {
            if( value instanceof FormulaRange ) {
                return ((Evaluable)value).toSql( context, sqlSyntax, false, false );
            }
            if( value instanceof ConstantEvaluable ) {
                return ((ConstantEvaluable)value).toSql( context, sqlSyntax, false, false );
            }
            throw FormulaUtils.unsupportedSql();
        }
        if( value instanceof String ) {
            String val = (String)value;
            return sqlSyntax.convertStringToSQLSyntax( val, inString );
        }
        // java.sql.Date, Time and Timestamp must be tested before java.util.Date, which they all
        // extend. If moved later, they would be written as timestamps.
        if( value instanceof java.sql.Date ) {
            return "{d '" + value + "'}";
        }
        if( value instanceof java.sql.Time ) {
            return sqlSyntax.convertToTime( "'" + value + "'" );
        }
        if( value instanceof java.sql.Timestamp ) {
            return "{ts '" + value + "'}";
        }
        if( value instanceof java.util.Date ) {
            // Other java.util.Date values are copied into a Timestamp by their milliseconds so
            // they can use the timestamp escape form.
            return "{ts '" + new java.sql.Timestamp( ((java.util.Date)value).getTime() ) + "'}";
        }
        if( value instanceof Boolean ) {
            return sqlSyntax.convertToBoolean( ((Boolean)value).booleanValue() );
        }
        if( value instanceof Object[] ) {
            StringBuilder builder = new StringBuilder( "(" );
            // An empty array becomes "()". Nested plain values go through the public overload, so
            // the marked flag is not passed on to elements.
            for( int i = 0; i < ((Object[])value).length; i++ ) {
                if( i > 0 ) {
                    builder.append( ',' );
                }
                Object object = ((Object[])value)[i];
                if( object instanceof Evaluable ) {
                    builder.append( ((Evaluable)object).toSql( context, sqlSyntax, false, false ) );
                } else {
                    builder.append( valueToSql( object, context, sqlSyntax ) );
                }
            }
            builder.append( ')' );
            return builder.toString();
        }
        // Numbers and colors are written with toString, e.g. Integer 4 becomes 4 and PI becomes
        // 3.141592653589793.
        return value.toString();
    }

    /**
     * Creates a copy of this node. The value is shared by reference, while
     * array values are copied into a new array holding the same elements.
     *
     * @return a copy of this {@link ConstantEvaluable} instance.
     */
    @Override
    FormulaNode copyNode() {
        // The constructor derives the kind from the value and may infer a type, so both are
        // overwritten below.
        ConstantEvaluable constantEvaluable = new ConstantEvaluable( value, valueType, getPosition() );
        // A kind other than -2001 may hold a valueType of -1, which the constructor would replace.
        // Restoring it keeps getValueType's element check working on the copy.
        if( kind != -2001 ) {
            constantEvaluable.valueType = valueType;
        }
        constantEvaluable.marked = marked;
        // Restores predefined codes such as 2001, which the constructor cannot derive from the
        // value.
        constantEvaluable.kind = kind;
        if( value instanceof Object[] ) {
            // This is a shallow copy, so the elements are shared. optimizeArgs on the copy
            // replaces slots in its own array and leaves the original's array untouched.
            constantEvaluable.value = Arrays.copyOf( (Object[])value, ((Object[])value).length );
        }
        return constantEvaluable;
    }

    /**
     * Optimizes this node in-place by replacing array elements which are
     * {@link Evaluable} instances with their optimized version.
     *
     * @param f
     *            the current formula context
     * @return this node instance
     * @throws ReportException
     *             if an error occurs while optimizing array contents.
     */
    @Override
    Evaluable optimizeArgs( FormulaContext f ) throws ReportException {
        // Replaces slots in the stored array itself. This runs for any Object[] value, not only
        // for kind 2300.
        if( value instanceof Object[] ) {
            Object[] valueArr = (Object[])value;
            for( int iii = 0; iii < valueArr.length; iii++ ) {
                if( valueArr[iii] instanceof Evaluable ) {
                    valueArr[iii] = ((Evaluable)valueArr[iii]).optimize( f );
                }
            }
        }
        return this;
    }

    /**
     * Set the referencing of all elements of this array.
     *
     * @param f
     *            the context of the formula
     */
    @Override
    public void setReferencing( FormulaContext f ) throws ReportException {
        // Kind 2300 can carry a null value when built by the int constructor, hence the null
        // check.
        if( kind == 2300 && value != null ) {
            Object[] array = (Object[])value;
            for( int i = 0; i < array.length; i++ ) {
                if( array[i] instanceof Evaluable ) {
                    ((Evaluable)array[i]).setReferencing( f );
                }
            }
        }
    }

    /**
     * Set the marked state of this constant. The state is passed on when a
     * string value is converted to SQL.
     *
     * @param b
     *            true to mark this constant, false otherwise.
     */
    public void setMarked( boolean b ) {
        marked = b;
    }

    /**
     * Check if this constant is marked or not.
     *
     * @return true if the constant is marked and false otherwise
     */
    public boolean isMarked() {
        return marked;
    }

    /**
     * Check if this constant is an array, i.e. its kind is 2300.
     *
     * @return true if the constant is an array.
     */
    public boolean isArray() {
        // Decided by kind, not by the value, so a 2300 constant without a value also counts as an
        // array.
        return this.kind == 2300;
    }

    /**
     * Extracts all {@link ReferenceNode}s contained in the array elements of this node.
     *
     * @return an array of {@link ReferenceNode}s representing references in
     *         this node, or {@code null} if there are none.
     */
    @Override
    public ReferenceNode[] getReferences() {
        if( value instanceof Object[] ) {
            List<ReferenceNode> refs = new ArrayList<>();
            collectReferences( (Object[])value, refs );
            // Returns null, not an empty array, when no reference is found.
            if( refs.size() > 0 ) {
                return refs.toArray( new ReferenceNode[refs.size()] );
            }
        }
        return null;
    }

    /**
     * Get the {@code kind} of the constant.
     *
     * @return the {@link com.inet.report.formula.ast.ConstantEvaluable#kind}
     */
    public int getKind() {
        return kind;
    }

}
