package com.inet.viewer.print;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The dialog with the print options of the viewer: the paper size and tray, the margins with the form print
 * and the count of pages on one side. The options are read from and written to a print request attribute
 * set; cancel restores the attributes as they were.
 */
public class PrintOptionsDialog extends JDialog {

    private static final long            serialVersionUID = 1L;

    /**
     * The insets of the components in the panels.
     */
    static final Insets                  defaultInsets    = new Insets( 2, 4, 2, 4 );

    /**
     * The name of the messages of the print dialog.
     */
    private static final String          BUNDLE           = "com.inet.viewer.i18n.LanguageResources";

    /**
     * The attributes of the print request, changed by the panels.
     */
    final PrintRequestAttributeSet       attributes;

    /**
     * The printer.
     */
    final PrintService                   printService;

    /**
     * The kind of document that is printed.
     */
    final DocFlavor                      docFlavor        = DocFlavor.SERVICE_FORMATTED.PAGEABLE;

    /**
     * The messages; a message that is not found is its key.
     */
    final ResourceBundle                 resourceBundle;

    private final MediaPanel             mediaPanel;

    private final MarginPanel            marginPanel;

    private final MultiPagePanel         multiPagePanel;

    private int                          printerDefaultFormatHandling;

    private boolean                      approved;

