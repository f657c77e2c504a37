package com.inet.report.formula.operand;

/**
 * The kind of an operand in a type mismatch error: which part of an expression has the wrong type.
 */
public enum OperandKind {
    /** an argument of a function */
    argument,
    /** an operand of an operator */
    operator,
    /** an element of an array */
    array,
    /** the value of an assignment */
    assignment,
    /** the condition of an if statement or a loop */
    condition
}
