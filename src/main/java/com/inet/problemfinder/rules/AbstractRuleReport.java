package com.inet.problemfinder.rules;

/**
 * A rule that checks the report as a whole, in {@link #findErrors(com.inet.report.Engine)}. The
 * problem finder runs these rules for ProblemFinder.CHECK_REPORT.
 */
public abstract class AbstractRuleReport extends ProblemFinderRule {
}