    /**
     * Creates the dialog.
     *
     * @param owner the window of the viewer, can be null
     * @param printService the printer
     * @param attributes the attributes of the print request, changed if the user approves
     */
    public PrintOptionsDialog( Window owner, PrintService printService, PrintRequestAttributeSet attributes ) {
        // Application modal, so setVisible(true) in showDialog blocks until OK or cancel hides the
        // dialog.
        super( owner, ModalityType.APPLICATION_MODAL );
        this.printService = printService;
        this.attributes = attributes;
        // Loaded before the first getMsg, which reads this field.
        this.resourceBundle = loadBundle();
        setTitle( getMsg( "dialog.printoptions" ) );

        mediaPanel = new MediaPanel( this );
        marginPanel = new MarginPanel( this );
        multiPagePanel = new MultiPagePanel( this );
        mediaPanel.setMarginPanel( marginPanel );

        JPanel options = new JPanel();
        options.setLayout( new BoxLayout( options, BoxLayout.Y_AXIS ) );
        options.add( mediaPanel );
        options.add( marginPanel );
        options.add( multiPagePanel );

        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.TRAILING ) );
        JButton ok = new JButton( getMsg( "button.ok" ) );
        ok.setName( "Vbtn_ok" );
        ok.addActionListener( e -> {
            // The margins are applied and approved is set before hiding, so showDialog sees both
            // once setVisible(true) returns.
            marginPanel.applyMargins();
            approved = true;
            setVisible( false );
        } );
        JButton cancel = new JButton( getMsg( "button.cancel" ) );
        cancel.setName( "Vbtn_cancel" );
        // Only hides; approved stays false, so showDialog restores the attributes. Closing the
        // window hides the dialog the same way.
        cancel.addActionListener( e -> setVisible( false ) );
        buttons.add( ok );
        buttons.add( cancel );
        // Enter triggers OK.
        getRootPane().setDefaultButton( ok );

        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( options, BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );
    }

    /**
     * Shows the dialog and waits until the user closes it.
     *
     * @return true if the user approved the options; false if he canceled, then the attributes are unchanged
     */
    public boolean showDialog() {
        // The copy is taken before the panels refresh, so anything they or the user change
        // afterwards is undone on cancel.
        PrintRequestAttributeSet saved = new HashPrintRequestAttributeSet( attributes );
        // Reset on every showing, since the same dialog can be shown again.
        approved = false;
        mediaPanel.refresh();
        marginPanel.refresh();
        multiPagePanel.refresh();
        // Packed after the refresh, so the size fits the refreshed contents.
        pack();
        setLocationRelativeTo( getOwner() );
        setVisible( true );
        if( !approved ) {
            // Cleared first so that attributes added meanwhile are removed too; addAll alone would
            // only overwrite the categories of the saved ones.
            attributes.clear();
            attributes.addAll( saved );
        }
        return approved;
    }

    /**
     * How a paper size of A4 or Letter is handled.
     *
     * @return 0 to use whichever of both is the default of the printer, 1 to keep the size of the report
     */
    int getPrinterDefaultFormatHandling() {
        return printerDefaultFormatHandling;
    }

    /**
     * Sets how a paper size of A4 or Letter is handled.
     *
     * @param handling 0 to use whichever of both is the default of the printer, 1 to keep the size of the
     *            report
     */
    public void setPrinterDefaultFormatHandling( int handling ) {
        // Not checked; any int is stored and returned as given.
        this.printerDefaultFormatHandling = handling;
    }

    /**
     * Loads the messages of the dialog.
     *
     * @return the messages, an empty bundle if there are none
     */
    private static ResourceBundle loadBundle() {
        try {
            // Without the bundle the dialog gets an empty one, so getMsg and getMnemonic fall back
            // to the key and 0 instead of failing.
            return ResourceBundle.getBundle( BUNDLE, Locale.getDefault() );
        } catch( MissingResourceException e ) {
            return new ListResourceBundle() {
                @Override
                protected Object[][] getContents() {
                    return new Object[0][];
                }
            };
        }
    }

    /**
     * The message of a key.
     *
     * @param key the key
     * @return the message, the key if there is none
     */
    String getMsg( String key ) {
        try {
            return resourceBundle.getString( key );
        } catch( MissingResourceException e ) {
            return key;
        }
    }

    /**
     * The mnemonic of a key: the first char of its message.
     *
     * @param key the key of the mnemonic
     * @return the key code, 0 if the key has no message
     */
    int getMnemonic( String key ) {
        try {
            String value = resourceBundle.getString( key );
            // An empty message gives no mnemonic. A char without a key code gives VK_UNDEFINED,
            // which is 0 as well.
            return value.isEmpty() ? 0 : KeyEvent.getExtendedKeyCodeForChar( value.charAt( 0 ) );
        } catch( MissingResourceException e ) {
            return 0;
        }
    }

    /**
     * The units of the lengths in the dialog: millimeters, or inches in the United States and Canada.
     *
     * @return {@link Size2DSyntax#MM} or {@link Size2DSyntax#INCH}
     */
    static int getUnits() {
        String country = Locale.getDefault().getCountry();
        // A locale without a country has an empty country and gets millimeters.
        return "US".equals( country ) || "CA".equals( country ) ? Size2DSyntax.INCH : Size2DSyntax.MM;
    }

    /**
     * Creates a check box.
     *
     * @param name the name of the component
     * @param text the text
     * @param mnemonic the key code of the mnemonic, 0 for none
     * @param listener the listener of the check box
     * @return the check box
     */
    static JCheckBox createCheckBox( String name, String text, int mnemonic, ActionListener listener ) {
        JCheckBox box = new JCheckBox( text );
        box.setName( name );
        // A mnemonic of 0 sets none.
        box.setMnemonic( mnemonic );
        box.addActionListener( listener );
        return box;
    }

    /**
     * Adds a component to a container with a grid bag layout.
     *
     * @param component the component
     * @param container the container
     * @param layout the layout of the container
     * @param constraints the constraints of the component
     */
    static void addComponent( Component component, Container container, GridBagLayout layout, GridBagConstraints constraints ) {
        layout.setConstraints( component, constraints );
        container.add( component );
    }

    /**
     * The image of the dialog with the given name. The images are not part of this build, so every image is a
     * blank placeholder.
     *
     * @param name the file name of the image
     * @return the icon
     */
    static ImageIcon getImageIcon( String name ) {
        // A new TYPE_INT_ARGB image is all transparent; the name is kept only as the description.
        ImageIcon icon = new ImageIcon( new BufferedImage( 48, 48, BufferedImage.TYPE_INT_ARGB ) );
        icon.setDescription( name );
        return icon;
    }
}
