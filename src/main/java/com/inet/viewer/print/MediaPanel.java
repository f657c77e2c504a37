/*
 * Lets the user choose a paper size and a paper source (tray) from the Media values the current
 * print service supports, and writes the choice into the dialog's shared attribute set. refresh
 * rebuilds both combo boxes and their parallel lists, picks selections from the current attributes
 * or printer defaults, and writes them back. While it runs, item events are switched off.
 * itemStateChanged handles user selections. Because size and tray share the Media attribute
 * category, a tray chosen together with a size is stored in a ViewerUtils alternate-media wrapper.
 * After any selection, the linked MarginPanel is refreshed, since margins depend on paper size.
 */
package com.inet.viewer.print;

import com.inet.viewer.ViewerUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The panel to select the paper sizes and the media trays from that the paper is used.
 * 
 */
class MediaPanel extends JPanel implements ItemListener {

    /**
     * Supplies the attribute set, print service, doc flavor, resource bundle and messages.
     */
    private final PrintOptionsDialog dialog;
    private final String mediaTitle;
    private JLabel sizeLabel;
    private JLabel sourceLabel;
    private JComboBox sizeCombo;
    private JComboBox sourceCombo;
    private JTextField widthField;
    private JTextField heightField;
    // size and tray lists, parallel to combo boxes
    private Vector mediaSizes = new Vector();
    /**
     * Entry i is sourceCombo item i+1, because item 0 is always the auto-select entry.
     */
    private Vector mediaTrays = new Vector();
    /**
     * Optional; until setMarginPanel is called, selections do not refresh any margins.
     */
    private MarginPanel marginPanel = null;

    /**
     * Creates a new instance of MediaPanel
     * 
     * @param dialog the dialog
     */
    public MediaPanel( PrintOptionsDialog dialog ) {
        this.dialog = dialog;
        mediaTitle = this.dialog.getMsg( "border.media" ); //$NON-NLS-1$
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout( layout );
        setBorder( BorderFactory.createTitledBorder( mediaTitle ) );
        sizeCombo = new JComboBox();
        sizeCombo.setName( "Vcobo_Size" );
        sourceCombo = new JComboBox();
        sourceCombo.setName( "Vcobo_Source" );
        // Row one holds the size label, the size combo and the width and height fields; row two
        // holds the source label and combo.
        c.fill = GridBagConstraints.BOTH;
        c.insets = PrintOptionsDialog.defaultInsets;
        c.weighty = 1.0;
        c.weightx = 0.0;

        sizeLabel = new JLabel( this.dialog.getMsg( "label.size" ), SwingConstants.TRAILING ); //$NON-NLS-1$
        sizeLabel.setDisplayedMnemonic( this.dialog.getMnemonic( "label.size.mnemonic" ) );
        sizeLabel.setLabelFor( sizeCombo );
        PrintOptionsDialog.addComponent( sizeLabel, this, layout, c );

        c.weightx = 1.0;
        PrintOptionsDialog.addComponent( sizeCombo, this, layout, c );

        // Display only; showSize fills these with the selected paper's dimensions in the dialog's
        // units.
        widthField = new JTextField();
        widthField.setEditable( false );
        PrintOptionsDialog.addComponent( widthField, this, layout, c );
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridwidth = GridBagConstraints.REMAINDER;
        heightField = new JTextField();
        heightField.setEditable( false );
        PrintOptionsDialog.addComponent( heightField, this, layout, c );
        c.weightx = 0.0;
        c.gridwidth = 1;

        sourceLabel = new JLabel( this.dialog.getMsg( "label.source" ), SwingConstants.TRAILING ); //$NON-NLS-1$
        sourceLabel.setDisplayedMnemonic( this.dialog.getMnemonic( "label.source.mnemonic" ) );
        sourceLabel.setLabelFor( sourceCombo );
        PrintOptionsDialog.addComponent( sourceLabel, this, layout, c );
        c.gridwidth = GridBagConstraints.REMAINDER;
        PrintOptionsDialog.addComponent( sourceCombo, this, layout, c );
    }

    // Localizes the string using the key format used for this key type
    private String localize( String value ) {
        try {
            // Resource keys replace spaces with '-' and '#' with 'n', e.g. "a b#2" looks up
            // "a-bn2"; a missing key shows the raw value.
            String key = value.replace( ' ', '-' );

            key = key.replace( '#', 'n' );
            return dialog.resourceBundle.getString( key );
        } catch( MissingResourceException e ) {
            return value;
        }
    }

