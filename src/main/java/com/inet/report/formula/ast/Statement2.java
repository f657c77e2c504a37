package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.SourcePosition;

/**
 * A sequence of statements separated by ";". The value is the value of the last statement. An "Exit" in a loop body
 * aborts the remaining statements.
 */
public class Statement2 extends Expression {

    private final Evaluable[] statements;

    /**
     * This is set during eval by an exit statement through setAborted. It is checked after each
     * statement.
     */
    private boolean aborted;

    private boolean loopBody;

    /**
     * @param statements the statements
     * @param position the position
     */
    public Statement2( Evaluable[] statements, SourcePosition position ) {
        super( position );
        this.statements = statements;
    }

    /**
     * Mark the sequence as aborted by an exit statement.
     *
     * @param aborted true to stop the evaluation of the remaining statements
     */
    public void setAborted( boolean aborted ) {
        this.aborted = aborted;
    }

    /**
     * Mark the sequence as the body of a loop.
     *
     * @param loopBody true if the sequence is a loop body
     */
    public void setLoopBody( boolean loopBody ) {
        this.loopBody = loopBody;
    }

    /**
     * @return the statements
     */
    public Evaluable[] getStatements() {
        return statements;
    }

    @Override
    public Object eval( FormulaContext context ) throws ReportException {
        // The current statement is restored in the finally block, so nested sequences see
        // themselves as current and the outer one is current again afterwards, even on an
        // exception.
        Object statementBefore = context.getCurrentStatement();
        context.setCurrentStatement( this );
        // Clear a flag left from the previous evaluation of a loop body.
        aborted = false;
        try {
            Object result = null;
            for( Evaluable statement : statements ) {
                result = EvalHelper.evaluate( statement, EvalHelper.prepare( statement, getPosition() ), 0, context );
                // The flag is checked after the statement has run, so the statement that exits
                // still gives the result.
                if( aborted ) {
                    break;
                }
            }
            return result;
        } finally {
            // A loop body keeps the flag after returning, so it can still be read until the next
            // eval clears it.
            if( !loopBody ) {
                aborted = false;
            }
            context.setCurrentStatement( statementBefore );
        }
    }

    @Override
    public int getValueType( FormulaContext context ) throws ReportException {
        // For an empty sequence this is 0. Otherwise it is the type of the last statement, but
        // every statement is asked.
        int type = 0;
        for( Evaluable statement : statements ) {
            type = statement.getValueType( context );
        }
        return type;
    }

    @Override
    public void checkContext( FormulaContext context, int expected ) throws ReportException {
        for( Evaluable statement : statements ) {
            statement.checkContext( context, expected );
        }
    }

    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException {
        // The latest evaluation time of all statements. It is 0 for an empty sequence.
        int time = 0;
        for( Evaluable statement : statements ) {
            time = Math.max( time, statement.getEvaluateTime( context ) );
        }
        return time;
    }

    @Override
    public String toSql( FormulaContext context, SqlSyntax syntax, boolean allowTransit, boolean fieldTransit ) throws ReportException {
        // Only a single statement can be translated to SQL.
        if( statements.length == 1 ) {
            return statements[0].toSql( context, syntax, allowTransit, fieldTransit );
        }
        throw EvalHelper.createSqlNotSupported( getPosition() );
    }

    @Override
    Evaluable simplify( FormulaContext context ) throws ReportException {
        for( int i = 0; i < statements.length; i++ ) {
            // The array is replaced in place. It is the same array that was passed to the
            // constructor.
            statements[i] = statements[i].optimize( context );
        }
        return this;
    }

    @Override
    Expression copyNode() {
        // Clone the array so that simplify on the copy does not change this node. The aborted flag
        // is not copied.
        Statement2 copy = new Statement2( statements.clone(), getPosition() );
        copy.loopBody = loopBody;
        return copy;
    }

    @Override
    public void setReferencing( FormulaContext context ) throws ReportException {
        for( Evaluable statement : statements ) {
            statement.setReferencing( context );
        }
    }

    @Override
    public Node2[] getDependencies() {
        return toChildren( (Object[])statements );
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for( Evaluable statement : statements ) {
            if( b.length() > 0 ) {
                b.append( "; " );
            }
            b.append( statement );
        }
        return b.toString();
    }
}
