package com.inet.report.renderer.docx.models;

import java.util.Objects;

/**
 * The left and right indent of a paragraph, in twips. Equal indents share one paragraph style.
 */
public class FormulaContext
{
    private final int leftIndent;

    private final int rightIndent;

    /**
     * new instance
     * 
     * @param leftIndent left indent in twips
     * @param rightIndent right indent in twips
     */
    public FormulaContext( int leftIndent, int rightIndent )
    {
        this.leftIndent = leftIndent;
        this.rightIndent = rightIndent;
    }

    /**
     * @return left indent in twips
     */
    public int getLeftIndent()
    {
        return leftIndent;
    }

    /**
     * @return right indent in twips
     */
    public int getRightIndent()
    {
        return rightIndent;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof FormulaContext) )
        {
            return false;
        }
        FormulaContext other = (FormulaContext)obj;
        return leftIndent == other.leftIndent && rightIndent == other.rightIndent;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( Integer.valueOf( leftIndent ), Integer.valueOf( rightIndent ) );
    }
}
