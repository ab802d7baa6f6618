/*
 * Looks up the connection's pooled client without creating one. When one is found, it disconnects
 * it inside Client.performOperation, and the lambda returns true once disconnect has returned.
 */
package com.dravivo.datahub.connector.mqtt.operation;

import com.dravivo.datahub.connector.mqtt.Connection;
import com.dravivo.datahub.connector.mqtt.client.Client;
import com.dravivo.datahub.connector.mqtt.client.ClientPool;

/**
 * Disconnects the pooled client of the connection; does nothing when there is none.
 */
public class DisconnectOperation implements Operation {
    private static final long QUIESCE_TIMEOUT = 5000;
    private static final long DISCONNECT_TIMEOUT = 1000;

    private final Connection connection;

    public DisconnectOperation(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void execute() throws BrokerOperationFailed {
        Client client = ClientPool.getClientIfExists(connection);
        // Without a client there is nothing to close, so no client is created just to disconnect
        // it.
        if (client == null) {
            return;
        }
        client.performOperation(() -> {
            client.disconnect(QUIESCE_TIMEOUT, DISCONNECT_TIMEOUT, true);
            return true;
        });
    }
}
