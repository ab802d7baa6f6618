package com.dravivo.datahub.connector.mqtt.operation;

/**
 * Checked exception for an operation that the broker or the client failed, carrying only a message.
 */
public class BrokerOperationFailed extends Exception {
    /**
     * Only a message is kept; no constructor takes a cause.
     */
    public BrokerOperationFailed(String message) {
        super(message);
    }
}
