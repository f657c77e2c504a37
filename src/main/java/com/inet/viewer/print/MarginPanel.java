/*
 * Lets the user edit the four page margins and a form-print option, and writes them into the
 * dialog's shared print request attribute set as a FormPrint flag and a MediaPrintableArea. Enter
 * or focus loss in a margin field runs applyMargins, which turns the values shown for the current
 * orientation into paper (portrait) coordinates. setMargins then checks them against the paper
 * size and the printer's supported printable area and stores them. showMargins turns the stored
 * values back for display. The saved* fields carry the last accepted margins between these calls,
 * and refresh rebuilds everything after attributes change elsewhere, such as a new media
 * selection.
 */
package com.inet.viewer.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.NumberFormatter;

/**
 * This panel contains the special fields for the Vcb_formprint checkbox and the margin fields
 * 
 */
class MarginPanel extends JPanel implements ActionListener, FocusListener {

    /**
     * Owner of the shared attribute set, print service and doc flavor that every margin
     * calculation reads and writes.
     */
    private final PrintOptionsDialog dialog;

    private JCheckBox formPrintCheckBox;
    private JFormattedTextField topMarginField;
    private JFormattedTextField bottomMarginField;
    private JFormattedTextField leftMarginField;
    private JFormattedTextField rightMarginField;
    /**
     * Either Size2DSyntax.MM or, otherwise, inches; it is used for field formatting, labels, every
     * getX/getY call and the stored MediaPrintableArea.
     */
    private final int units;

    /**
     * Last margins accepted by setMargins, always in paper (portrait) coordinates; null until the
     * first successful call, and used as the fallback when negative margins are passed.
     */
    private Float savedTop;
    private Float savedRight;
    private Float savedLeft;
    private Float savedBottom;

