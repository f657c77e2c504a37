package com.inet.report.formula;

/**
 * A saved state of the formula context of a report, so that the rendering can go back to an earlier point, e.g. to
 * render a section again. It holds the values of the global variables.
 */
public class FormulaContext2 {

    /** the saved values by variable */
    final java.util.Map<Object, Object> values = new java.util.HashMap<>();

    /** the saved set state by variable */
    final java.util.Set<Object> unset = new java.util.HashSet<>();
}
