/*
 * Checked exception carrying only a message about invalid or failed broker connections.
 */
package com.dravivo.datahub.connector.mqtt;

public class BrokerConnectionException extends Exception {
    public BrokerConnectionException (String message) {
        super(message);
    }
}
