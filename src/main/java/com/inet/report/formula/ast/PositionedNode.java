package com.inet.report.formula.ast;

import com.inet.report.formula.SourcePosition;

/**
 * A node that knows its position in the formula text.
 */
public interface PositionedNode {

    /**
     * Returns the position of this node in the formula.
     *
     * @return the position, can be null
     */
    SourcePosition getPosition();
}
