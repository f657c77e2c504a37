/*
 * Runs the formula language's DO, WHILE and FOR loops as one AST node. The loop kind is fixed at
 * construction, and the condition, body, start, limit, step and counter variable are set
 * afterwards through setters. eval evaluates the body repeatedly through EvalHelper and tests
 * either the condition or a numeric counter between passes. It stops early when
 * setExitRequested(true) is called during a pass, and every path out of eval returns Boolean.TRUE.
 * getValueType yields 8 once all needed parts are typed and -1 while any is unknown. checkContext,
 * setReferencing, getEvaluateTime and getChildren all walk the same set of children.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.number.NumberConverter;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An expression for loops.
 *
 * @see VariableAssignment
 */
public class LoopStatement extends Expression implements Serializable
{

    /**
     * Indicates the type of loop.
     */
    public enum LoopType
    {
        /** DO loop with the condition before or after the body */
        DO,

        /** Loop runs while the condition is true */
        WHILE,

        /** Loop control variable is initialized, incremented and compared automatically */
        FOR;
    }

    /** The {@link LoopType} of this statement */
    private final LoopType loopType;

    /** The condition of the loop */
    private Evaluable condition;

    /** The body of the loop */
    private Evaluable body;

    /** The start value of a FOR loop */
    private Evaluable init;

    /** The limit of a FOR loop */
    private Evaluable limit;

    /** The step of a FOR loop */
    private Evaluable increment;

    /** The loop variable */
    private LoopVariable loopVariable;

    /** Control flag for "Exit Do" or "Exit For" */
    private boolean exitLoop;


    // The kind of DO loop: 0 DO WHILE ... LOOP, 1 DO UNTIL ... LOOP, 2 DO ... LOOP WHILE, 3 DO ... LOOP UNTIL
    private int loopKind = -1;

    // The position of the loop
    private SourcePosition position;

    /**
     * @param loopType {@link #loopType}
     * @param position the {@link SourcePosition} of this node
     */
    public LoopStatement( LoopType loopType, SourcePosition position )
    {
        super( position );
        this.loopType = loopType;
        // Starts with no exit request. eval clears this flag before each early return, so a
        // request made in one run does not cancel the next run.
        this.exitLoop = false; /* not requested */
    }

    /**
     * Any Number is wrapped as is, while null or a non-numeric value becomes the given default.
     * For example, a String start value with default 0 yields 0.
     */
    private NumberConverter toNumber( Object obj, double def )
    {
        if( obj instanceof Number )
        {
            return NumberConverter.fromNumber( (Number)obj, false );
        }
        return NumberConverter.fromDouble( def, false );
    }

    /**
     * Evaluates an optional operand with value type 6 and converts the result. An absent operand
     * gives the default, so a FOR loop without a step counts by 1.
     */
    private NumberConverter evalToNumber( Evaluable op, double def, FormulaContext context ) throws ReportException
    {
        return toNumber( op != null
                ? EvalHelper.evaluate( op, EvalHelper.prepare( op, getPosition() ), 6,
                        context )
                : null, def );
    }

