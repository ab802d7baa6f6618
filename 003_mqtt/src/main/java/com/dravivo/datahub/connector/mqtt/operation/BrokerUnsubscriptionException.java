package com.dravivo.datahub.connector.mqtt.operation;

/**
 * Checked exception for a failed unsubscribe, carrying only a message.
 */
public class BrokerUnsubscriptionException extends Exception {
    /**
     * Only a message is kept; no constructor takes a cause.
     */
    public BrokerUnsubscriptionException(String message) {
        super(message);
    }
}
