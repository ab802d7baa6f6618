/*
 * Unsubscribes the topic on the connection's existing pooled client inside
 * Client.performOperation. A connection without a client is left alone rather than connected just
 * to unsubscribe.
 */
package com.dravivo.datahub.connector.mqtt.operation;

import com.dravivo.datahub.connector.mqtt.Connection;
import com.dravivo.datahub.connector.mqtt.client.Client;
import com.dravivo.datahub.connector.mqtt.client.ClientPool;

/**
 * Unsubscribes from a topic; does nothing when the connection has no client.
 */
public class UnsubscribeOperation implements Operation {
    private final Connection connection;
    private final String topic;

    public UnsubscribeOperation(Connection connection, String topic) {
        this.connection = connection;
        this.topic = topic;
    }

    @Override
    public void execute() throws BrokerOperationFailed {
        Client client = ClientPool.getClientIfExists(connection);
        if (client == null) {
            return;
        }
        client.performOperation(() -> {
            // Under MQTT the broker drops a subscription only when this filter matches the
            // subscribed one exactly.
            client.getMqttClient().unsubscribe(topic);
            return true;
        });
    }
}
