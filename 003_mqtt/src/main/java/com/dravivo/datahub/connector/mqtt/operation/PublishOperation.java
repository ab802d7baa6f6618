/*
 * Gets or creates the pooled client for the connection, then publishes through its MQTT client
 * inside Client.performOperation. The topic, payload, QoS and retained flag are passed on exactly
 * as the constructor received them.
 */
package com.dravivo.datahub.connector.mqtt.operation;

import com.dravivo.datahub.connector.mqtt.BrokerConnectionException;
import com.dravivo.datahub.connector.mqtt.Connection;
import com.dravivo.datahub.connector.mqtt.client.Client;
import com.dravivo.datahub.connector.mqtt.client.ClientPool;

/**
 * Publishes a payload to a topic with the given QoS and retained flag.
 */
public class PublishOperation implements Operation {
    private final Connection connection;
    private final String topic;
    /**
     * The array is stored as given, not copied, so changes the caller makes before execute change
     * what is sent.
     */
    private final byte[] payload;
    private final int qos;
    private final boolean retained;

    public PublishOperation(Connection connection, String topic, byte[] payload, int qos, boolean retained) {
        this.connection = connection;
        this.topic = topic;
        this.payload = payload;
        this.qos = qos;
        this.retained = retained;
    }

    @Override
    public void execute() throws BrokerOperationFailed, BrokerConnectionException {
        Client client = ClientPool.getOrCreateClient(connection);
        client.performOperation(() -> {
            // Each call to execute publishes again, so calling it twice sends the message twice.
            client.getMqttClient().publish(topic, payload, qos, retained);
            return true;
        });
    }
}
