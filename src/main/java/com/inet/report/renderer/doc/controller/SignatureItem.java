package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

import javax.annotation.Nonnull;

/**
 * Writes the positional info, the adornment and the certificate info for a signature field.
 */
public class SignatureItem extends LayoutOp
{

    private final int x;

    private final int width;

    private final int height;

    private final int y;

    private final CertificateInfo certificateInfo;

    private final Adornment adornment;

    /**
     * Creates a new signature item.
     * @param x the x of the signature
     * @param y the y of the signature
     * @param width the width of the signature
     * @param height the height of the signature
     * @param adornment the current adornment
     * @param certificateInfo the certificate info
     */
    public SignatureItem( int x, int y, int width, int height, Adornment adornment, CertificateInfo certificateInfo )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.certificateInfo = certificateInfo;
    }

    /**
     * All values are final and set in the constructor, so every write passes the same arguments.
     * The order is x, y, width, height, which differs from the field order.
     */
    @Override
    void write( @Nonnull FixedLayout layout ) throws ReportException
    {
        layout.startSignature( x, y, width, height, adornment, certificateInfo );
    }
}
