package com.inet.problemfinder.rules;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.AbstractFontElement;
import com.inet.report.Element;
import com.inet.report.Engine;

/**
 * Finds elements that can't grow and are lower than one line of their font, so that their text is
 * cut off.
 */
public class RuleElementFont extends AbstractRuleElement {

  /**
   * {@inheritDoc}
   */
  @Override
  protected ProblemFinderWarning check( Engine engine, Element e ) {
    // Elements that can grow expand to fit their text, and cross tab cells are skipped, so only
    // fixed-height font elements can be reported.
    if( !( e instanceof AbstractFontElement ) || e.isCanGrow() || e.isInCrossTab() ) {
      return null;
    }
    final AbstractFontElement element = (AbstractFontElement)e;
    // the twip size as font size gives the line height in twips
    Font font = new Font( element.getFontName(), element.getFontStyle(), element.getFontSizeTwips() );
    // The JLabel only serves to obtain FontMetrics for the font and is not shown.
    FontMetrics fontMetrics = new JLabel().getFontMetrics( font );
    // The line height is ascent plus descent, without leading.
    final int lineHeight = fontMetrics.getAscent() + fontMetrics.getDescent();
    // A height equal to one line is enough.
    if( element.getHeight() >= lineHeight ) {
      return null;
    }
    // Two alternative fixes are offered: raise the height to the line height measured here, or let
    // the element grow.
    AbstractAction autofix = new AbstractAction( Msg.getMsg( "ProblemFinder.Rule.ElementFont.AutofixDetail" ) ) {
      public void actionPerformed( ActionEvent ev ) {
        element.setHeight( lineHeight );
      }
    };
    AbstractAction autofix2 = new AbstractAction( Msg.getMsg( "ProblemFinder.Rule.ElementFont.AutofixDetail2" ) ) {
      public void actionPerformed( ActionEvent ev ) {
        element.setCanGrow( true );
      }
    };
    String elementName = Msg.getElementDisplayName( element );
    return new ProblemFinderWarningImpl( element, ProblemFinderWarning.Type.WARNING, this,
        Msg.getMsg( "ProblemFinder.Rule.ElementFont.warn", elementName ), elementName, autofix, autofix2 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRuleLabel() {
    return Msg.getMsg( "ProblemFinder.Rule.ElementFont.label" );
  }
}
