/*
 * Checked exception raised when recipient certificates cannot be fetched; its constructors take a
 * message, a cause, or both.
 */
package com.dravivo.datahub.connector.email.utils;

public class SendMailsException extends Exception {
    public SendMailsException(String message) {
        super(message);
    }

    public SendMailsException(Exception parent) {
        super(parent);
    }

    public SendMailsException(String message, Exception parent) {
        super(message, parent);
    }
}
