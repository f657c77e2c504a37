/*
 * Reports fields whose validation fails and checks the two selection formulas that the engine
 * holds. findErrors lets AbstractRuleField collect per-field results from check, then adds results
 * for getSFField and getGFField through checkFormulaField. check maps a Validity state to WARNING
 * or ERROR and uses the exception's localized text when one is attached. checkFormulaField skips
 * empty formulas and warns when the return type is not boolean. A ReportException from checking
 * becomes a WARNING or an ERROR depending on the sign of its error code.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.Validatable;
import com.inet.report.Validity;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

public class RuleFieldValid extends AbstractRuleField
{

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine )
    {
        // The list from super is appended to, so it must be mutable; a null engine returns it
        // unchanged.
        List<ProblemFinderWarning> list = super.findErrors( engine );

        if( engine == null )
        {
            return list;
        }
        try
        {
            // A ReportException from either getter stops this block and is only logged in debug
            // mode; warnings added before it stay in the list.
            FormulaField sfField = engine.getSFField();
            if( sfField != null )
            {
                ProblemFinderWarning warn = checkFormulaField( engine, sfField );
                if( warn != null )
                {
                    list.add( warn );
                }
            }
            FormulaField gfField = engine.getGFField();
            if( gfField != null )
            {
                ProblemFinderWarning warn = checkFormulaField( engine, gfField );
                if( warn != null )
                {
                    list.add( warn );
                }
            }
        }
        catch( ReportException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Field field )
    {
        ProblemFinderWarning warn = null;

        // Invalid fields
        if( field instanceof Validatable )
        {
            // A null Validity means no problem; states other than WARNING, ERROR and
            // DEPENDING_ERROR also leave warn null.
            Validity validity = ((Validatable)field).validate();
            if( validity != null )
            {
                Validity.States state = validity.getState();
                String fieldName = Msg.getFieldDisplayName( field );
                String msg = Msg.getMsg( "ProblemFinder.Rule.FieldValid.warn", fieldName );
                // When the error data is a ReportException, its localized message replaces the
                // generic text, unless it carries the printed-array code.
                if( validity.getErrorData() instanceof ReportException )
                {
                    ReportException ex = (ReportException)validity.getErrorData();
                    if( ex.getErrorCode() == ReportErrorCode.WarningPrintedArray.getErrorCodeNumber() )
                    {
                        // printed array warnings are not reported by this rule
                        return null;
                    }
                    msg = ex.getLocalizedMessage();
                }
                if( state == Validity.States.WARNING )
                {
                    warn = new ProblemFinderWarningImpl(field, ProblemFinderWarning.Type.WARNING, this, msg, fieldName);
                }
                else if( state == Validity.States.ERROR || state == Validity.States.DEPENDING_ERROR )
                {
                    // DEPENDING_ERROR is reported at the same ERROR level as ERROR.
                    warn = new ProblemFinderWarningImpl(field, ProblemFinderWarning.Type.ERROR, this, msg, fieldName);
                }
            }
        }
        return warn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return Msg.getMsg( "ProblemFinder.Rule.FieldValid.label" );
    }

    /**
     * Expects a FormulaField; the cast throws for any other field type.
     */
    private ProblemFinderWarning checkFormulaField( Engine engine, Field field )
    {
        ProblemFinderWarning warn = null;
        FormulaField formulaField = (FormulaField)field;
        // If isEmpty throws, this stays false and the formula is checked as if it had content.
        boolean isEmpty = false;
        try
        {
            isEmpty = FormulaField.isEmpty( formulaField.getFormula(), formulaField.getSyntax() == 1002,
                engine );
        }
        catch( ReportException e1 )
        {
            // treated as not empty
        }
        if( !isEmpty )
        {
            // Stays null in the message if getFormulaType throws before a name is chosen.
            String fieldName = null;
            try
            {
                // formula type 1 is the record selection formula
                if( formulaField.getFormulaType() == 1 )
                {
                    fieldName = Msg.getMsg( "Record_Selection" ); // found in message file
                }
                else
                {
                    fieldName = Msg.getMsg( "Group_selection_formula" ); // found in message file
                }
                // checkFormula returns the formula's result type; any value but 8 gives a WARNING,
                // while a ReportException goes to the catch block.
                int validationReturnValue = formulaField.checkFormula( formulaField.getFormula(),
                    formulaField.getSyntax() == 1002, formulaField.getNullBehavior() );
                // return type 8 is boolean
                if( validationReturnValue != 8 )
                {
                    warn = new ProblemFinderWarningImpl(field, ProblemFinderWarning.Type.WARNING, this,
                        Msg.getMsg( "ProblemFinder.The_selection_formula_does_not_have_the_return_type_boolean" ), fieldName);
                }
            }
            catch( ReportException ex )
            {
                // The sign of the error code picks the level: e.g. -5 gives WARNING with the
                // .warning text, while 0 or 12 gives ERROR with the .warn text; fix holds this
                // level.
                ProblemFinderWarning.Type fix = (ex.getErrorCode() < 0) ? ProblemFinderWarning.Type.WARNING : ProblemFinderWarning.Type.ERROR;
                String msg = (ex.getErrorCode() < 0) //
                                                        ? Msg.getMsg( "ProblemFinder.Rule.FieldValid.warning",
                                                            fieldName )
                                                        : Msg.getMsg( "ProblemFinder.Rule.FieldValid.warn", fieldName );
                warn = new ProblemFinderWarningImpl(field, fix, this, msg, fieldName);
            }
        }
        return warn;
    }
}
