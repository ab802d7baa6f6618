package com.dravivo.datahub.connector.mqtt.operation;

/**
 * Checked exception for a failed publish, carrying only a message.
 */
public class BrokerPublishException extends Exception {
    /**
     * Only a message is kept; no constructor takes a cause.
     */
    public BrokerPublishException(String message) {
        super(message);
    }
}
