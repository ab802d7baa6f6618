package com.dravivo.datahub.connector.mqtt.operation;

import com.dravivo.datahub.connector.mqtt.BrokerConnectionException;
import com.dravivo.datahub.connector.mqtt.Connection;
import com.dravivo.datahub.connector.mqtt.client.Client;
import com.dravivo.datahub.connector.mqtt.client.ClientPool;

/**
 * Connects the pooled client of the connection, creating it when missing.
 */
public class ConnectOperation implements Operation {
    private final Connection connection;

    public ConnectOperation(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void execute() throws BrokerOperationFailed, BrokerConnectionException {
        // The client is created on the first operation for a connection and reused after that.
        Client client = ClientPool.getOrCreateClient(connection);
        // getMqttClient connects when not connected yet.
        client.performOperation(() -> client.getMqttClient() != null);
    }
}
