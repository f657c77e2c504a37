package com.inet.report;

import com.inet.report.formula.FormulaOptions;

/**
 * The base of the report renderers: the design of one report or subreport with the state that rendering shares
 * between the renderers of a report.
 *
 * @param <T> the type of the renderer of the parent report
 */
public abstract class RendererBase<T extends ReportRenderer<?>> extends ReportBase {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a renderer base.
     * @param parent the renderer of the parent report, null for a main report
     * @param formulaOptions the options of the formulas
     */
    RendererBase( ReportRenderer<?> parent, FormulaOptions formulaOptions ) {
        super( parent, formulaOptions );
    }
}
