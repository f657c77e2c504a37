package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.SourcePosition;

import java.util.List;

/**
 * Base class of the nodes that list the references they contain.
 */
public abstract class FormulaNode extends Expression {

    /**
     * @param position the position of this node
     */
    protected FormulaNode( SourcePosition position ) {
        super( position );
    }

    @Override
    abstract FormulaNode copyNode();

    /**
     * Optimize the arguments of this node.
     *
     * @param f the context
     * @return the optimized node
     * @throws ReportException if a constant part can not be evaluated
     */
    abstract Evaluable optimizeArgs( FormulaContext f ) throws ReportException;

    @Override
    Evaluable simplify( FormulaContext context ) throws ReportException {
        return optimizeArgs( context );
    }

    /**
     * Returns the references of this node and its children.
     *
     * @return the references or null
     */
    public abstract ReferenceNode[] getReferences();

    @Override
    public Node2[] getDependencies() {
        return getReferences();
    }

    /**
     * Collect the references of the given values.
     *
     * @param values values that can be nodes
     * @param refs the target list
     */
    static void collectReferences( Object[] values, List<ReferenceNode> refs ) {
        EvalHelper.collectReferences( values, refs );
    }
}
