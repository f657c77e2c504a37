package com.inet.viewer;

import com.inet.annotations.InternalApi;
import com.inet.viewer.i18n.Messages;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

@InternalApi
public class RealtimeValidationPopup implements ActionListener, FocusListener, DocumentListener, PopupMenuListener {

    /** The component to the RealtimeValidationPopup belongs */
    private JComponent component;

    /** raw prompttype */
    private int promptType;

    private boolean popupError;

    private Timer hideTimer;

    private Popup popup;

    private JLabel messageLabel;

    private JPanel messagePanel;

    private boolean popupShown;

    private Point location;

    private JComboBox comboBox;

    private boolean usFormat;

    private boolean checkClassType;

    private Class classType;

    private Constructor classConstructor;

    private Class[] constructorArgTypes = new Class[]{String.class};

    private Color defaultBackground;

    /** warn color for details that have been adjusted but are still a valid input. */
    public static final Color POPUP_BGCOLOR_NORMAL = new Color( 255, 255, 225 );

    /** warn color for illegal details. */
    public static final Color POPUP_BGCOLOR_ERROR = new Color( 1.0f, 0.7f, 0.7f );

    /** warn color for details that have till not been complete. */
    public static final Color POPUP_BGCOLOR_INCOMPLETE = new Color( 255, 227, 119 );

    /** background for invalid value **/
    public static final Color LAYOUT_ERROR_BACKGROUND = new Color( 1.0f, 0.7f, 0.7f );

    private Format format;

    private RealtimeValidationPopup( int prompttype ) {
        promptType = prompttype;
        messageLabel = new JLabel();
        messagePanel = new JPanel();
        messagePanel.setOpaque( true );
        messagePanel.add( messageLabel );
        messagePanel.addMouseListener( new MouseAdapter() {

            @Override
            public void mouseClicked( MouseEvent e ) {
                hidePopup();
                e.consume();
            }
        } );
        messagePanel.setBorder( BorderFactory.createBevelBorder( BevelBorder.RAISED, Color.GRAY, Color.BLACK ) );
        // The popup hides itself 5 seconds after the last time it was shown; showPopup restarts
        // this timer.
        hideTimer = new Timer( 5000, this );

    }

    /**
     * create a tooltip for all textfields which are a child of the prompt. An event listener is added for a new text command.
     *
     * @param control textcomponent the listener is added to
     * @param combobox change event is produced by this component, is null for checkboxes, radiobuttons and textareas
     * @param prompttype the raw prompt type
     * @param usformat if the format should be the US format
     */
    public RealtimeValidationPopup( JTextComponent control, JComboBox combobox, int prompttype, boolean usformat ) {
        this( prompttype );
        usFormat = usformat;
        initFormats();
        // With no format for this type no listeners are added, so the field is never validated and
        // component stays null.
        if( format == null ) {
            return;
        }
        Document doc = control.getDocument();
        doc.addDocumentListener( this );
        if( combobox != null ) {
            combobox.addActionListener( this );
            combobox.addPopupMenuListener( this );
            comboBox = combobox;
        }
        component = control;
        component.addFocusListener( this );
        // Stored so unregister can restore the color that validation overwrites.
        defaultBackground = component.getBackground();
    }

