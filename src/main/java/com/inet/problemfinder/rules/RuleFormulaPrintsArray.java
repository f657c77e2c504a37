/*
 * Warns when a formula field with an array value type is printed in the report. check tests the
 * array bit of the value type, then scans the field's reference holders. It reports the first
 * holder that is either a field element or a field part inside a text. Other holder kinds are
 * skipped, and each field yields at most one warning.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FieldPart;
import com.inet.report.FormulaField;
import com.inet.report.ReferenceHolder;
import com.inet.report.Text;

/**
 * Test if the report prints a formula field that returns an array.
 */
public class RuleFormulaPrintsArray extends AbstractRuleField
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Field field )
    {
        FormulaField ff = (FormulaField)field;
        int valueType = ff.getValueType();
        // Only bit 0x100 decides: a value type of 0x106 masks to 0x100 and counts, while 0x006
        // masks to 0 and does not.
        if( (valueType & 0x100) > 0 )
        { // is an array field
          // get all references in the report to this field
            for( ReferenceHolder holder : ff.getReferenceHolders() )
            {
                // register errors
                if( holder instanceof FieldElement )
                {
                    String name = ff.getName();
                    String msg = Msg.getMsg( "ProblemFinder.Rule.FormulaArray.warn", name );
                    return new ProblemFinderWarningImpl(holder, ProblemFinderWarning.Type.WARNING, this, msg, name);
                }
                else if( holder instanceof FieldPart )
                {
                    // For a field part the warning is attached to the enclosing Text element,
                    // reached through its paragraph, not to the part itself.
                    Text text = ((FieldPart)holder).getParentParagraph().getText();
                    String name = ff.getName();
                    String msg = Msg.getMsg( "ProblemFinder.Rule.FormulaArray.warn", name );
                    return new ProblemFinderWarningImpl(text, ProblemFinderWarning.Type.WARNING, this, msg, name);
                }
            }
        }
        // Also returned for array fields referenced only by other holder kinds or not referenced
        // at all.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFieldType()
    {
        // formula fields
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return Msg.getMsg( "ProblemFinder.Rule.FormulaArray.label" );
    }

}
