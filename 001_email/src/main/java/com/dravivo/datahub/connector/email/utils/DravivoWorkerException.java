/*
 * Checked exception with four constructors: message only, none, message with cause, or cause only,
 * each forwarding to Exception.
 */
package com.dravivo.datahub.connector.email.utils;

public class DravivoWorkerException extends Exception {
    public DravivoWorkerException(String message) {
        super(message);
    }

    public DravivoWorkerException() {
        super();
    }

    public DravivoWorkerException(String message, Exception parent) {
        super(message, parent);
    }

    public DravivoWorkerException(Exception parent) {
        super(parent);
    }
}
