/*
 * Process-wide cache of Client objects keyed by client id, so connections that resolve to the same
 * id share one Paho client and its executor. getOrCreateClient validates host and port, fills in a
 * default id on the caller's Connection, creates and stores a Client on first use, and returns the
 * cached one afterwards.
 */
package com.dravivo.datahub.connector.mqtt.client;

import com.dravivo.datahub.connector.mqtt.BrokerConnectionException;
import com.dravivo.datahub.connector.mqtt.Connection;

import java.util.HashMap;
import java.util.Map;

public class ClientPool {
    //key - client id of the connection
    private static final Map<String, Client> clients = new HashMap<>();

    private ClientPool(){
    }

    public synchronized static Client getOrCreateClient(Connection connection) throws BrokerConnectionException {
        final String host = connection.getHost();
        final Integer port = connection.getPort();

        if(host == null || port == null || host.equals("") || port == 0) {
            throw new BrokerConnectionException("Broker host and port are required inputs");
        }

        if(connection.getClientId() == null || connection.getClientId().isBlank()){
            //hashCode value differentiates brokers and user names
            connection.setClientId(String.format("%s-%s", connection.getClientIdPrefix(), connection.hashCode()));
        }

        // Lookup is by id alone, so a later Connection with the same id but other settings gets
        // the existing Client and its options.
        if(!clients.containsKey(connection.getClientId())) {
            createMQTTClient(connection);
        }
        return getClientIfExists(connection);
    }

    private static void createMQTTClient(Connection connection) throws BrokerConnectionException {
        try {
            Client client = new Client(connection);
            // Stored only after construction succeeds, so a failed attempt leaves no entry and the
            // next call tries again.
            clients.put(connection.getClientId(), client);
        }catch(RuntimeException runtimeException) {
            throw new BrokerConnectionException(String.format("Runtime error occurred while mqtt client creation - %s", runtimeException.getMessage()));
        }
        catch(Exception exception){
            throw new BrokerConnectionException(String.format("MqttClient could not be created - %s ", exception.getMessage()));
        }
    }

    public static Client getClientIfExists(Connection connection) {
        if(connection.getClientId() == null || connection.getClientId().isBlank()) {
            //hashcode differentiates brokers and user names
            connection.setClientId(String.format("%s-%s", connection.getClientIdPrefix(), connection.hashCode()));
        }

        return clients.get(connection.getClientId());
    }
}
