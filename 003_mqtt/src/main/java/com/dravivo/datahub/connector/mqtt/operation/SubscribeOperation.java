/*
 * Gets or creates the pooled client and, inside Client.performOperation, subscribes with a
 * callback that hands each message to the listener. The subscription outlives execute; messages
 * keep arriving through the callback after this method has returned.
 */
package com.dravivo.datahub.connector.mqtt.operation;

import com.dravivo.datahub.connector.mqtt.BrokerConnectionException;
import com.dravivo.datahub.connector.mqtt.Connection;
import com.dravivo.datahub.connector.mqtt.TopicMessageListener;
import com.dravivo.datahub.connector.mqtt.client.Client;
import com.dravivo.datahub.connector.mqtt.client.ClientPool;

import java.nio.charset.StandardCharsets;

/**
 * Subscribes to a topic; each message's topic and UTF-8 text go to this subscription's listener.
 */
public class SubscribeOperation implements Operation {
    private final Connection connection;
    private final String topic;
    private final int qos;
    private final TopicMessageListener topicMessageListener;

    public SubscribeOperation(Connection connection, String topic, int qos, TopicMessageListener topicMessageListener) {
        this.connection = connection;
        this.topic = topic;
        this.qos = qos;
        this.topicMessageListener = topicMessageListener;
    }

    @Override
    public void execute() throws BrokerOperationFailed, BrokerConnectionException {
        Client client = ClientPool.getOrCreateClient(connection);
        client.performOperation(() -> {
            // The listener gets the topic the message was published on, which differs from the
            // subscribed filter when the filter has wildcards, as with news/# and news/retained.
            // The payload is decoded as UTF-8, and malformed bytes are replaced rather than
            // raising an error.
            client.getMqttClient().subscribe(topic, qos, (messageTopic, message) -> topicMessageListener
                    .onMessageReceived(messageTopic, new String(message.getPayload(), StandardCharsets.UTF_8)));
            return true;
        });
    }
}
