package com.inet.report.formula.highlighter;

import com.inet.report.Engine;
import com.inet.report.ReportBase;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaVariableMap;
import com.inet.report.formula.FormulaVariableStore;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.parser.FunctionBuilder;
import com.inet.report.formula.parser.Lexer;
import com.inet.report.formula.userfunctions.UserFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Calculates The highlighting for each  text part of a formula.
 *
 */
public class Highlighter {


    private FunctionBuilder functionTable;


    /**
     * Stays null when no engine is given, which turns off the engine variable lookups in
     * highlight.
     */
    private FormulaVariableStore variables;


    private Highlighter(Engine engine) {
        if (engine != null) {
            FormulaContext formula = ReportBase.getFormulaContext(engine);
            this.functionTable = new FunctionBuilder(formula);
            this.variables = formula.getVariableStore();
        } else {
            // Without an engine, a new table created from null is used instead of the engine's
            // function table.
            this.functionTable = new FunctionBuilder(null);
        }
    }


    /**
     * Creates a highlighter for the given engine.
     *
     * @param engine      the engine, can be <code>null</code>
     * @return A new highlighter
     */
    public static Highlighter getHighlighter(Engine engine) {
        return new Highlighter(engine);
    }


    /**
     * Get the highlights for a formula.
     *
     * @param formula        the formula
     * @param syntax         formula syntax
     * @param localVariables Local variables for the formula
     * @param useVariables   if the engine specific variables should be used for the parsing
     * @return A list of Descriptors
     */
    public List<Descriptor> getHighlights(String formula, int syntax, FormulaVariableMap localVariables, boolean useVariables) {
        // "formula" is the name passed as the function name for plain formulas.
        return highlight(formula, syntax, null, localVariables, useVariables, "formula");
    }


    /**
     * Get the highlights for a formula in a formula field.
     *
     * @param field        the formula field
     * @param defaultValue a default value; not used for the highlighting
     * @return A list of Descriptors
     */
    public List<Descriptor> getHighlights(IFormulaData field, Object defaultValue) {
        return highlight(field.getFormula(), field.getSyntax(), defaultValue, field.getLocalVariables(), true, "formula");
    }


    /**
     * Get the highlights for a formula in a formula field.
     *
     * @param field          the formula field
     * @param currentFormula The current formula
     * @param defaultValue   a default value; not used for the highlighting
     * @return A list of Descriptors
     */
    public List<Descriptor> getHighlights(IFormulaData field, String currentFormula, Object defaultValue) {
        // currentFormula replaces the field's stored formula, but syntax and local variables still
        // come from the field.
        return highlight(currentFormula, field.getSyntax(), defaultValue, field.getLocalVariables(), true, "formula");
    }


    /**
     * Get the highlights for a UserFunction.
     *
     * @param function The user defined function
     * @return A list of Descriptors
     */
    public List<Descriptor> getHighlights(UserFunction function) {
        // Engine variables are never consulted for user functions.
        FormulaVariableMap localVariables = function.getLocalVariables();
        // The name is lowercased to match the lowercased token names, so in syntax 1002 the
        // function's own name is shown as the return variable.
        return highlight(function.getFormula(), function.getSyntax(), null, localVariables, false, function.getName().toLowerCase());
    }


    /**
     * The worker methode. Split the formula in formula parts.
     */
    private List<Descriptor> highlight(String formula, int syntax, Object defaultValue, FormulaVariableMap localVariables, boolean useVariables, String functionName) {
        // Forced to false when there are no engine variables, so the later variable lookups never
        // touch a null field.
        useVariables = useVariables & this.variables != null;
        List<Descriptor> highlights = new ArrayList<>();
        Lexer parser = new Lexer(syntax, true);
        List<Token> list;
        try {
            list = parser.tokenize(formula);
        } catch (FormulaParserException e) {
            // If parsing fails, the tokens read so far are highlighted instead, so a formula that does
            // not parse still yields descriptors rather than an exception.
            list = parser.getTokens();
        }

        for (Token token : list) {
            // No descriptor is produced for a type 1000 token or for anything after it.
            if (token.getType() == 1000) {
                break;
            }
            if (token.getType() == ';' && syntax == 1002) {
                // ';' tokens are not highlighted in this syntax
                continue;
            }
            Descriptor.TYPE type = Descriptor.TYPE.reservedWord;
            int tokenType = token.getType();
            // Types below 255 are single characters and become operators. Types 708, 710 and 711
            // are treated as operators too.
            if (tokenType >= 255 // <255 if char shows the name of the type
                && tokenType != 710 && tokenType != 711 && tokenType != 708
                && tokenType != 710) {
                if (tokenType == 2000) {
                    type = Descriptor.TYPE.comment;
                } else if (tokenType == 261) {
                    type = Descriptor.TYPE.number;
                } else if (tokenType == 263) {
                    type = Descriptor.TYPE.string;
                } else if (tokenType == 264) {
                    type = Descriptor.TYPE.dateTime;
                } else if (tokenType == 300) {
                    type = Descriptor.TYPE.fieldReference;
                } else if (tokenType == 301) {
                    // Identifier lookups are case-insensitive because the name is lowercased
                    // first.
                    String name = token.getText().toLowerCase();
                    if (syntax == 1002 && name.equals(functionName)) {
                        type = Descriptor.TYPE.returnVariable;
                    } else {
                        // The first match wins, in this order: function table, then the formula's
                        // local variables, then the global and then the shared engine variables.
                        FunctionBuilder.FunctionReference function = this.functionTable.resolve(token.getText().toLowerCase(Locale.ROOT));
                        if (function != null) {
                            switch (function.getType()) {
                                case buildIn:
                                    // Built-in entries with getCode() below 2000 are shown as
                                    // functions; 2000 and above are shown as constants.
                                    type = function.getCode() < 2000 ? Descriptor.TYPE.function : Descriptor.TYPE.constant;
                                    break;
                                case userFunction:
                                    type = Descriptor.TYPE.userFunction;
                                    break;
                                case userJavaFunction:
                                    type = Descriptor.TYPE.userJavaFunction;
                                    break;
                                case userConstant:
                                    type = Descriptor.TYPE.constant;
                                    break;
                                // Any other kind keeps the reservedWord type.
                                default:
                                    // nothing;
                                    break;
                            }
                        } else if (localVariables != null && localVariables.get(name) != null) {
                            type = Descriptor.TYPE.variable;
                        } else if (useVariables && this.variables.getGlobalVariables().get(name) != null) {
                            type = Descriptor.TYPE.variable;
                        } else if (useVariables && this.variables.getSharedVariables().get(name) != null) {
                            type = Descriptor.TYPE.variable;
                        } else {
                            // Identifiers found in none of the lookups are marked unknown.
                            type = Descriptor.TYPE.unknown;
                        }
                    }
                } else {
                    type = Descriptor.TYPE.reservedWord;
                }
            } else {
                type = Descriptor.TYPE.operator;
            }
            highlights.add(new Descriptor(token.getStartIndex(), token.getLength(), token.getRow(), type));
        }
        return highlights;
    }
}
