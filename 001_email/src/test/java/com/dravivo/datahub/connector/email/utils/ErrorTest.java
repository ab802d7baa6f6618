/*
 * Checks how coded errors read: the code in hex, a colon, then the template with its arguments
 * filled in.
 */
package com.dravivo.datahub.connector.email.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ErrorTest {

    @Test
    void codedMessagesCarryTheHexCodeAndTheirArguments() {
        assertEquals("EC0x005: Unable to fetch mail server config for the server example.com",
                Error.EMAIL_SERVER_CONFIG_NOT_FOUND.getMessage("example.com"));
        assertEquals("EC0x045: Notification for new email is only supported for IMAP(s) protocol.",
                Error.INVALID_INCOMING_PROTOCOL.getMessage());
        // This template has no place for an argument, so the value passed does not appear in the
        // text.
        assertEquals("EC0x014: Could not fetch folder list - ", Error.FOLDER_LIST_NOT_FOUND.getMessage("ignored"));
    }
}
