package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.SourcePosition;

import java.io.Serializable;
import java.util.List;

/**
 * Base class of the expressions of the formula syntax tree.
 */
public abstract class Expression implements Evaluable, Node2, Serializable {

    private SourcePosition position;

    /**
     * @param position the position of this expression
     */
    protected Expression( SourcePosition position ) {
        this.position = position;
    }

    @Override
    public SourcePosition getPosition() {
        return position;
    }

    @Override
    public void setPosition( SourcePosition position ) {
        this.position = position;
    }

    /**
     * {@inheritDoc}
     * An expression is optimized on a copy so that the original tree stays valid.
     */
    @Override
    public Evaluable optimize( FormulaContext context ) throws ReportException {
        // Simplifying a copy keeps the original tree unchanged for its other users. Nodes whose
        // copyNode returns this are shared, not copied.
        return copyNode().simplify( context );
    }

    /**
     * Simplify this node, e.g. replace sub trees with constants.
     *
     * @param context the current context
     * @return the simplified node, this if nothing can be simplified
     * @throws ReportException if evaluation of constant parts fails
     */
    Evaluable simplify( FormulaContext context ) throws ReportException {
        // By default simplify delegates to optimizeNode, which returns this. A subclass overrides
        // one of the two, not necessarily both.
        return optimizeNode( context );
    }

    /**
     * Optimize this node, the name of {@link #simplify(FormulaContext)} in the loop and variable nodes.
     *
     * @param context the current context
     * @return the optimized node, this if nothing can be optimized
     * @throws ReportException if evaluation of constant parts fails
     */
    Evaluable optimizeNode( FormulaContext context ) throws ReportException {
        return this;
    }

    /**
     * Create a copy of this node for the optimizing.
     *
     * @return the copy or this if the node is immutable
     */
    abstract Expression copyNode();

    /**
     * Returns the nodes this node depends on.
     *
     * @return the dependencies or null
     */
    public Node2[] getDependencies() {
        return null;
    }

    @Override
    public Node2[] getChildren() {
        // Children are the dependencies, so the default is null rather than an empty array.
        return getDependencies();
    }

    /**
     * Add the node to the list if it is a node of the tree.
     *
     * @param node the node, can be null
     * @param children the list
     */
    static void addChild( Object node, List<Node2> children ) {
        if( node instanceof Node2 ) {
            children.add( (Node2)node );
        }
    }

    /**
     * Collects the children of the given evaluables.
     *
     * @param nodes the nodes, can contain nulls
     * @return the array or null if there is nothing
     */
    static Node2[] toChildren( Object... nodes ) {
        java.util.ArrayList<Node2> list = new java.util.ArrayList<>();
        if( nodes != null ) {
            for( Object node : nodes ) {
                addChild( node, list );
            }
        }
        // Returns null, not an empty array, when no argument is a Node2, e.g. when all are null or
        // plain values.
        return list.isEmpty() ? null : list.toArray( new Node2[list.size()] );
    }
}
