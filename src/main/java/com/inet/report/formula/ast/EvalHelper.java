package com.inet.report.formula.ast;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Helper methods shared by the nodes of the syntax tree: evaluation with null handling, errors and reference
 * collection.
 */
final class EvalHelper {

    /**
     * The error code of an exception that marks a node that can not be translated to SQL.
     */
    static final int SQL_NOT_SUPPORTED = -150;

    private EvalHelper() {
        // static helpers only
    }

    /**
     * Evaluate a node. The null literal is returned as null. Errors without position get the given position.
     *
     * @param node the node to evaluate
     * @param position the position for errors
     * @param expectedType the type the caller expects, used for the null handling
     * @param context the context
     * @return the value
     * @throws ReportException if the evaluation fails
     */
    static Object evaluate( Evaluable node, SourcePosition position, int expectedType, FormulaContext context ) throws ReportException {
        // A missing node evaluates to null without an error.
        if( node == null ) {
            return null;
        }
        try {
            Object value = node.eval( context );
            // This is an identity comparison, so only the shared null literal instance is mapped
            // to null. The expected type is not used here.
            if( value == Constant.nullLiteral ) {
                return null;
            }
            return value;
        } catch( FormulaException e ) {
            // Only a position-less error gets this position. As the exception passes outward, the
            // innermost node that set a position keeps it.
            if( e.getPosition() == null && position != null ) {
                e.setPosition( position );
            }
            throw e;
        }
    }

    /**
     * Evaluate an argument of a function. A null value is handled by the null behavior of the formula.
     *
     * @param node the argument
     * @param position the position for errors
     * @param expectedType the type of the parameter
     * @param context the context
     * @return the value
     * @throws ReportException if the evaluation fails or a null value aborts the formula
     */
    static Object evaluateArgument( Evaluable node, SourcePosition position, int expectedType, FormulaContext context ) throws ReportException {
        return FormulaUtils.evaluateOperand( node, position, expectedType, context );
    }

    /**
     * Returns the position of the node or the given default position.
     *
     * @param node the node
     * @param position the default
     * @return the position to use for errors of the node
     */
    static SourcePosition prepare( Evaluable node, SourcePosition position ) {
        // The node's own position wins over the caller's. A positioned node whose position is null
        // falls back to the given one.
        if( node instanceof PositionedNode ) {
            SourcePosition pos = ((PositionedNode)node).getPosition();
            if( pos != null ) {
                return pos;
            }
        }
        return position;
    }

    /**
     * Returns the default value of a type: 0, "", false, the zero date.
     *
     * @param valueType the type
     * @param position the position for errors
     * @param allowUnknown if an unknown type gives null instead of an error
     * @param context the context
     * @return the default value
     * @throws ReportException if the type has no default value
     */
    static Object defaultValue( int valueType, SourcePosition position, boolean allowUnknown, FormulaContext context ) throws ReportException {
        // The ARRAY flag is checked before the switch, so an array type with any element type
        // gives an empty array.
        if( (valueType & Evaluable.ARRAY) != 0 ) {
            return new Object[0];
        }
        switch( valueType ) {
            case Evaluable.NUMBER:
            case Evaluable.CURRENCY:
            case Evaluable.BOOLEAN:
            case Evaluable.DATE:
            case Evaluable.TIME:
            case Evaluable.STRING:
            case Evaluable.DATETIME:
                // Scalar defaults come from evaluating a placeholder of the type, so they match
                // what DefaultValueNode evaluates to.
                return new PlaceholderEvaluable( valueType ).eval( context );
            default:
                // FormulaUtils.evaluateOperand passes true here. A type outside the list, e.g.
                // BINARY or OBJECT, then gives null instead of an error.
                if( allowUnknown ) {
                    return null;
                }
                throw FormulaException.create( ReportErrorCode.NoDefaultAvailable, position );
        }
    }

    /**
     * Create an error with the position of the node.
     *
     * @param code the error code
     * @param node the node
     * @param params message parameters
     * @return the exception
     */
    static FormulaException createError( ReportErrorCode code, PositionedNode node, Object... params ) {
        return FormulaException.create( code, node != null ? node.getPosition() : null, params );
    }

    /**
     * Create the exception that marks a node without SQL translation.
     *
     * @param position the position of the node
     * @return the exception
     */
    static FormulaException createSqlNotSupported( SourcePosition position ) {
        // The fixed code SQL_NOT_SUPPORTED lets callers recognize this error by its code rather
        // than by the message text.
        return new FormulaException( "This part of the formula can not be translated to SQL.", SQL_NOT_SUPPORTED, position );
    }

    /**
     * Create the exception for an unsupported operation, e.g. a loop in SQL.
     *
     * @param position the position of the node
     * @return the exception
     */
    static FormulaException unsupported( SourcePosition position ) {
        // This is the same exception as createSqlNotSupported, so callers cannot tell the two
        // apart.
        return createSqlNotSupported( position );
    }

    /**
     * Whether the node is a comparison with "=" that was perhaps meant as an assignment.
     *
     * @param node the node
     * @return true if the node is an equal comparison with a variable on the left
     */
    static boolean isAssignment( Evaluable node ) {
        // A comparison only counts if the variable is on the left. "x = y" with a non-variable
        // left side is not reported.
        return node instanceof BinaryOperation && ((BinaryOperation)node).getOperator() == BinaryOperation.EQUAL
               && ((BinaryOperation)node).getLeft() instanceof VariableAccess;
    }

    /**
     * @param node the node
     * @return true if the node is a constant
     */
    static boolean isConstantEvaluable( Evaluable node ) {
        return node instanceof ConstantEvaluable;
    }

    /**
     * @param node the node
     * @return true if the node is a placeholder for a value of a type
     */
    static boolean isPlaceholderEvaluable( Evaluable node ) {
        return node instanceof PlaceholderEvaluable;
    }

    /**
     * Collects the references of the given nodes into the list.
     *
     * @param values nodes or values
     * @param refs the target list
     */
    static void collectReferences( Object[] values, List<ReferenceNode> refs ) {
        if( values == null ) {
            return;
        }
        for( Object value : values ) {
            // A ReferenceNode is added itself, and other FormulaNodes add their own references.
            // Plain values are skipped, and duplicates are kept.
            if( value instanceof ReferenceNode ) {
                refs.add( (ReferenceNode)value );
            } else if( value instanceof FormulaNode ) {
                ReferenceNode[] sub = ((FormulaNode)value).getReferences();
                if( sub != null ) {
                    for( ReferenceNode r : sub ) {
                        refs.add( r );
                    }
                }
            }
        }
    }

    /**
     * Returns the formula that is evaluated at the moment, used for error messages.
     *
     * @param context the context
     * @return the name or null
     */
    static String currentFormulaName( FormulaContext context ) {
        // Only a FormulaField gives a name. Any other current formula, or a missing context, gives
        // null.
        if( context != null && context.getCurrentFormula() instanceof FormulaField ) {
            return context.getCurrentFormula().getName();
        }
        return null;
    }
}
