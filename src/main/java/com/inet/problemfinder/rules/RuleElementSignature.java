package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.SignatureForm;

/**
 * Finds signature forms while no valid certificate is configured: they are rendered empty.
 */
public class RuleElementSignature extends AbstractRuleElement {

  /**
   * {@inheritDoc}
   */
  @Override
  protected ProblemFinderWarning check( Engine engine, Element element ) {
    // As long as no certificate factory is set, every signature form gets its own warning. No
    // autofix is offered because the cause lies outside the report.
    if( element instanceof SignatureForm && RDC.getCertificateFactory() == null ) {
      String elementName = Msg.getElementDisplayName( element );
      return new ProblemFinderWarningImpl( element, ProblemFinderWarning.Type.WARNING, this,
          Msg.getMsg( "ProblemFinder.Rule.Signature.warn", elementName ), elementName );
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRuleLabel() {
    return Msg.getMsg( "ProblemFinder.Rule.Signature.label" );
  }
}
