package com.inet.report.renderer.docx.models;

import javax.annotation.Nonnull;

/**
 * A field of the document: its field instruction, for example "PAGE" or "= SUM(ABOVE)", and the result
 * shown until the field is updated.
 */
public class FormulaNode
{
    private final String instruction;

    private final String result;

    /**
     * new instance
     * 
     * @param instruction the field instruction
     * @param result the current result
     */
    public FormulaNode( @Nonnull String instruction, @Nonnull String result )
    {
        this.instruction = instruction;
        this.result = result;
    }

    /**
     * @return the field instruction
     */
    public @Nonnull String getInstruction()
    {
        return instruction;
    }

    /**
     * @return the current result
     */
    public @Nonnull String getResult()
    {
        return result;
    }
}
