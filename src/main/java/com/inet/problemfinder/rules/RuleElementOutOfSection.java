package com.inet.problemfinder.rules;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.AbstractLineElement;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Section;

/**
 * Finds elements that lie partly or wholly outside of their section: left of or above it, right
 * of its width or below its height.
 */
public class RuleElementOutOfSection extends AbstractRuleElement {

  /**
   * {@inheritDoc}
   */
  @Override
  protected ProblemFinderWarning check( Engine engine, Element e ) {
    // Elements whose parent is not a Section are not checked against section bounds.
    if( !( e.getParent() instanceof Section ) || e instanceof AbstractLineElement ) {
      // lines may span sections and are checked with their end section
      return null;
    }
    final Element element = e;
    final Section section = (Section)e.getParent();
    // Touching the right or bottom edge exactly still counts as inside.
    if( element.getX() >= 0 && element.getY() >= 0 && element.getX() + element.getWidth() <= section.getWidth()
        && element.getY() + element.getHeight() <= section.getHeight() ) {
      return null;
    }
    AbstractAction autofix = new AbstractAction( Msg.getMsg( "ProblemFinder.Rule.ElementOutOfSection.AutofixDetail" ) ) {
      public void actionPerformed( ActionEvent ev ) {
        // Clamps the position so the element ends inside the section. For example, section width
        // 1000 with x 900 and width 300 gives x 700. If the element is wider than the section,
        // min() turns negative and max() pulls x to 0.
        element.setX( Math.max( 0, Math.min( element.getX(), section.getWidth() - element.getWidth() ) ) );
        element.setY( Math.max( 0, Math.min( element.getY(), section.getHeight() - element.getHeight() ) ) );
        // The position is clamped first, using the old size. Shrinking afterwards keeps x or y at
        // 0, so the element then fits. For example, width 1200 in a 1000 section gives x 0, then
        // width 1000.
        if( element.getWidth() > section.getWidth() ) {
          element.setWidth( section.getWidth() );
        }
        if( element.getHeight() > section.getHeight() ) {
          element.setHeight( section.getHeight() );
        }
      }
    };
    String elementName = Msg.getElementDisplayName( element );
    return new ProblemFinderWarningImpl( element, ProblemFinderWarning.Type.WARNING, this,
        Msg.getMsg( "ProblemFinder.Rule.ElementOutOfSection.warn", elementName ), elementName, autofix );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRuleLabel() {
    return Msg.getMsg( "ProblemFinder.Rule.ElementOutOfSection.label" );
  }
}
