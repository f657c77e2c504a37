package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.SourcePosition;

/**
 * A node of the formula syntax tree with a source position and child nodes.
 */
public interface Node2 extends PositionedNode {

    /**
     * Marker for "no value assigned yet".
     */
    Object NO_VALUE = new Object();

    /**
     * Set the position of this node.
     *
     * @param position the new position
     */
    void setPosition( SourcePosition position );

    /**
     * Returns the child nodes.
     *
     * @return the children or null if there are none
     */
    Node2[] getChildren();

    /**
     * Returns the type of the value of this node.
     *
     * @param context the context
     * @return the value type, 0 if not known
     * @throws ReportException if the type can not be determined
     */
    int getValueType( FormulaContext context ) throws ReportException;
}
