package com.inet.report;

import com.inet.report.i18n.Msg;

import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is resposibly for all evaluation of aplications properties during rendering.<br>
 * Properties are associated with form fields during parsing.<br>
 * The methods of this class compute the new values from the form field and the current value.<br>
 * The current values is used to return the appropriate default value.
 */
public class FormulaEvaluator
{

    /**
     * @param formularFieldPropertyValue
     * @param defaultAttribute
     * @param triggerElement
     * @return actual value
     */
    public static String evalStringProperty( FormulaField formularFieldPropertyValue, String defaultAttribute,
            Field triggerElement )
    {
        try
        {
            if( formularFieldPropertyValue != null && formularFieldPropertyValue.getFormula() != null
                && formularFieldPropertyValue.getFormula().length() > 0 )
            {
                Object result = formularFieldPropertyValue.evaluateProperty( triggerElement, defaultAttribute );
                if( formularFieldPropertyValue.getFormulaTree() != null )
                {
                    if( result instanceof String )
                    {
                        return (String)result;
                    }
                    BaseUtils.info( Msg.getMsg( "InvalidFormString", formularFieldPropertyValue, result ) );
                    return defaultAttribute;
                }
                return defaultAttribute;
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        return defaultAttribute;
    }

    /**
     * @param formularFieldPropertyValue
     * @param defaultAttribute
     * @param triggerElement
     * @return actual value
     */
    public static int evalIntegerProperty( FormulaField formularFieldPropertyValue, int defaultAttribute,
            Field triggerElement )
    {
        try
        {
            if( formularFieldPropertyValue != null && formularFieldPropertyValue.getFormula() != null
                && formularFieldPropertyValue.getFormula().length() > 0 )
            {
                Object result = formularFieldPropertyValue.evaluateProperty( triggerElement, new Integer( defaultAttribute ) );
                if( formularFieldPropertyValue.getFormulaTree() != null )
                {
                    // Formel gefunden -> muß einen Wert zurückliefern.
                    if( result == null )
                    {
                        return defaultAttribute;
                    }
                    if( result instanceof Number )
                    {
                        return ((Number)result).intValue();
                    }
                    BaseUtils.info( Msg.getMsg( "InvalidFormInteger", formularFieldPropertyValue, result ) );
                    return defaultAttribute;
                }
                return defaultAttribute;
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        return defaultAttribute;
    }

    /**
     * @param formularFieldPropertyValue
     * @param defaultAttribute
     * @param triggerElement
     * @return actual value
     */
    public static double evalDoubleProperty( FormulaField formularFieldPropertyValue, double defaultAttribute,
            Field triggerElement )
    {
        try
        {
            if( formularFieldPropertyValue != null && formularFieldPropertyValue.getFormula() != null
                && formularFieldPropertyValue.getFormula().length() > 0 )
            {
                Object result = formularFieldPropertyValue.evaluateProperty( triggerElement, new Double( defaultAttribute ) );
                if( formularFieldPropertyValue.getFormulaTree() != null )
                {
                    // Formel gefunden -> muß einen Wert zurückliefern.
                    if( result == null )
                    {
                        return defaultAttribute;
                    }
                    if( result instanceof Number )
                    {
                        return ((Number)result).doubleValue();
                    }
                    BaseUtils.info( Msg.getMsg( "InvalidFormDouble", formularFieldPropertyValue, result ) );
                    return defaultAttribute;
                }
                return defaultAttribute;
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        return defaultAttribute;
    }

    /**
     * @param formularFieldPropertyValue
     * @param defaultAttribute
     * @param triggerElement
     * @return actual value
     */
    public static boolean evalBooleanProperty( FormulaField formularFieldPropertyValue, boolean defaultAttribute,
            Field triggerElement )
    {
        try
        {
            if( formularFieldPropertyValue != null && formularFieldPropertyValue.getFormula() != null
                && formularFieldPropertyValue.getFormula().length() > 0 )
            {
                Object result = formularFieldPropertyValue.evaluateProperty( triggerElement,
                    defaultAttribute ? Boolean.TRUE : Boolean.FALSE );
                if( formularFieldPropertyValue.getFormulaTree() != null )
                {
                    // Formel gefunden -> muß einen Wert zurückliefern.
                    if( result == null )
                    {
                        return false;
                    }
                    if( result instanceof Boolean )
                    {
                        return ((Boolean)result).booleanValue();
                    }
                    if( result instanceof Number )
                    {
                        return ((Number)result).intValue() != 0;
                    }
                    BaseUtils.info( Msg.getMsg( "InvalidFormBoolean", formularFieldPropertyValue, result ) );
                    return defaultAttribute;
                }
                return defaultAttribute;
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        return defaultAttribute;
    }

    /**
     * @param formularFieldPropertyValue
     * @param defaultAttribute
     * @param triggerElement
     * @return actual value
     */
    public static Object evalObjectProperty( FormulaField formularFieldPropertyValue, Object defaultAttribute,
            Field triggerElement )
    {
        try
        {
            if( formularFieldPropertyValue != null && formularFieldPropertyValue.getFormula() != null
                && formularFieldPropertyValue.getFormula().length() > 0 )
            {
                Object result = formularFieldPropertyValue.evaluateProperty( triggerElement, defaultAttribute );
                if( formularFieldPropertyValue.getFormulaTree() != null )
                {
                    return result != null ? result : defaultAttribute;
                }
                return defaultAttribute;
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        return defaultAttribute;
    }

    /**
     * This method can return null, if the property use this formula.
     * @param formularFieldPropertyValue
     * @param defaultAttribute
     * @param triggerElement
     * @return actual value
     */
    public static Object evalObjectPropertyWithNullPossible( FormulaField formularFieldPropertyValue,
            Object defaultAttribute, Field triggerElement )
    {
        try
        {
            if( formularFieldPropertyValue == null || formularFieldPropertyValue.isEmpty() )
            {
                return defaultAttribute;
            }
            Object result = formularFieldPropertyValue.evaluateProperty( triggerElement, defaultAttribute );
            if( formularFieldPropertyValue.getFormulaTree() != null )
            {
                return result;
            }
            return defaultAttribute;
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        return defaultAttribute;
    }

    /**
     * Evaluates the formula field directly.
     * @param formularField the formular field
     * @param triggerField may be null
     * @param defaultAttribute the default attribute if engine has it
     * @return the result of the formula
     * @throws ReportException if the evaluation fails
     */
    public static Object evalField( FormulaField formularField, Field triggerField, Object defaultAttribute )
            throws ReportException
    {
        return formularField.evaluateProperty( triggerField, defaultAttribute );
    }

    /**
     * Evaluates the formula once if its evaluate time is 0 or 2, stores the result and clears the formula.
     * @param formularFieldPropertyValue
     * @param defaultAttribute this attribute will be evaluated
     * @param triggerElement
     * @param fieldConsumer clears the formula field
     * @param attribConsumer saves the calculated value
     * @param <X> the element that has a member field and which will get a update for the formula fild
     */
    public static <X> void evalAfterReadingProperty( @Nullable FormulaField formularFieldPropertyValue,
            boolean defaultAttribute, X triggerElement, @Nonnull BiConsumer<X, FormulaField> fieldConsumer,
            @Nonnull BiConsumer<X, @Nonnull Boolean> attribConsumer ) throws ReportException
    {
        if( formularFieldPropertyValue != null )
        {
            int evaluateTime = formularFieldPropertyValue.getEvaluateTime();
            // Only these two evaluate times are resolved at read time; for other values the
            // formula is kept and both consumers are left uncalled.
            if( evaluateTime == 0 || evaluateTime == 2 )
            {
                // Evaluated without a trigger element, so the formula must not depend on one.
                attribConsumer.accept( triggerElement, evalBooleanProperty( formularFieldPropertyValue, defaultAttribute,
                    null ) );
                // Clearing the formula makes the computed value final; later evaluations see no
                // formula and use the stored attribute.
                fieldConsumer.accept( triggerElement, null ); // the value is fixed now
            }
        }
    }

    /**
     * Evaluates the formula once if its evaluate time is 0 or 2, stores the result and clears the formula.
     * @param formularFieldPropertyValue
     * @param defaultAttribute this attribute will be evaluated
     * @param triggerElement
     * @param fieldConsumer clears the formula field
     * @param attribConsumer saves the calculated value
     * @param <X> the element that has a member field and which will get a update for the formula fild
     */
    public static <X> void evalAfterReadingProperty( @Nullable FormulaField formularFieldPropertyValue,
            int defaultAttribute, X triggerElement, @Nonnull BiConsumer<X, FormulaField> fieldConsumer,
            @Nonnull BiConsumer<X, @Nonnull Integer> attribConsumer ) throws ReportException
    {
        if( formularFieldPropertyValue != null )
        {
            int evaluateTime = formularFieldPropertyValue.getEvaluateTime();
            if( evaluateTime == 0 || evaluateTime == 2 )
            {
                attribConsumer.accept( triggerElement, evalIntegerProperty( formularFieldPropertyValue, defaultAttribute,
                    null ) );
                fieldConsumer.accept( triggerElement, null ); // the value is fixed now
            }
        }
    }

    /**
     * Evaluates the formula once if its evaluate time is 0 or 2, stores the result and clears the formula.
     * @param formularFieldPropertyValue
     * @param defaultAttribute this attribute will be evaluated
     * @param triggerElement
     * @param fieldConsumer clears the formula field
     * @param attribConsumer saves the calculated value
     * @param <X> the element that has a member field and which will get a update for the formula fild
     */
    public static <X> void evalAfterReadingProperty( @Nullable FormulaField formularFieldPropertyValue,
            double defaultAttribute, X triggerElement, @Nonnull BiConsumer<X, FormulaField> fieldConsumer,
            @Nonnull BiConsumer<X, @Nonnull Double> attribConsumer ) throws ReportException
    {
        if( formularFieldPropertyValue != null )
        {
            int evaluateTime = formularFieldPropertyValue.getEvaluateTime();
            if( evaluateTime == 0 || evaluateTime == 2 )
            {
                attribConsumer.accept( triggerElement, evalDoubleProperty( formularFieldPropertyValue,
                    defaultAttribute, null ) );
                fieldConsumer.accept( triggerElement, null ); // the value is fixed now
            }
        }
    }

    /**
     * Evaluates the formula once if its evaluate time is 0 or 2, stores the result and clears the formula.
     * @param formularFieldPropertyValue
     * @param defaultAttribute this attribute will be evaluated
     * @param triggerElement
     * @param fieldConsumer clears the formula field
     * @param attribConsumer saves the calculated value
     * @param <X> the element that has a member field and which will get a update for the formula fild
     */
    public static <X> void evalAfterReadingProperty( @Nullable FormulaField formularFieldPropertyValue,
            @Nullable String defaultAttribute, X triggerElement, @Nonnull BiConsumer<X, FormulaField> fieldConsumer,
            @Nonnull BiConsumer<X, String> attribConsumer ) throws ReportException
    {
        if( formularFieldPropertyValue != null )
        {
            int evaluateTime = formularFieldPropertyValue.getEvaluateTime();
            if( evaluateTime == 0 || evaluateTime == 2 )
            {
                attribConsumer.accept( triggerElement, evalStringProperty( formularFieldPropertyValue, defaultAttribute,
                    null ) );
                fieldConsumer.accept( triggerElement, null ); // the value is fixed now
            }
        }
    }

}
