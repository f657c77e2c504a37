package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.SourcePosition;

/**
 * The inlined tree of a referenced formula that can not be folded to a constant, e.g. because it uses variables. The
 * tree is evaluated each time this node is evaluated.
 */
public class DeferredEvaluation extends Expression {

    private final Evaluable tree;

    /**
     * @param tree the optimized tree of the referenced formula
     * @param position the position of the reference
     */
    public DeferredEvaluation( Evaluable tree, SourcePosition position ) {
        super( position );
        this.tree = tree;
    }

    @Override
    public Object eval( FormulaContext context ) throws ReportException {
        // Expected type 0 gives no type hint. The tree's null literal comes back as null, and
        // errors without a position get the position of the reference.
        return EvalHelper.evaluate( tree, getPosition(), 0, context );
    }

    @Override
    public int getValueType( FormulaContext context ) throws ReportException {
        return tree.getValueType( context );
    }

    @Override
    public void checkContext( FormulaContext context, int expected ) throws ReportException {
        tree.checkContext( context, expected );
    }

    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException {
        return tree.getEvaluateTime( context );
    }

    @Override
    public String toSql( FormulaContext context, SqlSyntax syntax, boolean allowTransit, boolean fieldTransit ) throws ReportException {
        return tree.toSql( context, syntax, allowTransit, fieldTransit );
    }

    @Override
    Evaluable simplify( FormulaContext context ) {
        // Returns this, so optimizing never refolds the inlined tree. It stays exactly as it was
        // passed in.
        return this;
    }

    @Override
    Expression copyNode() {
        // No copy is made, so optimizing a formula that contains this node shares the node
        // instance between the copy and the original tree.
        return this;
    }

    @Override
    public void setReferencing( FormulaContext context ) throws ReportException {
        tree.setReferencing( context );
    }

    @Override
    public Node2[] getDependencies() {
        // Returns null if the tree is null or not a Node2.
        return toChildren( tree );
    }

    @Override
    public String toString() {
        return String.valueOf( tree );
    }
}