    // ItemListener interface
    /**
     * Invoked when an item has been selected or deselected. The code written for this method performs the operations
     * that need to occur when an item is selected (or deselected).
     * 
     * @param e event data
     */
    @Override
    public void itemStateChanged( ItemEvent e ) {
        Object source = e.getSource();

        // Deselection events for the previous item are ignored; only the new selection is applied.
        if( e.getStateChange() == ItemEvent.SELECTED ) {
            if( source == sizeCombo ) {
                int selection = sizeCombo.getSelectedIndex();

                if( selection >= 0 && selection < mediaSizes.size() ) {
                    // If there is a selected source that is not automatic, add it wrapped in the sun alternate
                    // media attribute
                    if( sourceCombo.getItemCount() > 1 && sourceCombo.getSelectedIndex() >= 1 ) {
                        int sourceSelection = sourceCombo.getSelectedIndex() - 1;
                        MediaTray mediaTray = (MediaTray)mediaTrays.get( sourceSelection );
                        try {
                            dialog.attributes.add( ViewerUtils.createSunAlternateMedia( mediaTray ) );
                        } catch( Throwable t ) {
                            ViewerUtils.printStackTrace( t );
                        }
                    }
                    Object mediaName = mediaSizes.get( selection );
                    dialog.attributes.add( (MediaSizeName)mediaName );
                    showSize( (MediaSizeName)mediaName );
                }
            } else if( source == sourceCombo ) {
                int selection = sourceCombo.getSelectedIndex();
                // The tray itself becomes the Media attribute, replacing the size, so a wrapper
                // left by an earlier size selection is removed.
                if( selection >= 1 && selection < mediaTrays.size() + 1 ) {
                    // remove any sun alternate media wrapper
                    try {
                        dialog.attributes.remove( ViewerUtils.getSunAlternateMediaClass() );
                    } catch( Throwable t ) {
                        ViewerUtils.printStackTrace( t );
                    }
                    dialog.attributes.add( (MediaTray)mediaTrays.get( selection - 1 ) );
                } else if( selection == 0 ) {
                    try {
                        dialog.attributes.remove( ViewerUtils.getSunAlternateMediaClass() );
                    } catch( Throwable t ) {
                        ViewerUtils.printStackTrace( t );
                    }
                    if( sizeCombo.getItemCount() > 0 ) {
                        selection = sizeCombo.getSelectedIndex();
                        if( selection >= 0 ) {
                            dialog.attributes.add( (MediaSizeName)mediaSizes.get( selection ) );
                        }
                    }
                }
            }
            // The printable area depends on the media, so the margins are recomputed after every
            // selection.
            if( marginPanel != null ) {
                marginPanel.refresh();
            }
        }
    }

    /**
     * Sets the margin panel that is refreshed when items change in this MediaPanel.
     * 
     * @param marginPanel the MarginPanel to refresh when items change in this MediaPanel
     */
    public void setMarginPanel( MarginPanel marginPanel ) {
        this.marginPanel = marginPanel;
    }

