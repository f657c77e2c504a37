package com.inet.report.formula.userfunctions;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaVariableMap;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.ast.LocalVariable;
import com.inet.report.formula.parser.FormulaParser;
import com.inet.report.formula.parser.FunctionBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom function of a report, written as formula, e.g. <code>Function (NumberVar x) x * 2</code>.
 */
public class UserFunction implements IFormulaData {

    private String name;

    private String description;

    private String formula = "";

    /**
     * Each constructor sets the syntax, so this default applies to no instance created here.
     */
    private int syntax = FormulaField.SYNTAX_CRYSTAL;

    private int valueType;

    /**
     * The parsed state is transient and is rebuilt by compile() whenever the tree or the
     * parameters are null.
     */
    private transient Evaluable tree;

    private transient boolean optimized;

    private transient List<LocalVariable> parameters;

    /**
     * The parser fills this map during compile(), and compile() clears it before each parse.
     */
    private final FormulaVariableMap localVariables = new FormulaVariableMap();

    /**
     * Creates a user function.
     *
     * @param name the name
     * @param syntax the syntax, 1002 for the Basic syntax
     */
    public UserFunction( String name, int syntax ) {
        this.name = name;
        this.syntax = syntax;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @param name the name of the function
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return the description or null
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    @Override
    public String getFormula() {
        return formula;
    }

    @Override
    public void setFormula( String formula ) {
        // A null formula is stored as "", so the parser never gets null from this setter.
        this.formula = formula != null ? formula : "";
        // Dropping the tree and the parameters forces the next compile() to parse the new text.
        tree = null;
        parameters = null;
        optimized = false;
    }

    @Override
    public int getSyntax() {
        return syntax;
    }

    @Override
    public void setSyntax( int syntax ) {
        this.syntax = syntax;
        // A null tree alone is enough for compile() to parse again with the new syntax.
        tree = null;
    }

    /**
     * @return the value type of the result
     */
    public int getValueType() {
        return valueType;
    }

    /**
     * @param valueType the value type of the result
     */
    public void setValueType( int valueType ) {
        this.valueType = valueType;
    }

    @Override
    public void setFormulaTree( Evaluable formula ) {
        this.tree = formula;
    }

    @Override
    public Evaluable getFormulaTree() {
        return tree;
    }

    @Override
    public boolean isOptimized() {
        return optimized;
    }

    @Override
    public void setOptimized() {
        optimized = true;
    }

    @Override
    public FormulaVariableMap getLocalVariables() {
        return localVariables;
    }

    @Override
    public void clearLocalVariables() {
        localVariables.clear();
    }

    /**
     * Parse the function if it is not parsed yet.
     *
     * @param context the context of the report
     * @throws ReportException if the function has a syntax error
     */
    public synchronized void compile( FormulaContext context ) throws ReportException {
        // Synchronized, so two threads never parse into the shared localVariables map at once.
        if( tree == null || parameters == null ) {
            clearLocalVariables();
            List<LocalVariable> params = new ArrayList<>();
            FormulaParser parser = new FormulaParser( new FunctionBuilder( context ), null, syntax, localVariables );
            // If parseFunction throws, neither field is assigned here, so the condition above
            // still holds and the next call parses again.
            tree = parser.parseFunction( formula, params );
            parameters = params;
        }
    }

    /**
     * Returns the parameters, after {@link #compile(FormulaContext)}.
     *
     * @return the parameter variables
     */
    public List<LocalVariable> getParameters() {
        // Null before the first compile() and after setFormula().
        return parameters;
    }

    @Override
    public String toString() {
        return name;
    }
}