    /**
     * Creates a new instance of MarginPanel
     * 
     * @param dialog the dialog
     */
    MarginPanel( PrintOptionsDialog dialog ) {
        this.dialog = dialog;
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.insets = PrintOptionsDialog.defaultInsets;
        setLayout( layout );
        setBorder( BorderFactory.createTitledBorder( this.dialog.getMsg( "border.margins" ) ) ); //$NON-NLS-1$
        units = PrintOptionsDialog.getUnits();
        DecimalFormat segmentFormat;
        String unitsName;
        // Millimetres allow three integer digits and inches two, so the same paper needs a wider
        // field in mm; both keep one or two fraction digits, so 3 is shown as "3.0" and 12.345 as
        // "12.35".
        if( units == Size2DSyntax.MM ) {
            segmentFormat = new DecimalFormat( "###.##" ); //$NON-NLS-1$
            segmentFormat.setMaximumIntegerDigits( 3 );
            unitsName = this.dialog.getMsg( "label.millimetres" ); //$NON-NLS-1$
        } else {
            segmentFormat = new DecimalFormat( "##.##" ); //$NON-NLS-1$
            segmentFormat.setMaximumIntegerDigits( 2 );
            unitsName = this.dialog.getMsg( "label.inches" ); //$NON-NLS-1$
        }
        segmentFormat.setMinimumFractionDigits( 1 );
        segmentFormat.setMaximumFractionDigits( 2 );
        segmentFormat.setMinimumIntegerDigits( 1 );
        segmentFormat.setParseIntegerOnly( false );
        segmentFormat.setDecimalSeparatorAlwaysShown( true );

        NumberFormatter marginsFormatter = new NumberFormatter( segmentFormat );
        marginsFormatter.setMinimum( new Float( 0.0f ) );
        marginsFormatter.setMaximum( new Float( 999.0f ) );
        marginsFormatter.setAllowsInvalid( true );
        marginsFormatter.setCommitsOnValidEdit( true );

        // The panel is the checkbox's ActionListener, so clicks reach actionPerformed and then
        // toggleFormPrint.
        formPrintCheckBox = PrintOptionsDialog.createCheckBox( "checkbox.formprint", this.dialog.getMsg( "checkbox.formprint" ), this.dialog.getMnemonic( "checkbox.formprint.mnemonic" ), this );
        formPrintCheckBox.setName( "Vcb_formprint" );
        leftMarginField = new JFormattedTextField( marginsFormatter );
        leftMarginField.setName( "Vtf_leftMarginField" );
        // Focus loss and Enter both end in applyMargins, so a typed margin reaches the attributes
        // either way; the same wiring repeats for the other three fields.
        leftMarginField.addFocusListener( this );
        leftMarginField.addActionListener( this );
        leftMarginField.getAccessibleContext().setAccessibleName( this.dialog.getMsg( "label.leftmargin" ) );
        rightMarginField = new JFormattedTextField( marginsFormatter );
        rightMarginField.setName( "Vtf_rightMarginField" );
        rightMarginField.addFocusListener( this );
        rightMarginField.addActionListener( this );
        rightMarginField.getAccessibleContext().setAccessibleName( this.dialog.getMsg( "label.rightmargin" ) );
        topMarginField = new JFormattedTextField( marginsFormatter );
        topMarginField.setName( "Vtf_topMarginField" );
        topMarginField.addFocusListener( this );
        topMarginField.addActionListener( this );
        topMarginField.getAccessibleContext().setAccessibleName( this.dialog.getMsg( "label.topmargin" ) );
        bottomMarginField = new JFormattedTextField( marginsFormatter );
        bottomMarginField.setName( "Vtf_bottomMarginField" );
        bottomMarginField.addFocusListener( this );
        bottomMarginField.addActionListener( this );
        bottomMarginField.getAccessibleContext().setAccessibleName( this.dialog.getMsg( "label.bottommargin" ) );

        // REMAINDER ends a grid row and RELATIVE takes the next-to-last cell, giving two columns:
        // checkbox row, spacer, left/right labels, left/right fields, spacer, top/bottom labels,
        // top/bottom fields.
        c.gridwidth = GridBagConstraints.REMAINDER;
        PrintOptionsDialog.addComponent( formPrintCheckBox, this, layout, c );
        PrintOptionsDialog.addComponent( new JPanel(), this, layout, c );

        c.gridwidth = GridBagConstraints.RELATIVE;
        JLabel leftLabel = new JLabel( this.dialog.getMsg( "label.leftmargin" ) + " " + unitsName, SwingConstants.LEADING ); //$NON-NLS-1$
        leftLabel.setDisplayedMnemonic( this.dialog.getMnemonic( "label.leftmargin.mnemonic" ) );
        leftLabel.setLabelFor( leftMarginField );
        PrintOptionsDialog.addComponent( leftLabel, this, layout, c );
        c.gridwidth = GridBagConstraints.REMAINDER;
        JLabel rightLabel = new JLabel( this.dialog.getMsg( "label.rightmargin" ) + " " + unitsName, SwingConstants.LEADING ); //$NON-NLS-1$
        rightLabel.setDisplayedMnemonic( this.dialog.getMnemonic( "label.rightmargin.mnemonic" ) );
        rightLabel.setLabelFor( rightMarginField );
        PrintOptionsDialog.addComponent( rightLabel, this, layout, c );
        c.gridwidth = GridBagConstraints.RELATIVE;
        PrintOptionsDialog.addComponent( leftMarginField, this, layout, c );
        c.gridwidth = GridBagConstraints.REMAINDER;
        PrintOptionsDialog.addComponent( rightMarginField, this, layout, c );
        PrintOptionsDialog.addComponent( new JPanel(), this, layout, c );
        c.gridwidth = GridBagConstraints.RELATIVE;
        JLabel topLabel = new JLabel( this.dialog.getMsg( "label.topmargin" ) + " " + unitsName, SwingConstants.LEADING ); //$NON-NLS-1$
        topLabel.setDisplayedMnemonic( this.dialog.getMnemonic( "label.topmargin.mnemonic" ) );
        topLabel.setLabelFor( topMarginField );
        PrintOptionsDialog.addComponent( topLabel, this, layout, c );
        c.gridwidth = GridBagConstraints.REMAINDER;
        JLabel bottomLabel = new JLabel( this.dialog.getMsg( "label.bottommargin" ) + " " + unitsName, SwingConstants.LEADING ); //$NON-NLS-1$
        bottomLabel.setDisplayedMnemonic( this.dialog.getMnemonic( "label.bottommargin.mnemonic" ) );
        bottomLabel.setLabelFor( bottomMarginField );
        PrintOptionsDialog.addComponent( bottomLabel, this, layout, c );
        c.gridwidth = GridBagConstraints.RELATIVE;
        PrintOptionsDialog.addComponent( topMarginField, this, layout, c );
        c.gridwidth = GridBagConstraints.REMAINDER;
        PrintOptionsDialog.addComponent( bottomMarginField, this, layout, c );
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( java.awt.event.ActionEvent e ) {
        // The checkbox toggles form print; any other source is one of the margin fields.
        if( e.getSource() == formPrintCheckBox ) {
            toggleFormPrint();
        } else {
            applyMargins();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void focusLost( FocusEvent fe ) {
        // Leaving a field commits its margin, even without pressing Enter.
        applyMargins();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void focusGained( FocusEvent fe ) {
    }

    /**
     * Adds or removes the form print attribute and enables or disables the right and bottom margin fields
     */
    void toggleFormPrint() {
        // With form print on, one margin per axis is derived in setMargins; after showMargins
        // rotates them back for display, the derived ones are always in the right and bottom
        // fields, so these two are locked.
        if( formPrintCheckBox.isSelected() ) {
            dialog.attributes.add( new FormPrint() );
            rightMarginField.setEnabled( false );
            bottomMarginField.setEnabled( false );
        } else {
            dialog.attributes.remove( new FormPrint() );
            rightMarginField.setEnabled( true );
            bottomMarginField.setEnabled( true );
        }
    }

    /**
     * Applies the margins from the text fields to the printable area
     */
    void applyMargins() {
        // The values are as shown on screen, in the current orientation, not yet in paper
        // coordinates.
        float left = ((Float)leftMarginField.getValue()).floatValue();
        float right = ((Float)rightMarginField.getValue()).floatValue();
        float top = ((Float)topMarginField.getValue()).floatValue();
        float bottom = ((Float)bottomMarginField.getValue()).floatValue();

        // Portrait, or no orientation from the attributes or the printer, leaves the values
        // unchanged.
        OrientationRequested orientation = getOrientation();
        float temp;
        // Inverse of the mapping in showMargins; e.g. landscape fields left=1, top=2, right=3,
        // bottom=4 become paper left=2, top=3, right=4, bottom=1.
        if( orientation == OrientationRequested.REVERSE_PORTRAIT ) {
            // Margins are reversed
            temp = left;
            left = right;
            right = temp;
            temp = top;
            top = bottom;
            bottom = temp;
        } else if( orientation == OrientationRequested.LANDSCAPE ) {
            // top=right, right=bottom, bottom=left, left=top
            temp = left;
            left = top;
            top = right;
            right = bottom;
            bottom = temp;
        } else if( orientation == OrientationRequested.REVERSE_LANDSCAPE ) {
            // top=left, right=top, bottom=right, left=bottom
            temp = left;
            left = bottom;
            bottom = right;
            right = top;
            top = temp;
        }

        // set the margins from the GUI
        setMargins( left, right, top, bottom );

        // show the new values
        showMargins( orientation );
    }

    /**
     * Sets the printable area from the given margins. If any margin is negative, the saved margins or the current
     * printable area are used instead.
     * 
     * @param left the left margin
     * @param right the right margin
     * @param top the top margin
     * @param bottom the bottom margin
     */
    void setMargins( float left, float right, float top, float bottom ) {
        Class<MediaPrintableArea> mediaPrintableAreaClass = MediaPrintableArea.class;
        // The current printable area, from the request or else the printer default, feeds the
        // fallback margins and the form-print derivation.
        MediaPrintableArea mpa = (MediaPrintableArea)dialog.attributes.get( mediaPrintableAreaClass );
        if( mpa == null ) {
            mpa = (MediaPrintableArea)dialog.printService.getDefaultAttributeValue( mediaPrintableAreaClass );
        }
        MediaPrintableArea spa = null;
        MediaSize mediaSize = null;
        Class<Media> mediaClass = Media.class;
        // Only a MediaSizeName yields a paper size; a tray or other Media value falls back to the
        // printer's default media.
        Media media = (Media)dialog.attributes.get( mediaClass );
        if( media == null || !(media instanceof MediaSizeName) ) {
            media = (Media)dialog.printService.getDefaultAttributeValue( mediaClass );
        }
        if( media != null && media instanceof MediaSizeName ) {
            mediaSize = MediaSize.getMediaSizeForName( (MediaSizeName)media );
        }
        if( mediaSize == null ) {
            // When no size is known, the paper is 8.5 x 11 inches, converted to the panel's units
            // below.
            mediaSize = new MediaSize( 8.5f, 11f, Size2DSyntax.INCH ); // US-Letter
        }
        if( media != null ) {
            // A copy of the request plus this media asks the printer which printable areas it
            // supports, without changing dialog.attributes; the first entry sets the minimum
            // margins.
            PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet( dialog.attributes );
            attributes.add( media );
            Object val = dialog.printService.getSupportedAttributeValues( mediaPrintableAreaClass, dialog.docFlavor, attributes );
            if( val instanceof MediaPrintableArea[] && ((MediaPrintableArea[])val).length > 0 ) {
                spa = ((MediaPrintableArea[])val)[0];
            }
        }
        if( spa == null ) {
            // With no printer limit, the whole sheet counts as printable, so the minimum margins
            // are zero.
            spa = new MediaPrintableArea( 0.0f, 0.0f, mediaSize.getX( units ), mediaSize.getY( units ), units );
        }
        float paperWidth = mediaSize.getX( units );
        float paperHeight = mediaSize.getY( units );
        boolean formPrint = dialog.attributes.get( FormPrint.class ) != null;
        // Any negative value (refresh passes -1 for all four) means "recompute": the saved margins
        // if all four exist, else those implied by the current area, e.g. Letter 8.5 in wide with
        // area x=0.25, width=8.0 gives left 0.25 and right 8.5-0.25-8.0=0.25.
        if( left < 0 || right < 0 || top < 0 || bottom < 0 ) {
            if( savedLeft != null && savedRight != null && savedTop != null && savedBottom != null ) {
                left = savedLeft.floatValue();
                top = savedTop.floatValue();
                right = savedRight.floatValue();
                bottom = savedBottom.floatValue();
            } else {
                left = mpa.getX( units );
                top = mpa.getY( units );
                right = paperWidth - left - mpa.getWidth( units );
                bottom = paperHeight - top - mpa.getHeight( units );
            }
        }
        if( !formPrint ) {
            // don't let margins get smaller than the printer's supported printable area
            float sml = spa.getX( units );
            float smr = paperWidth - sml - spa.getWidth( units );
            float smt = spa.getY( units );
            float smb = paperHeight - smt - spa.getHeight( units );
            if( left < sml ) {
                left = sml;
            }
            if( top < smt ) {
                top = smt;
            }
            if( right < smr ) {
                right = smr;
            }
            if( bottom < smb ) {
                bottom = smb;
            }
        } else {
            // Form print keeps the current printable area's size and recomputes one margin per
            // axis from the other, which margin depending on orientation; e.g. portrait, paper 8.5
            // wide, area width 8.0, left 0.5 gives right 8.5-8.0-0.5=0.0.
            OrientationRequested orientation = getOrientation();
            if( orientation == OrientationRequested.PORTRAIT ) {
                right = paperWidth - mpa.getWidth( units ) - left;
                bottom = paperHeight - mpa.getHeight( units ) - top;
            } else if( orientation == OrientationRequested.REVERSE_PORTRAIT ) {
                left = paperWidth - mpa.getWidth( units ) - right;
                top = paperHeight - mpa.getHeight( units ) - bottom;
            } else if( orientation == OrientationRequested.LANDSCAPE ) {
                right = paperWidth - mpa.getWidth( units ) - left;
                top = paperHeight - mpa.getHeight( units ) - bottom;
            } else if( orientation == OrientationRequested.REVERSE_LANDSCAPE ) {
                left = paperWidth - mpa.getWidth( units ) - right;
                bottom = paperHeight - mpa.getHeight( units ) - top;
            }
            // A form-print layout that cannot fit leaves the attributes and saved margins
            // unchanged.
            if( left < 0 || right < 0 || top < 0 || bottom < 0 ) {
                return;
            }
        }
        // Margins wider or taller than the paper are rejected with nothing stored; a zero width or
        // height still passes.
        float width = paperWidth - left - right;
        if( width < 0 ) {
            return;
        }
        float height = paperHeight - top - bottom;
        if( height < 0 ) {
            return;
        }
        // The margins are saved only after every check passes, so showMargins never shows rejected
        // values; adding the new area replaces any earlier MediaPrintableArea, since the set keeps
        // one value per category.
        savedLeft = new Float( left );
        savedRight = new Float( right );
        savedTop = new Float( top );
        savedBottom = new Float( bottom );
        dialog.attributes.add( new MediaPrintableArea( left, top, width, height, units ) );
    }

    /** Refreshes the margins and form print checkbox based on changed attributes and orientation */
    public void refresh() {
        // The checkbox follows the attributes, and toggleFormPrint then makes the FormPrint
        // attribute and the enabled fields match it.
        formPrintCheckBox.setSelected( dialog.attributes.get( FormPrint.class ) != null );
        toggleFormPrint(); // disable margin text fields if necessary

        // The -1 values select the recompute branch of setMargins.
        setMargins( -1, -1, -1, -1 ); // call first to make sure we  have good margins in the text so when
        // the user swaps orientation the margins match in the opposite orientation
        showMargins( getOrientation() );
    }

    /**
     * Show the margins in the text fields
     * 
     * @param orientation the current orientation
     */
    private void showMargins( OrientationRequested orientation ) {
        // Maps paper-coordinate margins to the fields for the orientation; with no orientation the
        // fields are left as they are.
        if( orientation == OrientationRequested.PORTRAIT ) {
            leftMarginField.setValue( savedLeft );
            rightMarginField.setValue( savedRight );
            topMarginField.setValue( savedTop );
            bottomMarginField.setValue( savedBottom );
        } else if( orientation == OrientationRequested.REVERSE_PORTRAIT ) {
            // Margins are reversed
            leftMarginField.setValue( savedRight );
            rightMarginField.setValue( savedLeft );
            topMarginField.setValue( savedBottom );
            bottomMarginField.setValue( savedTop );
        } else if( orientation == OrientationRequested.LANDSCAPE ) {
            // left=bottom, right=top, top=left, bottom=right
            leftMarginField.setValue( savedBottom );
            rightMarginField.setValue( savedTop );
            topMarginField.setValue( savedLeft );
            bottomMarginField.setValue( savedRight );
        } else if( orientation == OrientationRequested.REVERSE_LANDSCAPE ) {
            // left=top, right=bottom, top=right, bottom=left
            leftMarginField.setValue( savedTop );
            rightMarginField.setValue( savedBottom );
            topMarginField.setValue( savedRight );
            bottomMarginField.setValue( savedLeft );
        }
    }

    /*
     * Get the orientation from the actual set else from the default.
     */
    private OrientationRequested getOrientation() {
        Class<OrientationRequested> orientationRequestedClass = OrientationRequested.class;
        // The requested orientation wins over the printer default; the result can be null if
        // neither exists, and the branches in the other methods then do nothing.
        OrientationRequested ov = (OrientationRequested)dialog.attributes.get( orientationRequestedClass );
        if( ov == null ) {
            ov = (OrientationRequested)dialog.printService.getDefaultAttributeValue( orientationRequestedClass );
        }
        return ov;
    }
}
