/*
 * Stateless singleton table command that closes the current cell on a TableLayout; ChunkLayouter
 * appends it after any element that was preceded by a filter.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableLayout;

import javax.annotation.Nonnull;

/**
 * Ends a cell.
 *
 */
public class EndCell extends TableLayoutCommand {

    /**
     * Singleton.
     */
    public static final EndCell INSTANCE = new EndCell();


    private EndCell() {
        // singleton
    }


    @Override
    void write( @Nonnull TableLayout out ) throws ReportException {
        out.endCell();
    }


    @Override
    public String toString() {
        return "EndCell";
    }
}
