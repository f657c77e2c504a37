package com.inet.report.formula.userfunctions;

/**
 * The XML of a user function in the report file.
 */
public class UserFunctionXml {

    /**
     * Not instantiable.
     */
    private UserFunctionXml() {
        // constants only
    }

    /**
     * The tags of a user function.
     */
    public enum Tag {
        /** the name of the function */
        Name,
        /** the description */
        Description,
        /** the syntax: 1001 Crystal syntax, 1002 Basic syntax */
        BasicSyntax
    }
}