    /**
     * Writes the counter by building and evaluating a VariableAssignment of a constant. The value
     * therefore reaches the variable through the assignment path a formula statement would use,
     * rather than through assignValue.
     */
    private void assignCounter( LoopVariable variable, Number value, FormulaContext context ) throws ReportException
    {
        EvalHelper.evaluate( new VariableAssignment( variable, new Constant( value, 6,
                position ), position ), position, 6, context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( FormulaContext context ) throws ReportException
    {
        // Both calls happen before any condition test, even when the body never runs.
        context.enterLoop( this );
        context.setCurrentNode( body );
        switch( loopType )
        {
            // For DO loops, the value passed to setLoopKind picks the variant. With the initial -1
            // or any value outside 0 to 3, no case matches and neither the condition nor the body
            // is evaluated.
            case DO:
                // DO ... LOOP
                switch( loopKind )
                {
                    // Kind 0 tests before each pass, and the body runs while the condition yields
                    // TRUE. A null result stops the loop just as FALSE does.
                    case 0:
                        Object res = null;
                        while( ( res = EvalHelper.evaluate( condition, EvalHelper.prepare( condition,
                                getPosition() ), 6, context ) ) != null
                                && ( (Boolean)res ).booleanValue() )
                        {
                            context.setPosition( position );
                            EvalHelper.evaluate( body, EvalHelper.prepare( body, getPosition() ),
                                    6, context );
                            // The flag is read only after a whole pass of the body, so an exit
                            // request made inside the body takes effect when that pass finishes.
                            // Clearing it lets this node run again later.
                            if( exitLoop )
                            {
                                this.exitLoop = false;
                                return Boolean.TRUE; // loop canceled
                            }
                        }
                        break;

                    // Kind 1 runs the body while the condition yields FALSE. A null result still
                    // stops the loop rather than counting as not true.
                    case 1:
                        res = null;
                        while( ( ( res = EvalHelper.evaluate( condition, EvalHelper.prepare( condition,
                                getPosition() ), 6, context ) )
                                    != null )
                                && ! ( (Boolean)res ).booleanValue() )
                        {
                            context.setPosition( position );
                            EvalHelper.evaluate( body, EvalHelper.prepare( body, getPosition() ),
                                    6, context );
                            if( exitLoop )
                            {
                                this.exitLoop = false;
                                return Boolean.TRUE; // loop canceled
                            }
                        }
                        break;

                    // Kind 2 tests after each pass, so the body runs at least once even if the
                    // condition is FALSE from the start. It then repeats while the condition
                    // yields TRUE.
                    case 2:
                        res = null;
                        do
                        {
                            context.setPosition( position );
                            EvalHelper.evaluate( body, EvalHelper.prepare( body, getPosition() ),
                                    6, context );
                            if( exitLoop )
                            {
                                this.exitLoop = false;
                                return Boolean.TRUE; // loop canceled
                            }
                        }
                        while( ((res = EvalHelper.evaluate( condition,
                                                EvalHelper.prepare( condition, getPosition() ), 6, context ))
                                    != null)
                                && ( (Boolean)res ).booleanValue() );
                        break;

                    // Kind 3 also runs the body at least once, then repeats while the condition
                    // yields FALSE. TRUE or null stops it.
                    case 3:
                        res = null;
                        do
                        {
                            context.setPosition( position );
                            EvalHelper.evaluate( body, EvalHelper.prepare( body, getPosition() ),
                                    6, context );
                            if( exitLoop )
                            {
                                this.exitLoop = false;
                                return Boolean.TRUE; // loop canceled
                            }
                        }
                        while( ((res = EvalHelper.evaluate( condition,
                                                EvalHelper.prepare( condition, getPosition() ), 6, context ))
                                    != null)
                                && ! ( (Boolean)res ).booleanValue() );
                        break;
                }

                break;
            // WHILE behaves like DO kind 0: the test comes before each pass, and FALSE or null
            // stops the loop.
            case WHILE:
                Object res = null;
                while( ( res = EvalHelper.evaluate( condition, EvalHelper.prepare( condition, getPosition() ),
                        6, context ) ) != null
                        && ( (Boolean)res ).booleanValue() )
                {
                    context.setPosition( position );
                    EvalHelper.evaluate( body, EvalHelper.prepare( body, getPosition() ), 6,
                            context );
                    if( exitLoop )
                    {
                        this.exitLoop = false;
                        return Boolean.TRUE; // loop canceled
                    }
                }
                break;
            // Start, limit and step are evaluated once, before the first pass. Example: start 1,
            // limit 3, step 1 runs the body with the counter at 1, 2 and 3. The counter then
            // becomes 4, fails the test and stays 4.
            case FOR:
                // A missing or non-numeric start, limit or step falls back to 0, 1 and 1
                // respectively.
                NumberConverter currentNum = evalToNumber( init, 0, context );
                NumberConverter limitNum = evalToNumber( limit, 1, context );
                NumberConverter incrementNum = evalToNumber( increment, 1, context );
                NumberConverter loopVal = toNumber( currentNum, 0 );
                // Only a step greater than zero counts upward, running while the counter is at
                // most the limit. A step of zero or less uses the downward test, running while the
                // counter is at least the limit. Example: start 3, limit 1, step -1 runs with 3, 2
                // and 1.
                int direction = incrementNum.compareTo( toNumber( null, 0 ) ) > 0 ? 1 : 0;
                // The variable holds the start value before the first test, so the body sees it
                // from the first pass.
                assignCounter( loopVariable, currentNum, context );
                while( direction == 1 ? loopVal.compareTo( limitNum ) <= 0 : loopVal.compareTo( limitNum ) >= 0 )
                {
                    context.setPosition( position );
                    EvalHelper.evaluate( body, EvalHelper.prepare( body, getPosition() ), 6,
                            context );
                    if( exitLoop )
                    {
                        this.exitLoop = false;
                        return Boolean.TRUE; // loop canceled
                    }
                    // The next value is read back from the variable rather than from loopVal. An
                    // assignment to the counter inside the body therefore changes where counting
                    // continues, and a non-numeric counter continues from 0 plus the step.
                    loopVal = toNumber( loopVariable.getValue( context ), 0 ).add( incrementNum );
                    assignCounter( loopVariable, loopVal, context );
                }
                break;
        } // end switch
        // Normal completion and an exit request both return Boolean.TRUE, so callers cannot tell
        // them apart by the result.
        return Boolean.TRUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( FormulaContext context ) throws ReportException
    {
        // A loop variable of type 0 takes the type of the start expression before any branch is
        // checked.
        if( loopVariable != null && loopVariable.getValueType( context ) == 0 )
        {
            loopVariable.assignValueType( init.getValueType( context ), context );
        }
        switch( loopType )
        {
            case DO:
            case WHILE:
                // DO and WHILE require a typed condition: a missing one or one of type -1 makes
                // the loop -1. Any type other than 8 is rejected with FunctionTypeRequired, which
                // asks for a Boolean expression.
                if( condition != null && condition.getValueType( context ) != -1 )
                {
                    if( condition.getValueType( context ) != 8 )
                    {
                        throw FormulaException.create( ReportErrorCode.FunctionTypeRequired, position, "do/while",
                                "Boolean expression", condition );
                    }
                }
                else
                {
                    return -1;
                }

                if( this.body != null && this.body.getValueType( context ) != -1 )
                {
                    // In strict mode, a body that EvalHelper classifies as an assignment is
                    // rejected as AssignmentTypo and reported at the body's position.
                    if( context.isStrict() && EvalHelper.isAssignment( this.body ) )
                    {
                        throw FormulaException.create( ReportErrorCode.AssignmentTypo,
                                ( (BinaryOperation)this.body ).getPosition() );
                    }
                    // DO and WHILE always leave inside this case, so the limit, step and body
                    // checks after the switch apply only to FOR.
                    return 8;
                }

                return -1;
            case FOR:
                // FOR needs a start expression of known type before the counter can be typed;
                // otherwise the result is -1.
                if( init == null )
                {
                    return -1;
                }
                int valueTypeInit = init.getValueType( context );
                if( valueTypeInit == -1 )
                {
                    return -1;
                }

                // check the types
                if( loopVariable.getValueType( context ) <= 0 )
                {
                    // Only an untyped counter (type 0 or below) takes the start type. A counter
                    // that already has a type keeps it.
                    loopVariable.assignValueType( valueTypeInit, context );
                }
                break;
            default:
                return -1;
        }
        // The limit, step and body must each exist and have a known type, otherwise the result is
        // -1. For example, a FOR without a step is -1 here, even though eval would use a step of
        // 1.
        if( limit == null || limit.getValueType( context ) == -1 )
        {
            return -1;
        }
        if( increment == null || increment.getValueType( context ) == -1 )
        {
            return -1;
        }

        if( this.body == null || this.body.getValueType( context ) == -1 )
        {
            return -1;
        }

        if( context.isStrict() && EvalHelper.isAssignment( this.body ) )
        {
            throw FormulaException.create( ReportErrorCode.AssignmentTypo, ( (BinaryOperation)this.body ).getPosition() );
        }
        // A fully typed loop always reports type 8, whatever the type of its body.
        return 8;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( FormulaContext context, int valuetype ) throws ReportException
    {
        // Each present child is checked with the value type the loop itself received, and absent
        // children are skipped.
        if( condition != null )
        {
            condition.checkContext( context, valuetype );
        }

        if( body != null )
        {
            body.checkContext( context, valuetype );
        }

        if( init != null )
        {
            init.checkContext( context, valuetype );
        }

        if( limit != null )
        {
            limit.checkContext( context, valuetype );
        }

        if( increment != null )
        {
            increment.checkContext( context, valuetype );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException
    {
        // The result is the largest evaluate time among the relevant present children, with absent
        // ones counting as 0. For example, condition 1 and body 2 give 2.
        int bodyEvaluateTime = 0;
        if( body != null )
        {
            bodyEvaluateTime = body.getEvaluateTime( context );
        }
        switch( loopType )
        {
            case DO:
            case WHILE:

                int conditionEvaluateTime = 0;
                if( condition != null )
                {
                    conditionEvaluateTime = condition.getEvaluateTime( context );
                }
                return conditionEvaluateTime > bodyEvaluateTime ? conditionEvaluateTime : bodyEvaluateTime;
            case FOR:
                int initEvaluateTime = 0;
                int limitEvaluateTime = 0;
                int incrementEvaluateTime = 0;
                if( init != null )
                {
                    initEvaluateTime = init.getEvaluateTime( context );
                }
                if( limit != null )
                {
                    limitEvaluateTime = limit.getEvaluateTime( context );
                }
                if( increment != null )
                {
                    incrementEvaluateTime = increment.getEvaluateTime( context );
                }
                int result = Math.max( initEvaluateTime, limitEvaluateTime );
                result = Math.max( result, incrementEvaluateTime );
                result = Math.max( result, bodyEvaluateTime );
                return result;
        }
        // Reached only if the loop type matches none of the cases above.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Shows the parts in fixed order, for example FOR(start,limit,step,body). Null parts print
        // as null, and the DO form does not show its kind.
        switch( loopType )
        {
            case DO:
                return "DO(" + condition + "," + body + ")";
            case WHILE:
                return "WHILE(" + condition + "," + body + ")";
            case FOR:
                return "FOR(" + init + "," + limit + "," + increment + "," + body + ")";
            default:
                return super.toString();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( FormulaContext context, SqlSyntax syntax, boolean namesColumn, boolean isResult )
            throws ReportException
    {
        // A loop has no SQL form, so conversion always fails with the unsupported error at this
        // node's position.
        throw EvalHelper.unsupported( getPosition() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Expression copyNode()
    {
        // The copy shares the children and loop variable with this node instead of copying them,
        // and it also carries over a pending exit request.
        LoopStatement result = new LoopStatement( loopType, getPosition() );
        result.condition = condition;
        result.loopKind = loopKind;
        result.exitLoop = exitLoop;
        result.init = init;
        result.body = body;
        result.increment = increment;
        result.limit = limit;
        result.loopVariable = loopVariable;

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Evaluable optimizeNode( FormulaContext context ) throws ReportException
    {
        // The condition, or for FOR the start, limit and step, plus the body are dereferenced
        // without null checks here. They must therefore be set before optimizing.
        switch( loopType )
        {
            case DO:
                setCondition( condition.optimize( context ) );
                break;

            case WHILE:
                setCondition( condition.optimize( context ) );
                break;

            case FOR:
                init = init.optimize( context );
                limit = limit.optimize( context );
                increment = increment.optimize( context );

                // Variable must be visible for init determination
                if( loopVariable.getValueType( context ) <= 0 )
                {
                    // The counter is typed from the optimized start before the body is optimized,
                    // so references to the counter inside the body already see a type.
                    loopVariable.assignValueType( init.getValueType( context ), context );
                }
                break;
        }
        // The node keeps its identity: only its children are replaced, and the node itself is
        // returned.
        body = body.optimize( context );
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( FormulaContext context ) throws ReportException
    {
        // References are set on every present child, in the same order checkContext uses.
        if( condition != null )
        {
            condition.setReferencing( context );
        }

        if( body != null )
        {
            body.setReferencing( context );
        }

        if( init != null )
        {
            init.setReferencing( context );
        }

        if( limit != null )
        {
            limit.setReferencing( context );
        }

        if( increment != null )
        {
            increment.setReferencing( context );
        }
    }

    /**
     * Sets the condition's expression.
     *
     * @param condition the condition to set.
     */
    public void setCondition( Evaluable condition )
    {
        this.condition = condition;
    }

    /**
     * Sets the body's expression.
     *
     * @param body the body to set.
     */
    public void setBody( Evaluable body )
    {
        this.body = body;
        // A Statement2 body is flagged as a loop body when attached, while other body types are
        // stored unchanged.
        if( body instanceof Statement2 )
            ( (Statement2)body ).setLoopBody( true );
    }

    /**
     * Sets the init's expression.
     *
     * @param init the init to set.
     */
    public void setInit( Evaluable init )
    {
        this.init = init;
    }


    /**
     * Sets the limit's expression.
     *
     * @param limit the limit to set.
     */
    public void setLimit( Evaluable limit )
    {
        this.limit = limit;
    }

    /**
     * Sets the increment's expression.
     *
     * @param increment the increment to set.
     */
    public void setIncrement( Evaluable increment )
    {
        this.increment = increment;
    }

    /**
     * Sets the variable to use as the loop's variable.
     *
     * @param loopVariable loop variable to set
     */
    public void setLoopVariable( LoopVariable loopVariable )
    {
        this.loopVariable = loopVariable;
    }

    /**
     * Sets "exit loop" requested.
     *
     * @param exitLoop true to exit the loop
     */
    public void setExitRequested( boolean exitLoop )
    {
        // eval reads this after each pass of the body, so setting it to true ends the running loop
        // once the current pass completes.
        this.exitLoop = exitLoop;
    }

    /**
     * Sets {@link #loopKind}.
     *
     * @param kind The new kind of the loop.
     */
    public void setLoopKind( int kind )
    {
        // eval recognizes only 0 to 3, in the order listed at the field; describeLoop treats any
        // other value like 3.
        loopKind = kind;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SourcePosition getPosition()
    {
        // This field, set through setPosition, is also the position given to the counter constants
        // and assignments in FOR loops.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPosition( SourcePosition position )
    {
        this.position = position;
    }

    /**
     * Returns a display name of the loop.
     *
     * @return a display name of the loop.
     */
    public String describeLoop()
    {
        switch( loopType )
        {
            case DO:
                // Unlike eval, this method describes an unexpected kind as DO ... LOOP UNTIL.
                switch( loopKind )
                {
                    case 0:
                        return "DO WHILE ... LOOP";
                    case 1:
                        return "DO UNTIL ... LOOP";
                    case 2:
                        return "DO ... LOOP WHILE";
                    default:
                    case 3:
                        return "DO ... LOOP UNTIL";
                }
            case WHILE:
                return "WHILE";
            default:
            case FOR:
                return "FOR";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node2[] getChildren()
    {
        // Children are gathered through addChild in the order condition, body, start, limit, step,
        // loop variable.
        List<Node2> children = new ArrayList<Node2>();
        addChild( condition, children );
        addChild( body, children );
        addChild( init, children );
        addChild( limit, children );
        addChild( increment, children );
        addChild( loopVariable, children );
        // When no child was gathered, the method returns null instead of an empty array.
        if( children.size() > 0 )
        {
            return children.toArray( new Node2[children.size()] );
        }
        return null;
    }

}
