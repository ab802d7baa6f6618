/*
 * Validates the arguments of publish, subscribe, unsubscribe, connect and disconnect requests
 * against one held Connection, then builds the matching operation object from that Connection and
 * calls its execute method. Topic checks and quality of service clamping run before the connection
 * is examined, so a bad topic is reported ahead of a missing connection. Failures of type
 * BrokerOperationFailed or BrokerConnectionException are rethrown as the exception type each
 * public method declares, keeping only the original message.
 */
package com.dravivo.datahub.connector.mqtt;

import com.dravivo.datahub.connector.mqtt.operation.BrokerOperationFailed;
import com.dravivo.datahub.connector.mqtt.operation.BrokerPublishException;
import com.dravivo.datahub.connector.mqtt.operation.BrokerSubscriptionException;
import com.dravivo.datahub.connector.mqtt.operation.BrokerUnsubscriptionException;
import com.dravivo.datahub.connector.mqtt.operation.ConnectOperation;
import com.dravivo.datahub.connector.mqtt.operation.DisconnectOperation;
import com.dravivo.datahub.connector.mqtt.operation.Operation;
import com.dravivo.datahub.connector.mqtt.operation.PublishOperation;
import com.dravivo.datahub.connector.mqtt.operation.SubscribeOperation;
import com.dravivo.datahub.connector.mqtt.operation.UnsubscribeOperation;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerConnection {

    /**
     * May be null; each public method checks it inside its try block and fails with
     * MISSING_CONNECTION_INFO instead of building an operation.
     */
    private final Connection connection;
    private final static Logger logger = LoggerFactory.getLogger(BrokerConnection.class);

    private static final String MISSING_CONNECTION_INFO = "Missing connection information";
    private static final String INVALID_TOPIC = "Invalid topic";

    public BrokerConnection(Connection connection) {
        this.connection = connection;
    }

    public void publish(String topic, String payload, int qos, boolean retained) throws BrokerPublishException {
        if (topic == null || topic.isBlank()) {
            throw new BrokerPublishException(INVALID_TOPIC);
        }

        if (payload == null) {
            throw new BrokerPublishException("Null payload. cannot publish");
        }

        // Out-of-range values are replaced rather than rejected, so a qos of 5 is published as 0.
        qos = getAppropriateQoS(qos);

        try {
            if (connection == null) {
                throw new BrokerConnectionException(MISSING_CONNECTION_INFO);
            }
            // The payload is sent as UTF-8 bytes; an empty string is allowed and becomes a
            // zero-length array.
            Operation operation = new PublishOperation(connection, topic, payload.getBytes(StandardCharsets.UTF_8), qos,
                    retained);
            operation.execute();
        }
        catch (BrokerOperationFailed| BrokerConnectionException brokerOperationFailed) {
            throw new BrokerPublishException(brokerOperationFailed.getMessage());
        }
    }

    public void subscribe(String topic, int qos, TopicMessageListener topicMessageListener)
            throws BrokerSubscriptionException {
        if (topic == null || topic.isBlank()) {
            throw new BrokerSubscriptionException(INVALID_TOPIC);
        }

        qos = getAppropriateQoS(qos);

        try {
            if (connection == null) {
                throw new BrokerConnectionException(MISSING_CONNECTION_INFO);
            }

            Operation operation = new SubscribeOperation(connection, topic, qos, topicMessageListener);
            operation.execute();
        }
        catch (BrokerOperationFailed| BrokerConnectionException brokerOperationFailed) {
            throw new BrokerSubscriptionException(brokerOperationFailed.getMessage());
        }
    }

    public void unsubscribe(String topic)
            throws BrokerUnsubscriptionException {
        if (topic == null || topic.isBlank()) {
            throw new BrokerUnsubscriptionException(INVALID_TOPIC);
        }

        try {
            if (connection == null) {
                throw new BrokerConnectionException(MISSING_CONNECTION_INFO);
            }
            Operation operation = new UnsubscribeOperation(connection, topic);
            operation.execute();
        }
        catch (BrokerOperationFailed| BrokerConnectionException brokerOperationFailed) {
            throw new BrokerUnsubscriptionException(brokerOperationFailed.getMessage());
        }
    }

    public void connect() throws BrokerConnectionException{
        try {
            if(connection == null) {
                throw new BrokerConnectionException(MISSING_CONNECTION_INFO);
            }

            Operation operation = new ConnectOperation(connection);
            operation.execute();
        }
        catch (BrokerOperationFailed| BrokerConnectionException brokerOperationFailed) {
            throw new BrokerConnectionException(brokerOperationFailed.getMessage());
        }
    }

    public void disconnect() throws BrokerConnectionException {
        try {
            if(connection == null) {
                throw new BrokerConnectionException(MISSING_CONNECTION_INFO);
            }

            Operation operation = new DisconnectOperation(connection);
            operation.execute();
        }
        catch (BrokerOperationFailed| BrokerConnectionException brokerOperationFailed) {
            throw new BrokerConnectionException(brokerOperationFailed.getMessage());
        }
    }

    /**
     * Clamps quality of service to the MQTT range 0 to 2: for example -1 or 3 become 0 and are
     * logged at debug level, while 1 passes through unchanged.
     */
    private int getAppropriateQoS(int qos) {
        if (qos < 0 || qos > 2) {
            qos = 0;
            logger.debug("Invalid quality of service value setting it to 0");
        }
        return qos;
    }
}
