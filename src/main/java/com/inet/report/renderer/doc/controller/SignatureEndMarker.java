package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Ends the signature field that a signature item started.
 */
final class SignatureEndMarker extends LayoutOp
{

    static final SignatureEndMarker INSTANCE = new SignatureEndMarker();

    private SignatureEndMarker()
    {
        // singleton
    }

    @Override
    void write( @Nonnull FixedLayout layout ) throws ReportException
    {
        // Pairs with the signature item before it. Only a fixed layout receives this call; other
        // layouts skip the item.
        layout.endSignature();
    }

    @Override
    public String toString()
    {
        return "SignatureEndMarker";
    }
}
