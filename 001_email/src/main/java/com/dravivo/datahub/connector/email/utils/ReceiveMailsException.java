/*
 * Checked exception for failures while reading mail content; its constructors take a message, a
 * cause, or both.
 */
package com.dravivo.datahub.connector.email.utils;

public class ReceiveMailsException extends Exception {
    public ReceiveMailsException(String message) {
        super(message);
    }

    public ReceiveMailsException(Exception parent) {
        super(parent);
    }

    public ReceiveMailsException(String message, Exception parent) {
        super(message, parent);
    }
}
