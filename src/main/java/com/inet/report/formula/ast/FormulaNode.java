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

    /**
     * Creates a node without position, e.g. for a copy.
     */
    protected FormulaNode() {
        super( null );
    }

    @Override
    FormulaNode copyNode() {
        return copy();
    }

    /**
     * Create a copy of this node, the name of {@link #copyNode()} in the function nodes.
     *
     * @return the copy or this if the node is immutable
     */
    FormulaNode copy() {
        return this;
    }

    /**
     * Optimize the arguments of this node.
     *
     * @param f the context
     * @return the optimized node
     * @throws ReportException if a constant part can not be evaluated
     */
    Evaluable optimizeArgs( FormulaContext f ) throws ReportException {
        return optimize2( f );
    }

    /**
     * Optimize the arguments of this node, the name of {@link #optimizeArgs(FormulaContext)} in the function nodes.
     *
     * @param f the context
     * @return the optimized node
     * @throws ReportException if a constant part can not be evaluated
     */
    Evaluable optimize2( FormulaContext f ) throws ReportException {
        return this;
    }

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
