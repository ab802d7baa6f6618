package com.dravivo.datahub.connector.mqtt.operation;

/**
 * Checked exception for a failed subscribe, carrying only a message.
 */
public class BrokerSubscriptionException extends Exception {
    /**
     * Only a message is kept; no constructor takes a cause.
     */
    public BrokerSubscriptionException(String message) {
        super(message);
    }
}