    /** Gets the values of Media size, Tray Source, ... based on the current printer */
    @SuppressWarnings({"null", "element-type-mismatch"})
    public void refresh() {
        Class<Media> mediaClass = Media.class;
        // Set only once the supported values were fetched; it decides whether the combos and
        // selection logic are used at all.
        boolean hasMeida = false;

        // Listeners are detached so the item removals, additions and selections below do not run
        // itemStateChanged and write attributes; they are added again at the end.
        sizeCombo.removeItemListener( this );
        sizeCombo.removeAllItems();
        sourceCombo.removeItemListener( this );
        sourceCombo.removeAllItems();
        sourceCombo.addItem( localize( "auto-select" ) ); //$NON-NLS-1$
        mediaSizes.removeAllElements();
        mediaTrays.removeAllElements();
        if( dialog.printService.isAttributeCategorySupported( mediaClass ) ) {
            try {
                Object mediaVals = dialog.printService.getSupportedAttributeValues( mediaClass, dialog.docFlavor, dialog.attributes );
                hasMeida = true;
                if( mediaVals instanceof Media[] ) {
                    Media[] m = (Media[])mediaVals;
                    for( int i = 0; i < m.length; i++ ) {
                        Media media = m[i];
                        if( media instanceof MediaSizeName ) {
                            // Sizes are listed only when findMediaSize finds their dimensions, so
                            // showSize and the margin code can use any listed size.
                            if( findMediaSize( (MediaSizeName)media ) != null ) {
                                mediaSizes.addElement( media );
                                sizeCombo.addItem( localize( media.toString() ) );
                            }
                        } else if( media instanceof MediaTray ) {
                            mediaTrays.addElement( media );
                            sourceCombo.addItem( localize( media.toString() ) );
                        }
                    }
                }
            } catch( Throwable e ) {
                ViewerUtils.printStackTrace( e );
            }
        }
        // Size controls need at least one listed size; the source combo needs only media support,
        // and then may offer just auto-select.
        boolean enable = hasMeida && mediaSizes.size() > 0;
        sizeLabel.setEnabled( enable );
        sizeCombo.setEnabled( enable );
        sourceCombo.setEnabled( hasMeida );
        if( hasMeida ) {
            Media mediaName = (Media)dialog.attributes.get( mediaClass );
            // A custom size in the request is added as an extra last entry shown as "Custom
            // Format".
            if( mediaName instanceof CustomMediaSize ) {
                mediaSizes.addElement( mediaName );
                sizeCombo.addItem( localize( "Custom Format" ) ); //$NON-NLS-1$
            } else if( mediaName == null
                    || !dialog.printService.isAttributeValueSupported( mediaName, dialog.docFlavor, dialog.attributes ) ) {
                mediaName = (Media)dialog.printService.getDefaultAttributeValue( mediaClass );
                if( mediaName == null && mediaSizes.size() > 0 ) {
                    // no default, use the first supported size
                    mediaName = (Media)mediaSizes.get( 0 );
                }
                if( mediaName != null ) {
                    dialog.attributes.add( mediaName );
                }
            }
            if( mediaName != null ) {
                if( mediaName instanceof MediaSizeName ) {
                    MediaSizeName mn = (MediaSizeName)mediaName;
                    // Only the combo choice changes, e.g. media ISO_A4 with printer default
                    // NA_LETTER selects Letter; the write-back after the wrapper check then stores
                    // it.
                    if( dialog.getPrinterDefaultFormatHandling() == 0 ) {
                        // swap A4 and letter if the printer's default is the other one
                        Media dmn = (Media)dialog.printService.getDefaultAttributeValue( mediaClass );
                        if( mn == MediaSizeName.ISO_A4 && dmn == MediaSizeName.NA_LETTER ) {
                            mn = MediaSizeName.NA_LETTER;
                        } else if( mn == MediaSizeName.NA_LETTER && dmn == MediaSizeName.ISO_A4 ) {
                            mn = MediaSizeName.ISO_A4;
                        }
                    }
                    // A size that is not listed gives index -1, which clears the selection.
                    sizeCombo.setSelectedIndex( mediaSizes.indexOf( mn ) );
                    if( findMediaSize( mn ) != null ) {
                        showSize( mn );
                    }
                } else if( mediaName instanceof MediaTray ) {
                    MediaTray ms = (MediaTray)mediaName;
                    // The +1 skips auto-select; a tray that is not listed gives -1+1=0, which is
                    // auto-select.
                    sourceCombo.setSelectedIndex( mediaTrays.indexOf( ms ) + 1 );
                }
            } else {
                sizeCombo.setSelectedIndex( mediaSizes.size() > 0 ? 0 : -1 );
                sourceCombo.setSelectedIndex( 0 );
            }
            // If the sun alternate media wrapper is in place then use its media as the selection
            try {
                // The wrapper's tray, read through reflection, overrides the source selection made
                // above; any failure is logged.
                Class<?> c = ViewerUtils.getSunAlternateMediaClass();
                Attribute val = dialog.attributes.get( c );
                if( val != null ) {
                    Method m = c.getMethod( "getMedia" ); //$NON-NLS-1$
                    m.setAccessible( true );
                    Media obj = (Media)m.invoke( val );
                    if( obj instanceof MediaTray ) {
                        sourceCombo.setSelectedIndex( mediaTrays.indexOf( obj ) + 1 );
                    }
                }
            } catch( Throwable e ) {
                ViewerUtils.printStackTrace( e );
            }
            // The selection is written back size first, then tray; both are Media values, so a
            // selected tray replaces the size in the attribute set.
            int selectedIndex = sizeCombo.getSelectedIndex();
            if( selectedIndex >= 0 && selectedIndex < mediaSizes.size() ) {
                dialog.attributes.add( (MediaSizeName)mediaSizes.get( selectedIndex ) );
            }
            selectedIndex = sourceCombo.getSelectedIndex();
            if( selectedIndex >= 1 && selectedIndex < mediaTrays.size() + 1 ) {
                dialog.attributes.add( (MediaTray)mediaTrays.get( selectedIndex - 1 ) );
            }
        }
        sizeCombo.addItemListener( this );
        sourceCombo.addItemListener( this );
    }

    /**
     * Displays the actual dimension of a given media size
     * 
     * @param pkMediaName The Media name used as key to get dimension.
     */
    private void showSize( MediaSizeName pkMediaName ) {
        try {
            // If no dimensions are found, the resulting RuntimeException is logged with the media
            // name and thrown again.
            MediaSize mediaSize = findMediaSize( pkMediaName );
            int units = PrintOptionsDialog.getUnits();
            widthField.setText( String.valueOf( mediaSize.getX( units ) ) );
            heightField.setText( String.valueOf( mediaSize.getY( units ) ) );
        } catch( RuntimeException e ) {
            ViewerUtils.error( String.valueOf( pkMediaName ) );
            throw e;
        }
    }

    /**
     * Finds a media size for a name
     * 
     * @param name the name
     * @return the media size or <code>null</code>
     */
    private MediaSize findMediaSize( MediaSizeName name ) {
        // Standard names resolve directly; otherwise the first custom size name containing this
        // name, case-insensitively, is used, and null is returned when none matches.
        MediaSize sz = MediaSize.getMediaSizeForName( name );
        if( sz != null ) {
            return sz;
        }
        // search the custom media size names for one containing this name
        String last = name.toString().toLowerCase();
        MediaSizeName[] names = CustomMediaSize.getMediaSizeNames();
        for( int i = 0; i < names.length; i++ ) {
            MediaSizeName next = names[i];
            if( next.toString().toLowerCase().indexOf( last ) >= 0 ) {
                return MediaSize.getMediaSizeForName( next );
            }
        }
        return null;
    }
}