    private void initFormats() {
        // Only the low seven bits of the prompt type choose the format; higher bits carry other
        // flags, e.g. 128 + 9 is still treated as a date.
        int type = promptType % 128;
        format = null;
        switch( type ) {
        case 6: // number types
        case 7:
            // The US variants are fresh instances; the others are the shared formats of
            // PromptValue.
            format = usFormat ? NumberFormat.getInstance( Locale.US ) : PromptValue.NUMBERFORMAT;
            break;
        case 9: // date
            format = usFormat ? DateFormat.getDateInstance( DateFormat.SHORT, Locale.US ) : PromptValue.DATEFORMAT;
            break;
        case 10: // time
            format = usFormat ? DateFormat.getTimeInstance( DateFormat.MEDIUM, Locale.US ) : PromptValue.TIMEFORMAT;
            break;
        case 15: // datetime
            format = usFormat ? DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, Locale.US )
                : PromptValue.DATETIMEFORMAT;
            break;
        }
    }

    /**
     * Validates the current input and shows or hides the popup accordingly.
     */
    private void validateInput() {
        // Password contents are never parsed or echoed back in a popup.
        if( component instanceof JPasswordField ) {
            return;
        }
        Object newValue = getValue();
        String valString = newValue.toString();
        // Validation runs only on an enabled, visible, non-empty field whose combo list is closed;
        // a lone "-" in a number field counts as a start of input and raises no error.
        if( component.isEnabled() && component.isShowing() && newValue.toString().length() != 0
            && !( component instanceof JComboBox && ( (JComboBox)component ).isPopupVisible() )
            && ( promptType % 128 != 6
            && promptType % 128 != 7 || !valString.equals( "-" ) ) ) {
            try {
                if( newValue instanceof PromptValue ) {
                    // Description-only values are not reparsed, since their text is not a
                    // formatted value.
                    if( ( (PromptValue)newValue ).isOnlyDescription() ) {
                        hidePopup();
                        return;
                    }
                    String optionalValueDescription = ( (PromptValue)newValue ).getDescription();
                    if( optionalValueDescription != null && optionalValueDescription.length() > 0 ) {
                        // remove value description from value string
                        valString = ( (PromptValue)newValue ).getValueString();
                    }
                }
                Object newDate = format.parseObject( valString );

                // Formatting the parsed result again shows how the input was read; a difference,
                // e.g. a date rolled into the next month, is shown as an "interpreted as" hint.
                String parsedVal = getFormatedText( newDate );
                if( checkClassType && classType != null ) {
                    if( classType == Object.class ) {
                        // Object has no String constructor, so String is used instead for the
                        // check.
                        classType = String.class;
                    }
                    classConstructor = classType.getConstructor( constructorArgTypes );
                    // The instance is built only to check that the text converts; a failure drops
                    // into the catch and marks the input invalid.
                    classConstructor.newInstance( new Object[]{valString} );
                }
                popupError = false;
                if( parsedVal.equals( valString ) ) {
                    hidePopup();
                } else {
                    Point p = component.getLocationOnScreen();
                    p.y += component.getHeight();
                    // value is well formed, but is interpreted differently
                    showPopup( parsedVal, RealtimeValidationPopup.POPUP_BGCOLOR_NORMAL, p );
                }
                component.invalidate();
                component.setBackground( RealtimeValidationPopup.POPUP_BGCOLOR_NORMAL );
            } catch( Exception ex ) {
                // value is not valid
                if( matchesFormat( format, valString ) ) {
                    // Text matching part of the pattern is shown as incomplete instead of wrong.
                    showIncompletePopup();
                } else {
                    showErrorPopup();
                }

            }
        } else {
            if( !component.isEnabled() ) {
                // A disabled field gets the look-and-feel disabled color instead of the validation
                // color.
                component.setBackground( UIManager.getDefaults().getColor( "TextField.disabledBackground" ) );
            } else {
                component.setBackground( RealtimeValidationPopup.POPUP_BGCOLOR_NORMAL );
            }
            hidePopup();
        }
    }

    public String getFormatedText( Object newDate ) {
        return format.format( newDate );
    }

    /**
     * check if val matches format when zeros are substituted. Zeros are not as significant as the other digits.
     *
     * @param df the format to check against
     * @param val the input value
     * @return true if the value matches a part of the date pattern
     */
    private boolean matchesFormat( Format df, String val ) {
        boolean matches = false;
        if( df instanceof FormatSelector ) {
            // For a selector only the default format is tried.
            df = ( (FormatSelector)df ).getDefaultFormat();
        }
        if( df instanceof SimpleDateFormat ) { // replace zero by missing string
            SimpleDateFormat sdf = (SimpleDateFormat)df;
            String pattern = sdf.toPattern();
            String currPattern = null;
            String result = pattern;
            int p1 = 1;
            // Every substring of the pattern, of every length, is tried as its own pattern, so a
            // partly typed date such as only the day and month can still count as a match.
            while( p1 <= pattern.length() ) {
                for( int i = 0; i <= pattern.length() - p1; i++ ) {
                    currPattern = pattern.substring( i, i + p1 );
                    SimpleDateFormat cdf = new SimpleDateFormat( currPattern );
                    try {
                        Object date = cdf.parse( val );
                        String test = cdf.format( date );
                        // Zeros are dropped on both sides so entries like "5" and "05" compare
                        // equal.
                        String valno0 = val.replaceAll( "0", "" );
                        String testno0 = test.replaceAll( "0", "" );
                        if( val.equals( test ) || valno0.equals( test ) || val.equals( testno0 ) || valno0.equals( testno0 ) ) {
                            matches = true;
                            // This leaves only the inner loop; the remaining longer lengths are
                            // still tried, which does not change the result.
                            break;
                        }
                    } catch( Exception pe ) {
                        // ignore
                    }
                }
                p1++;
            }
        }
        return matches;
    }

    /**
     * shows a error popup message
     */
    public void showErrorPopup() {
        Point p = component.getLocationOnScreen();
        p.y += component.getHeight();
        // Set before showPopup so buildMessageHtml wraps the text as HTML instead of the
        // "interpreted as" message.
        popupError = true;
        showPopup( Messages.getMsg( "prompt.invalid_input" ) + getFormatHint(), RealtimeValidationPopup.POPUP_BGCOLOR_ERROR, p );
        component.setBackground( RealtimeValidationPopup.LAYOUT_ERROR_BACKGROUND );
        component.invalidate();
    }

    /**
     * shows a hint that not all input fields have been completed.
     */
    public void showIncompletePopup() {
        Point p = component.getLocationOnScreen();
        p.y += component.getHeight();
        // The incomplete hint also sets the error flag, so isPopupError reports it too.
        popupError = true;
        showPopup( Messages.getMsg( "prompt.incomplete_input" ) + getFormatHint(), RealtimeValidationPopup.POPUP_BGCOLOR_INCOMPLETE, p );
        component.setBackground( RealtimeValidationPopup.POPUP_BGCOLOR_INCOMPLETE );
        component.invalidate();
    }

    private String getFormatHint() {
        Format format1 = null;
        switch( promptType ) {
        case 6:
        case 7:
            break;
        case 9:
            format1 = usFormat ? format : PromptValue.DATEFORMAT;
            break;
        case 10:
            format1 = usFormat ? format : PromptValue.TIMEFORMAT;
            break;
        case 15:
            format1 = usFormat ? format : PromptValue.DATETIMEFORMAT;
            break;
        }
        if( format1 instanceof SimpleDateFormat ) {
            return Messages.getMsg( "prompt.format_must_be", ( (SimpleDateFormat)format1 ).toPattern() );
        }
        if( promptType == 6 || promptType == 7 ) {
            return Messages.getMsg( "prompt.expected_number" );
        }
        return "";
    }

    /**
     * @param msg the message to show
     * @param bgcolor the background color of the popup
     * @param p the screen location of the popup
     *
     */
    private void showPopup( String msg, Color bgcolor, Point p ) {
        msg = buildMessageHtml( msg );
        messageLabel.setText( msg );
        messagePanel.setBackground( bgcolor );
        if( !popupShown ) {
            // A popup already showing keeps its first location, so later messages do not move it.
            location = p;
        } else {
            p = location;
        }
        if( popup != null ) {
            // A Popup cannot be reused after hide, so the old one is hidden and a new one is
            // created.
            hidePopup();
        }
        PopupFactory factory = PopupFactory.getSharedInstance();
        popup = factory.getPopup( component, messagePanel, p.x, p.y );
        popup.show();
        popupShown = true;
        if( hideTimer.isRunning() ) {
            hideTimer.restart();
        } else {
            hideTimer.start();
        }

    }

    /**
     * @param msg the message
     * @return the text for the popup label
     */
    private String buildMessageHtml( String msg ) {
        // Error text is wrapped in HTML so JLabel can render markup; other text goes through the
        // localized "prompt.interpreted_as" message.
        if( popupError ) {
            msg = "<html>" + msg + "</html>";
        } else {
            msg = Messages.getMsg( "prompt.interpreted_as", msg );
        }
        return msg;
    }

    private Object getValue() {
        if( component instanceof JPasswordField ) {
            return new String( ( (JPasswordField)component ).getPassword() );
        } else if( component instanceof JTextComponent ) { // covers JTextField and JTextArea
            String txt = ( (JTextComponent)component ).getText();
            if( comboBox == null ) {
                return txt;
            }
            Object selected = comboBox.getSelectedItem();
            // An editable combo whose typed text differs from the selection reports the typed
            // text; otherwise the selected item is used, or "" when none is selected.
            if( component != null && comboBox.isEditable() && selected != null && !selected.toString().equals( txt ) ) {
                return txt;
            } else {
                return selected != null ? selected : "";
            }
        } else if( component instanceof JComboBox ) {
            return ( (JComboBox)component ).getSelectedItem();
        }
        // A null here would make validateInput throw on toString.
        return null;
    }

    /**
     * Hide tool tip.
     */
    public void hidePopup() {
        if( popup != null ) {
            popup.hide();
        }
        popupShown = false;
        if( hideTimer.isRunning() ) {
            hideTimer.stop();
        }

    }

    /**
     * @param addpopup switch the realtime validation on or off.
     * @param typeOfValue the type must match the type that is supplied by the {@link #getValue()} method. The realtime validation is not
     * completely working when this is set to on. A valid text input can create a typeOfValue that is not valid.
     */
    public void setCheckClassType( boolean addpopup, Class typeOfValue ) {
        checkClassType = addpopup;
        classType = typeOfValue;
    }

    /**
     * @param prompttype changes the type for allowed formats.
     *
     */
    public void setPromptType( int prompttype ) {
        // Changing the type replaces any format set through setFormat.
        promptType = prompttype;
        initFormats();
    }

    /**
     * removes all listeners that are added by {@link RealtimeValidationPopup} class.
     */
    public void unregister() {
        // Nothing was registered when no format matched, so there is nothing to remove.
        if( component == null ) {
            return;
        }
        if( component instanceof JTextComponent ) {
            Document doc = ( (JTextComponent)component ).getDocument();
            doc.removeDocumentListener( this );
        } else if( component instanceof JComboBox ) {
            ( (JComboBox)component ).removeActionListener( this );
            ( (JComboBox)component ).removePopupMenuListener( this );
        }
        component.removeFocusListener( this );
        if( comboBox != null ) {
            comboBox.removeActionListener( this );
            comboBox.removePopupMenuListener( this );
        }
        // Restores the color saved at registration, undoing the validation colors.
        component.setBackground( defaultBackground );
    }

    /**
     * @return true if a an error or warning message is shown to the user.
     */
    public boolean isPopupError() {
        return popupError;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    @Override
    public void changedUpdate( DocumentEvent arg0 ) {
        validateInput();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
     */
    @Override
    public void insertUpdate( DocumentEvent e ) {
        validateInput();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
     */
    @Override
    public void removeUpdate( DocumentEvent e ) {
        validateInput();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        if( source instanceof JComboBox ) {
            validateInput();
        } else {
            // Events from the timer hide the popup; combo events trigger validation again.
            hidePopup();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
     */
    @Override
    public void focusGained( FocusEvent e ) {
        validateInput();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     */
    @Override
    public void focusLost( FocusEvent e ) {
        hidePopup();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing.event.PopupMenuEvent)
     */
    @Override
    public void popupMenuCanceled( PopupMenuEvent e ) {
        // ignore this event
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent)
     */
    @Override
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
        // ignore this event

    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent)
     */
    @Override
    public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
        // A combo list opening over the field hides the hint so the two do not overlap.
        hidePopup();

    }

    /**
     * @param applyPattern the format used to parse and format the input
     */
    public void setFormat( Format applyPattern ) {
        this.format = applyPattern;

    }

}
