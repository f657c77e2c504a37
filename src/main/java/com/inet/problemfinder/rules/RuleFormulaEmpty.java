/*
 * Warns about each formula field whose formula is empty, naming the field by its own name in the
 * message. getFieldType returns 1, the formula field type, and check casts every field it receives
 * to FormulaField, so it depends on getting only those.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;

/**
 * Test if the report contains a empty formula.
 */
public class RuleFormulaEmpty extends AbstractRuleField
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Field field )
    {
        ProblemFinderWarning warn = null;
        // Throws ClassCastException for a field that is not a FormulaField.
        FormulaField ff = (FormulaField)field;
        if( ff.isEmpty() )
        {
            String fieldName = ff.getName();
            String msg = Msg.getMsg( "ProblemFinder.Rule.FormulaEmpty.warn", fieldName );
            warn = new ProblemFinderWarningImpl(ff, ProblemFinderWarning.Type.WARNING, this, msg, fieldName);
        }
        return warn;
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
        return Msg.getMsg( "ProblemFinder.Rule.FormulaEmpty.label" );
    }

}
