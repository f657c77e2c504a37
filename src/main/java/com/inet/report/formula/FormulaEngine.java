package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.formula.ast.FunctionCall;
import com.inet.report.formula.ast.RecordPhase;
import com.inet.report.formula.parser.FunctionBuilder;

import java.util.ArrayList;
import java.util.Map;

/**
 * Parses the formulas of a report and keeps the parsed formulas. The formula context of a report is its formula engine.
 */
public abstract class FormulaEngine {

    /**
     * Returns the name of a value type for messages.
     *
     * @param type the value type
     * @return the name
     */
    public static String getValueTypeString( int type ) {
        String suffix = "";
        // Flags are stripped only from positive types. Negative values keep their bits and fall
        // through to "Object". Range is put in front of Array, e.g. NUMBER|RANGE|ARRAY gives
        // "Number Range Array".
        if( type > 0 && (type & Evaluable.ARRAY) != 0 ) {
            suffix = " Array";
            type &= ~Evaluable.ARRAY;
        }
        if( type > 0 && (type & Evaluable.RANGE) != 0 ) {
            suffix = " Range" + suffix;
            type &= ~Evaluable.RANGE;
        }
        String name;
        switch( type ) {
            case Evaluable.NUMBER:
                name = "Number";
                break;
            case Evaluable.CURRENCY:
                name = "Currency";
                break;
            case Evaluable.BOOLEAN:
                name = "Boolean";
                break;
            case Evaluable.DATE:
                name = "Date";
                break;
            case Evaluable.TIME:
                name = "Time";
                break;
            case Evaluable.STRING:
                name = "String";
                break;
            case Evaluable.DATETIME:
                name = "DateTime";
                break;
            case Evaluable.BINARY:
                name = "Binary";
                break;
            case Evaluable.CONSTANT_NULL:
                name = "Null";
                break;
            case 0:
                // Type 0 alone is "Unknown". With a flag it means any base type, e.g. ARRAY alone
                // gives "Any Array".
                name = suffix.isEmpty() ? "Unknown" : "Any";
                break;
            default:
                // Every type that is not listed gets the name "Object".
                name = "Object";
        }
        return name + suffix;
    }

    /**
     * Returns the name of an evaluation time for messages.
     *
     * @param time the time 0 to 3
     * @return the name
     */
    public static String evaluateTimeName( int time ) {
        // The times 0 to 3 follow the order in which a report is processed. All other values are
        // "unspecified".
        switch( time ) {
            case 0:
                return "BeforeReadingRecords";
            case 1:
                return "WhileReadingRecords";
            case 2:
                return "AfterReadingRecords";
            case 3:
                return "WhilePrintingRecords";
            default:
                return "unspecified";
        }
    }

    /**
     * Returns the evaluation time that a formula declares with functions such as WhilePrintingRecords.
     *
     * @param tree the tree of the formula
     * @return the latest declared time or -1 if the formula declares none
     */
    public static int getDeclaredEvaluateTime( Evaluable tree ) {
        // -1 means that no time is declared. The latest time wins, e.g. nodes declaring 1 and 3
        // give 3.
        int time = -1;
        FormulaNodeIterator<RecordPhase> it = new FormulaNodeIterator<>( tree, RecordPhase.class );
        while( it.hasNext() ) {
            try {
                // No context is passed here. An error of a single node is ignored and leaves the
                // current maximum as it is.
                time = Math.max( time, it.nextNode().getEvaluateTime( null ) );
            } catch( ReportException e ) {
                // a record phase node has a fixed time
            }
        }
        // Taking the maximum again with the root does not change the result when the root was
        // already visited.
        if( tree instanceof RecordPhase ) {
            try {
                time = Math.max( time, tree.getEvaluateTime( null ) );
            } catch( ReportException e ) {
                // a record phase node has a fixed time
            }
        }
        return time;
    }

    /**
     * Returns the evaluation time that the formula declares, see {@link #getDeclaredEvaluateTime(Evaluable)}.
     *
     * @param tree the tree of the formula
     * @return the declared time or -1
     */
    public static int getFormulaEvaluateTime( Evaluable tree ) {
        // Same result as getDeclaredEvaluateTime.
        return getDeclaredEvaluateTime( tree );
    }

    /**
     * Returns the parsed formula of a formula field.
     *
     * @param field the formula field
     * @param defaultAttribute the default value of a property formula
     * @param currentField the field of the element of a property formula
     * @return the parsed formula
     */
    public abstract ParsedFormula getParsedFormula( FormulaField field, Object defaultAttribute, Field currentField );

    /**
     * Parse a formula that is no formula field, e.g. for a syntax check.
     *
     * @param formula the text
     * @param basic true for the Basic syntax
     * @param formulaType the type of formula, see FormulaField
     * @param nullBehavior the null behavior
     * @param defaultAttribute the default value of a property formula
     * @param currentField the field of the element
     * @return the parsed formula, not parsed yet
     */
    public abstract ParsedFormula parseFormula( String formula, boolean basic, int formulaType, int nullBehavior, Object defaultAttribute, Field currentField );

    /**
     * Parse an expression with the null behavior "null as null".
     *
     * @param formula the text
     * @param basic true for the Basic syntax
     * @param formulaType the type of formula
     * @param defaultAttribute the default value of a property formula
     * @param currentField the field of the element
     * @return the parsed formula
     * @throws ReportException if the formula has a syntax error
     */
    public abstract ParsedFormula parseExpression( String formula, boolean basic, int formulaType, Object defaultAttribute, Field currentField ) throws ReportException;

    /**
     * Create a formula context for the validation of a formula field.
     *
     * @param formula the text
     * @param basic true for the Basic syntax
     * @param formulaType the type of formula
     * @param nullBehavior the null behavior
     * @param defaultAttribute the default value of a property formula
     * @param currentField the field of the element
     * @return the context, not parsed yet
     */
    public abstract FormulaContext3 parseForValidation( String formula, boolean basic, int formulaType, int nullBehavior, Object defaultAttribute, Field currentField );

    /**
     * Create a formula whose function calls are built by the given builder.
     *
     * @param builder the builder
     * @param defaultAttribute the default value of a property formula
     * @param currentField the field of the element
     * @return the formula, not parsed yet
     */
    public abstract ParsedFormula createFormula( FunctionBuilder builder, Object defaultAttribute, Field currentField );

    /**
     * Returns the cache of the references of the formula fields.
     *
     * @return the cache
     */
    public abstract Map<FormulaField, java.util.Set<com.inet.report.ReferencedObject>> getReferenceCache();

    /**
     * Returns the summary fields that the formulas created for summary functions.
     *
     * @return the list
     */
    public abstract ArrayList<SummaryField> getTemporarySummaries();

    /**
     * Forget the parsed state of a formula field after its formula was changed.
     *
     * @param field the field
     */
    public abstract void updateFormulaField( FormulaField field );
}
