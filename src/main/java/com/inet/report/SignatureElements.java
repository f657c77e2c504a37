package com.inet.report;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.renderer.base.TextElementRenderer;
import com.inet.report.renderer.pdf.model.PdfDateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper to compute the elements to draw the elements of a certificate display.
 */
public class SignatureElements
{

    /**
     * Build the elements to draw the certificate data.
     * 
     * @param signatureForm the signature field
     * @param renderer the report
     * @return the text elements to draw
     */
    public static List<TextElementRenderer> buildSignatureElements( SignatureForm signatureForm, ReportRenderer<?> renderer )
    {
        // Loads the certificate data before any getter below reads it, so the subject name,
        // reason, location and date come from the current certificate.
        signatureForm.loadCertificateData();
        List<TextElementRenderer> results = new ArrayList<TextElementRenderer>();

        // The signature field is assumed to sit directly in a Section; any other parent makes this
        // cast throw a ClassCastException.
        Section section = (Section)signatureForm.getParent();
        Text textElementSubjectName = null;
        Text textElementCertData = null;
        int space = 20;

        boolean showLabels = signatureForm.getWriteCertificateLabels();

        if( signatureForm.getShowSubjectName() )
        {
            String subjectName = signatureForm.getCertificateSubjectName();
            // A blank or whitespace-only subject name produces no subject element at all, so later
            // layout treats the field as holding certificate data only.
            if( subjectName != null && subjectName.trim().length() != 0 )
            {
                textElementSubjectName = new Text( renderer, section );
                addSignatureLine( textElementSubjectName, subjectName, "", showLabels );
            }
        }
        textElementCertData = new Text( renderer, section );
        // Text does not set the paragraphs of text itself and needs it to work on ...
        textElementCertData.paragraphs = new Paragraph[0];

        if( signatureForm.getWriteCertificateSubjectName() )
        {
            addSignatureLine( textElementCertData, signatureForm.getCertificateSubjectName(), signatureForm.getSubjectNameLabel() + ' ', showLabels );

        }
        if( signatureForm.getWriteCertificateDistinguishedName() )
        {
            addSignatureLine( textElementCertData, signatureForm.getCertificateDistinguishedName(), "DN: ", showLabels );
        }
        if( signatureForm.getWriteCertificateReason() )
        {
            String reason = signatureForm.getCertificateReason();
            String label = signatureForm.getReasonLabel();
            addSignatureLine( textElementCertData, reason, label, showLabels );
        }
        if( signatureForm.getWriteCertificateLocation() )
        {
            String location = signatureForm.getCertificateLocation();
            String label = signatureForm.getLocationLabel();
            addSignatureLine( textElementCertData, location, label, showLabels );
        }
        if( signatureForm.getWriteCertificateDate() )
        {
            String date;
            try
            {
                // The engine's print date is used so the shown date matches the report; if it
                // cannot be read, the current time is used instead.
                date = PdfDateFormatter.format( renderer.getEngine().getPrintDate(), true );
            }
            catch( ReportException e )
            {
                date = PdfDateFormatter.format( new Date(), true );
            }
            String label = signatureForm.getDateLabel();
            addSignatureLine( textElementCertData, date, label, showLabels );
        }

        // Each optional line is skipped when its value is null or blank, so every flag can be set
        // and this element can still end up empty.
        if( textElementCertData.paragraphs.length == 0 )
        {
            // no value was written, so no element is set.
            textElementCertData = null;
        }
        // The values are in twips with a 20 twip margin. For example, a width of 4000 gives
        // elementWidth 3960 and a half width (named elementHeight) of 1960.
        int elementWidth = signatureForm.getWidth() - 2 * space;
        int elementHeight = signatureForm.getWidth() / 2 - 2 * space;
        // The names do not match their use: posLeftX and posUpY feed y and height, while posDownY
        // and posRightX feed x. The positions are in the section, inside the signature field.
        int posUpY = signatureForm.getHeight() - 4 * space;
        int posLeftX = signatureForm.getY() + 2 * space;
        int posDownY = signatureForm.getX() + 1 * space;
        int posRightX = signatureForm.getX() + signatureForm.getWidth() / 2 + space;

        if( textElementCertData != null )
        {
            textElementCertData.y = posLeftX;
            textElementCertData.height = posUpY;
            // The half width is used when the field is split, either because both texts exist or
            // because dividing is forced.
            if( textElementSubjectName != null || signatureForm.getDivideField() )
            {
                textElementCertData.width = elementHeight;
            }
            else
            {
                textElementCertData.width = elementWidth;
            }
            // A narrow field can make the computed width zero or negative; such an element is
            // dropped and only reported in debug mode.
            if( textElementCertData.getWidth() > 0 )
            {
                results.add( new TextElementRenderer( null, textElementCertData ) );
            }
            else
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug(
                            "pdf signature: certificate details can not be shown because the size is too small: "
                                    + textElementCertData.getWidth() + " x " + textElementCertData.getHeight()
                                    + " twips" );
                }
            }
        }
        if( textElementSubjectName != null )
        {
            textElementSubjectName.y = posLeftX;
            textElementSubjectName.height = posUpY;
            if( textElementCertData != null || signatureForm.getDivideField() )
            {
                textElementSubjectName.width = elementHeight;
            }
            else
            {
                textElementSubjectName.width = elementWidth;
            }
            if( textElementSubjectName.getWidth() > 0 && textElementSubjectName.getHeight() > 0 )
            {
                results.add( new TextElementRenderer( null, textElementSubjectName ) );
            }
            else
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "pdf signature: subject name can not be shown because the size is too small: "
                            + textElementSubjectName.getWidth() + " x " + textElementSubjectName.getHeight()
                            + " twips" );
                }
            }
        }
        // set the order of the elements
        if( textElementSubjectName != null )
        {
            if( signatureForm.getTextPosition() == 0 )
            {
                // the subject name comes first, the certificate data second
                textElementSubjectName.x = posDownY;
                if( textElementCertData != null )
                {
                    textElementCertData.x = posRightX;
                }
            }
            else
            {
                // When the subject name comes second, it moves to the right half only if there is
                // a split. Otherwise it keeps the left margin so the whole width stays usable.
                if( textElementCertData != null || signatureForm.getDivideField() )
                {
                    // text is in the second part of the field
                    textElementSubjectName.x = posRightX;
                    if( textElementCertData != null )
                    {
                        textElementCertData.x = posDownY;
                    }
                }
                else
                {
                    textElementSubjectName.x = posDownY;
                }
            }
        }
        else
        {
            if( textElementCertData != null )
            {
                // With no subject name, the certificate data moves to the right half only when the
                // field is divided and text position is 0, leaving the left half empty.
                if( signatureForm.getDivideField() && signatureForm.getTextPosition() == 0 )
                {
                    textElementCertData.x = posRightX;
                }
                else
                {
                    textElementCertData.x = posDownY;
                }
            }
        }
        return results;
    }

    /**
     * Add a Signature line to the certificate text paragraph.
     * 
     * @param textElement the text to modify
     * @param value the value to add
     * @param label the label of the value
     * @param showLabel flag if the label should also written
     */
    private static void addSignatureLine( Text textElement, String value, String label, boolean showLabel )
    {
        // Null or blank values add no paragraph, which keeps the empty-element check in
        // buildSignatureElements valid.
        if( value == null || value.trim().length() == 0 )
        {
            return;
        }
        Paragraph para = textElement.addParagraph();
        // The label is joined to the value with no separator; callers add a trailing space to the
        // label when one is needed.
        TextPart textPart = para.addTextPart( showLabel ? label + value : value );
        textPart.setFontName( "SansSerif" );
        textPart.setFontStyle( 0 );
    }

    /**
     * Scale the size of all text parts down to make the size of the text relative to the height of the text.
     * 
     * @param element the element to scale
     * @param report the report which contains the element
     * @throws ReportException if the height could not be evaluated
     */
    public static void scaleTextFonts( Element element, ReportRenderer<?> report ) throws ReportException
    {
        // The height comes from the evaluator, so a height formula is taken into account; the
        // result is then cut down to whole points.
        ElementValueEvaluator evalValueHelper = new ElementValueEvaluator( report, element, 0 );
        // round down to whole points (20 twips)
        int refHeight = evalValueHelper.evalHeight( element ) / 20 * 20;

        switch( element.getType() )
        {
            // Only elements of type 35, which are cast to Text, are rescaled; all other types pass
            // through unchanged.
            case 35:

                Text fieldTextSubject = (Text)element;
                // that prevents overflow in x direction
                fieldTextSubject.setWidth( fieldTextSubject.getWidth() - 20 );
                Paragraph[] paras = fieldTextSubject.paragraphs;
                refHeight = fitFontSize( paras, refHeight, fieldTextSubject.getWidth(), report );
                for( int i = 0; i < paras.length; i++ )
                {
                    AbstractFontElement[] parts = paras[i].parts;
                    for( int j = 0; j < parts.length; j++ )
                    {
                        AbstractFontElement part = parts[j];
                        if( part == null )
                        {
                            continue;
                        }
                        // The formula is cleared so the fixed size set next is not overridden when
                        // the formula is evaluated.
                        part.setFontSizeFormula( null );
                        part.setFontSizeTwips( refHeight );
                        // maybe setting the font size made the font context invalid
                        String fontName = part.bookmark;
                        // The font context is rebuilt from a SansSerif layout at the new size,
                        // with the part's bookmark passed as the font name.
                        FontLayout layout = report.getFontLayoutByName( "SansSerif", 0, refHeight, fontName );
                        part.setFontContext( new FontContext( layout, 0, 0 ) );
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the font size at which the paragraphs, one line each, fit into the height and the width of their element.
     *
     * @param paras the paragraphs of the text
     * @param height the height of the element, the largest font size
     * @param width the width of the element
     * @param report the report which contains the element
     * @return the font size in twips, rounded down to whole points
     */
    private static int fitFontSize( Paragraph[] paras, int height, int width, ReportRenderer<?> report )
    {
        String[] lines = new String[paras.length];
        for( int i = 0; i < paras.length; i++ )
        {
            lines[i] = "";
            for( AbstractFontElement part : paras[i].parts )
            {
                if( part instanceof TextPart )
                {
                    lines[i] += ( (TextPart)part ).getText();
                }
            }
        }
        FontLayout layout = report.getFontLayoutByName( "SansSerif", 0, height, String.join( "", lines ) );
        int lineHeight = layout.getAscent() + layout.getDescent() + layout.getLeading();
        double scale = paras.length == 0 ? 1 : Math.min( 1, (double)height / ( lineHeight * paras.length ) );
        for( String line : lines )
        {
            int textWidth = layout.stringWidth( line );
            if( textWidth > 0 )
            {
                scale = Math.min( scale, (double)width / textWidth );
            }
        }
        return (int)( height * scale ) / 20 * 20;
    }

}
