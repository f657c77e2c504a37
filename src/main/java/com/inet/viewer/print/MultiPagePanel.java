package com.inet.viewer.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.print.attribute.standard.NumberUp;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The panel to select the number of pages to print per side.
 * 
 */
class MultiPagePanel extends JPanel implements ActionListener {

    private final PrintOptionsDialog dialog;
    private final JComboBox multiPageCombo;
    private final JLabel previewLabel;

    /**
     * Creates a new instance of MultiPagePanel
     * 
     * @param dialog the dialog
     */
    public MultiPagePanel( PrintOptionsDialog dialog ) {
        this.dialog = dialog;
        GridBagLayout l = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        setLayout( l );
        setBorder( BorderFactory.createTitledBorder( this.dialog.getMsg( "border.multipage" ) ) ); //$NON-NLS-1$
        c.fill = GridBagConstraints.NONE;
        c.insets = PrintOptionsDialog.defaultInsets;
        c.weighty = 1;
        // Each entry must be a decimal number. refresh loads "multipage<n>.gif" for it, for
        // example "multipage4.gif" for 4.
        multiPageCombo = new JComboBox( new String[]{"1", "2", "4", "8", "9", "16"} ); //$NON-NLS-1$
        multiPageCombo.setName( "Vcobo_multipage" );
        multiPageCombo.setSelectedItem( "1" ); //$NON-NLS-1$
        multiPageCombo.addActionListener( this );
        PrintOptionsDialog.addComponent( multiPageCombo, this, l, c );
        previewLabel = new JLabel();
        PrintOptionsDialog.addComponent( previewLabel, this, l, c );
    }

    /** Sets the Multi-Page Attribute in response to a change in the combo box selection */
    @Override
    public void actionPerformed( ActionEvent ev ) {
        // The items are fixed numeric strings, so parsing cannot fail.
        int n = Integer.parseInt( (String)multiPageCombo.getSelectedItem() );
        dialog.attributes.add( new NumberUp( n ) );
        refresh();
    }

    /**
     * Refresh of the GUI based on a change of printer or orientation .
     */
    public void refresh() {
        NumberUp nu = (NumberUp)dialog.attributes.get( NumberUp.class );
        // A missing NumberUp counts as one page per side.
        int numberUp = nu == null ? 1 : nu.getValue();
        String numberUpValue = String.valueOf( numberUp );
        // Setting the item fires an action event that would call actionPerformed and refresh
        // again. Skipping it when the item is already selected stops that loop. A value not in the
        // list, such as 3, leaves the combo unchanged while the icon still uses that value.
        if( !numberUpValue.equals( multiPageCombo.getSelectedItem() ) ) {
            multiPageCombo.setSelectedItem( numberUpValue );
        }
        previewLabel.setIcon( PrintOptionsDialog.getImageIcon( "multipage" + numberUpValue + ".gif" ) ); //$NON-NLS-1$
    }
}
