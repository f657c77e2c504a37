/*
 * Warns about pairs of elements that are exact duplicates: same type, position and size, with
 * neither suppressed nor carrying a suppress formula. AbstractRuleTwoElements supplies the pairs
 * through its findErrors, which this class extends to collapse equal warnings. The attached
 * RemoveElementAction deletes the second element of the pair from its section when triggered.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Section;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;

/**
 * Find overlapping elements
 */
public class RuleElementsOverlap extends AbstractRuleTwoElements
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return Msg.getMsg( "ProblemFinder.Rule.ElementsOverlap.label" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Element e1, Element e2 )
    {
        // All five values must match exactly; an element shifted by a single unit is not reported.
        if( e1.getType() != e2.getType() )
        {
            return null;
        }
        if( e1.getX() != e2.getX() )
        {
            return null;
        }
        if( e1.getY() != e2.getY() )
        {
            return null;
        }
        if( e1.getHeight() != e2.getHeight() )
        {
            return null;
        }
        if( e1.getWidth() != e2.getWidth() )
        {
            return null;
        }
        // do not show, if at least one is suppressed
        if( e1.isSuppress() || e1.getSuppressFormula() != null )
        {
            // Any suppress formula counts here, whatever it would evaluate to.
            return null;
        }
        if( e2.isSuppress() || e2.getSuppressFormula() != null )
        {
            return null;
        }
        String elementName = Msg.getElementDisplayName( e1 );
        String text = Msg.getMsg( "ProblemFinder.Rule.ElementsOverlap.warning", elementName );
        // The warning points at e1 while the fix removes e2, so applying it keeps the element the
        // warning is attached to.
        RemoveElementAction fix = new RemoveElementAction( e2 );
        return new ProblemFinderWarningImpl( e1, ProblemFinderWarning.Type.WARNING, this, text, elementName, fix );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine )
    {
        List<ProblemFinderWarning> result = super.findErrors( engine );
        // filter result, for elements, eliminate possible redudancis (e2, e1) are exchanged
        Set<ProblemFinderWarning> set = new HashSet<ProblemFinderWarning>( result );
        // The list from super is cleared and refilled in place, so it must be mutable; the HashSet
        // drops only warnings equal under ProblemFinderWarning's equals and hashCode and gives no
        // fixed order.
        result.clear();
        result.addAll( set );
        return result;
    }

    private static class RemoveElementAction extends AbstractAction
    {

        private Element element;

        /**
         * @param element the element to remove
         */
        public RemoveElementAction( Element element )
        {
            super( Msg.getMsg( "ProblemFinder.Rule.ElementsOverlap.AutofixDetail" ) );
            this.element = element;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent e )
        {
            // The cast requires the element to still sit directly in a Section when the action
            // runs; the element reference is taken at check time.
            Section section = (Section)element.getParent();
            section.remove( element );
        }

    }
}
