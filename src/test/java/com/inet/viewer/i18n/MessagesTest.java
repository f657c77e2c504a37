package com.inet.viewer.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The messages of the viewer that take the values of their callers.
 */
public class MessagesTest {

    @Test
    public void promptHintsShowTheirValue() {
        // the popup of a prompt field shows how the input was read, and the format a date must have
        assertEquals( "Interpreted as 02/03/2024", Messages.getMsg( "prompt.interpreted_as", "02/03/2024" ) );
        // The leading <br> belongs to the message text; only the pattern is filled in.
        assertEquals( "<br>The format must be dd/MM/yyyy", Messages.getMsg( "prompt.format_must_be", "dd/MM/yyyy" ) );
    }
}
