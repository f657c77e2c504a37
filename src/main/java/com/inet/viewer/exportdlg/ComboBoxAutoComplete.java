/*
 * Makes a combo box editable and completes typed text with the first item whose string form starts
 * with it, ignoring case. Only insertions trigger completion, and the completed tail is left
 * selected so further typing replaces it.
 */
package com.inet.viewer.exportdlg;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ComboBoxAutoComplete {
    ComboBoxAutoComplete(final JComboBox box) {
        box.setEditable( true );

        // The editor component must be a JTextField, otherwise the cast throws.
        final JTextField editorComponent = (JTextField) box.getEditor().getEditorComponent();
        editorComponent.getDocument().addDocumentListener( new DocumentListener() {
            // Set while a completion is pending, so the insertUpdate caused by setText inside the
            // deferred task does not schedule another one.
            boolean updating;

            @Override
            public void insertUpdate(DocumentEvent e) {
                if (updating) {
                    return;
                }
                updating = true;
                // the document can not be modified inside the notification, so complete later
                SwingUtilities.invokeLater( new Runnable() {
                    @Override
                    public void run() {
                        String allText = editorComponent.getText().toLowerCase();
                        for( int i = 0; i < box.getItemCount(); i++ ) {
                            Object item = box.getItemAt( i );
                            String text = String.valueOf( item );
                            if( text.toLowerCase().startsWith( allText ) ) {
                                box.setSelectedItem( item );
                                editorComponent.setText( text );
                                // Typing "pd" with an item "PDF" sets the text to "PDF" and
                                // selects from 2 to 3, the "F"; the typed case is replaced by the
                                // item's. With no match the text stays as typed.
                                editorComponent.select( allText.length(), text.length() );
                                break;
                            }
                        }
                        updating = false;
                    }
                } );
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // do nothing
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // do nothing
            }
        } );
    }

}
