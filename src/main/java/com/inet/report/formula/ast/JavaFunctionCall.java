package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.javafunctions.Signature;

import java.util.List;

/**
 * The call of a Java method or the value of a Java field that a method provider of the report offers as function.
 */
public class JavaFunctionCall extends UserFunctionNode {

    /**
     * @param signatures the methods or fields with the called name
     * @param arguments the arguments
     * @param position the position
     * @throws ReportException if no method has a matching count of parameters
     */
    public JavaFunctionCall( List<Signature> signatures, Evaluable[] arguments, SourcePosition position ) throws ReportException {
        // The superclass constructor selects among the signatures by argument count and throws
        // ReportException when none fits.
        super( signatures, arguments, position );
    }
}
