/*
 * Flags report elements that measure 30 or less in a dimension and attaches a FixAction that
 * enlarges them. check skips cross tabs and their contents, and treats a line element that ends in
 * another section as spanning. Severity drops to INFO when the element or its parent section is
 * suppressed. For a type 37 line both sides must be small; for other elements the height test runs
 * before the width test, so each element gets at most one warning. FixAction keeps the engine and
 * element from the check call and changes them only when the user triggers it.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractLineElement;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Line;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

/**
 * Ziel ist, zu kleine Elemente zu finden und Vorschlaege zu machen wie man es besser machen koennte.
 */
public class RuleElementToSmall extends AbstractRuleElement
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Element e )
    {
        // Kreuztabellen werden nicht gecheckt. Elemente in Kreuztabellen werden nicht gecheckt.
        if( e instanceof CrossTab || e.isInCrossTab() )
        {
            return null;
        }

        // True only for line elements whose end section is set and differs from the section
        // holding them; such elements are exempt from the line test and the height test, but not
        // from the width test.
        boolean isSectionSpaning = false;
        if (e instanceof AbstractLineElement)
        {
            Section section = ((AbstractLineElement)e).getEndSection();
            if (section != null && section != e.getParent())
            {
                isSectionSpaning = true;
            }
        }

        String elementName = Msg.getElementDisplayName( e );
        Object parent = e.getParent();
        boolean isSuppressed = e.isSuppress();
        if( !isSuppressed && parent instanceof Section )
        {
            isSuppressed = ((Section)parent).isSuppress();
        }
        // Suppressed elements, and elements in a suppressed section, are still reported, but only
        // as INFO.
        final ProblemFinderWarning.Type severity = isSuppressed
            ? ProblemFinderWarning.Type.INFO
            : ProblemFinderWarning.Type.WARNING;
        // element type 37 is a line
        if( e.getType() == 37 )
        {
            if( !isSectionSpaning && e.getHeight() <= 30 && e.getWidth() <= 30 )
            {
                FixAction action = new FixAction( engine, e, true );
                return new ProblemFinderWarningImpl( e, severity, this,
                    Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.warnLine", elementName ), elementName, action );
            }
        }
        else
        {
            // Either the flag or a non-empty can-grow formula exempts the element from the height
            // test; an empty formula string counts as none.
            boolean canGrow = e.isCanGrow()
                || (e.getCanGrowFormula() != null && !e.getCanGrowFormula().isEmpty());
            // Checked before the width, so an element 20 by 20 that cannot grow gets only the
            // height warning and the height fix.
            if( !isSectionSpaning && (!canGrow && e.getHeight() <= 30) )
            {
                FixAction action = new FixAction( engine, e, false );
                return new ProblemFinderWarningImpl( e, severity, this,
                    Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.warnHeight", elementName ), elementName, action );
            }
            // Reached for spanning and growing elements too; for example a 20 wide, 200 high
            // element that cannot grow passes the height test and is flagged here.
            if( e.getWidth() <= 30 )
            {
                FixAction action = new FixAction( engine, e, true );
                return new ProblemFinderWarningImpl( e, severity, this,
                    Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.warnWidth", elementName ), elementName, action );
            }
            return null;
        }
        return null;
    }

    /**
     * Swing action shown with the warning; fixWidth chooses which dimension actionPerformed
     * changes, true for width and false for height.
     */
    private class FixAction extends AbstractAction
    {
        private Element element;
        private boolean fixWidth;
        private Engine engine;

        public FixAction( Engine engine, Element element, boolean fixWidth )
        {
            super( Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.AutofixDetail" ) );
            this.engine = engine;
            this.element = element;
            this.fixWidth = fixWidth;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent e )
        {
            if( fixWidth )
            {
                try
                {
                    element.setWidth( 300 );
                    ReportProperties properties = this.engine.getReportProperties();
                    // Printable width is the paper width minus both margins, e.g. 11906 - 1000 -
                    // 1000 = 9906; an element at x 9700 with width 300 then ends at 10000 and
                    // exceeds it.
                    int maxWidth = properties.getPaperWidth() - properties.getMarginLeft() - properties.getMarginRight();
                    if( element.getX() + element.getWidth() > maxWidth )
                    {
                        // set it back if it goes out of the paper
                        if( element instanceof Line )
                        {
                            element.setX( element.getX() - 300 );
                            ((Line)element).setX2( ((Line)element).getX2() - 300 );
                        }
                    }
                }
                catch( ReportException ex )
                {
                }
            }
            else
            {
                // Fallback height for elements that carry no font settings.
                int heightTwip = 300;
                if( element instanceof AbstractFontElement )
                {
                    Font font = new Font( ((AbstractFontElement)element).getFontName(),
                        ((AbstractFontElement)element).getFontStyle(),
                        ((AbstractFontElement)element).getFontSizeTwips() );
                    // A new JLabel supplies font metrics without a visible component; ascent plus
                    // descent gives the height of one text line in that font.
                    FontMetrics fontMetrics = new JLabel().getFontMetrics( font );
                    heightTwip = fontMetrics.getAscent() + fontMetrics.getDescent();
                }
                element.setHeight( heightTwip );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.label" );
    }

}
