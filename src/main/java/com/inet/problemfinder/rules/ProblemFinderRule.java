package com.inet.problemfinder.rules;

import java.util.List;
import java.util.Properties;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.Engine;

/**
 * A rule of the problem finder. It checks one engine and returns the problems it found.
 */
public abstract class ProblemFinderRule {

  /**
   * Check the engine with this rule.
   * 
   * @param engine the engine to check
   * @param userProperties the properties of the current user, can be null; the rules check the
   *          report design alone and do not depend on them
   * @return the warnings found, or null if the check was interrupted
   */
  public List<ProblemFinderWarning> findErrors( Engine engine, Properties userProperties ) {
    // The user properties are ignored by default. A rule that needs them must override this
    // method.
    return findErrors( engine );
  }

  /**
   * Check the engine with this rule.
   * 
   * @param engine the engine to check
   * @return the warnings found, or null if the check was interrupted
   */
  public abstract List<ProblemFinderWarning> findErrors( Engine engine );

  /**
   * The display label of this rule
   * 
   * @return the label
   */
  public abstract String getRuleLabel();
}
