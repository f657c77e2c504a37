/*
 * Stateless singleton band operation that, when applied, ends the current band on a FixedLayout;
 * the band level argument is not used.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Marks the end of a band.
 */
public class EndBand extends BandOperation {

    /**
     * Singleton
     */
    public static final EndBand INSTANCE = new EndBand();


    private EndBand() {
        // Singleton
    }


    @Override
    void apply( int bandLevel, @Nonnull FixedLayout layout ) throws ReportException {
        layout.endBand();
    }


    @Nonnull
    @Override
    public String toString() {
        return "EndBand";
    }
}
