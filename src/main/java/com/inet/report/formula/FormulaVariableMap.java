package com.inet.report.formula;

import com.inet.report.formula.ast.LocalVariable;

/**
 * The variables of a formula or of one scope of the report.
 */
public class FormulaVariableMap extends VariableMap {

}
