/*
 * Warns about elements in the page footer (section type 4) that have the can-grow flag set, and
 * offers an action that turns growing off. The anonymous action captures the element and changes
 * it only when triggered. Severity drops to INFO when the footer section itself is suppressed.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Section;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Growing Elements in page footer might be a problem. Test if the report contains one.
 */
public class RuleGrowingPagefooterElements extends AbstractRuleElement
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Element element )
    {
        // Every element passed in must have a Section parent; the cast throws otherwise.
        final Section parent = (Section)element.getParent();
        // section type 4 is the page footer
        if( parent.getType() == 4 && element.isCanGrow() )
        {
            // Only the can-grow flag triggers the rule, but the action clears both the flag and
            // the can-grow formula.
            AbstractAction action = new AbstractAction( Msg.getMsg( "ProblemFinder.Rule.PageFooterCanGrow.AutofixDetail" ) )
            {

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    element.setCanGrow( false );
                    element.setCanGrowFormula( null );
                }
            };
            ProblemFinderWarning.Type severity = ProblemFinderWarning.Type.WARNING;
            // Only the section's suppress flag is consulted here, not the element's own.
            if( parent.isSuppress() )
            {
                severity = ProblemFinderWarning.Type.INFO;
            }
            final String elementName = Msg.getElementDisplayName( element );
            String msg = Msg.getMsg( "ProblemFinder.Rule.PageFooterCanGrow.warn", elementName );
            return new ProblemFinderWarningImpl(element, severity, this, msg, elementName, action);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return Msg.getMsg( "ProblemFinder.Rule.PageFooterCanGrow.label" );
    }
}
