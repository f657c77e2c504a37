/*
 * Reports a signature form element placed directly in a detail section (type 2) as a warning.
 * findErrors walks every section of the engine and passes each element to check. It stops as soon
 * as check yields a warning, so the list holds at most one entry. check alone decides for each
 * element, using the element's class and its parent section's type.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SignatureForm;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class RuleElementSignatureInDetail extends AbstractRuleElement
{
    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine )
    {
        // Stays empty when the engine is null or when a ReportException ends the walk early; the
        // exception is only logged in debug mode.
        List<ProblemFinderWarning> list = new LinkedList<ProblemFinderWarning>();
        if( engine != null )
        {
            try
            {
                Collection<Section> sections = engine.getSections();
                for( Section section : sections )
                {
                    Element[] elements = section.getElements();
                    for( Element element : elements )
                    {
                        ProblemFinderWarning warn = check( engine, element );
                        if( warn != null )
                        {
                            list.add( warn );
                            // Returning on the first hit means later signature forms in any detail
                            // section produce no further warnings.
                            return list;
                        }
                        if( Thread.currentThread().isInterrupted() )
                        {
                            // An interrupted thread yields null rather than a partial list, so
                            // callers must handle a null result.
                            return null;
                        }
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
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return Msg.getMsg( "ProblemFinder.Rule.SignaturesInDetail.label" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProblemFinderWarning check( Engine engine, Element element )
    {
        // Both tests are needed: the cast below only holds for elements whose parent is a Section,
        // and element kinds other than SignatureForm are never flagged.
        if( element instanceof SignatureForm && element.getParent() instanceof Section )
        {
            Section section = (Section)element.getParent();
            // section type 2 is the detail section
            if( section.getType() == 2 )
            {
                String msg = Msg.getMsg( "ProblemFinder.Rule.SignaturesInDetail.warn" );
                // The same localized text is passed for both text arguments of the warning.
                return new ProblemFinderWarningImpl(element, ProblemFinderWarning.Type.WARNING, this, msg, msg);
            }
        }
        return null;
    }
}
