/*
 * Stateless table command that tells a table layout to begin a new row when written.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableLayout;

import javax.annotation.Nonnull;

public class StartRow extends TableLayoutCommand
{

    public StartRow()
    {
      super();
    }

    @Override
    void write( @Nonnull TableLayout tableWriter ) throws ReportException
    {
        tableWriter.startRow();
    }

}
