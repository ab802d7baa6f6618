/*
 * Wraps one Paho MqttClient built from a Connection, the connect options derived from it, and a
 * single-thread executor that runs broker operations one at a time. Construction fills in a
 * default client id, builds the options, including a TLS socket factory and basic credentials when
 * configured, and registers MqttMessageCallback, but does not connect. Connecting happens lazily
 * in connect or getMqttClient, and performOperation blocks its caller until the submitted task
 * finishes.
 */
package com.dravivo.datahub.connector.mqtt.client;

import com.dravivo.datahub.connector.mqtt.BrokerConnectionException;
import com.dravivo.datahub.connector.mqtt.Connection;
import com.dravivo.datahub.connector.mqtt.operation.BrokerOperationFailed;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Client {
    private final MqttClient mqttClient;
    private MqttConnectOptions connectOptions;

    private final ExecutorService executorService;
    private Connection connection;

    Client(Connection connection) throws UnrecoverableKeyException, CertificateException, IOException,
            KeyStoreException, NoSuchAlgorithmException, KeyManagementException, MqttException, BrokerConnectionException {
        if(connection.getClientId() == null || connection.getClientId().isBlank()) {
            connection.setClientId(String.format("%s-%s", connection.getClientIdPrefix(), connection.hashCode()));
        }
        // Options are built before the MqttClient, so invalid basic-auth settings or unreadable
        // TLS material fail construction before any Paho client exists.
        setConnectOptions(connection);
        mqttClient = new MqttClient(connection.getHost() + ":" + connection.getPort(), connection.getClientId(),
                new MemoryPersistence());
        mqttClient.setCallback(new MqttMessageCallback(this));
        // Its one thread ends after a minute without operations, and the next operation starts it
        // again.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        executor.allowCoreThreadTimeOut(true);
        executorService = executor;
        this.connection = connection;
    }

    public MqttConnectOptions getConnectOptions() {
        return connectOptions;
    }

    public String getClientId() {
        return connection.getClientId();
    }

    /**
     * Blocks until the task ends; the Boolean result is ignored and only a thrown exception counts
     * as failure. On interruption the flag is restored and the method returns normally while the
     * task may still run.
     */
    public void performOperation(Callable<Boolean> operation) throws BrokerOperationFailed {
        Future<Boolean> future = executorService.submit(operation);
        try {
            future.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // The message of an ExecutionException is built from its cause, so the callable's
            // error text reaches the caller inside BrokerOperationFailed.
            throw new BrokerOperationFailed(e.getMessage());
        }
    }

    /**
     * Ensures a live connection before handing out the Paho client; a failed connect throws
     * instead of returning.
     */
    public MqttClient getMqttClient() throws MqttException {
        connect();
        return mqttClient;
    }

    /**
     * Does nothing when not connected; otherwise waits up to quiesceTimeout for in-flight work and
     * disconnectTimeout for the broker, both in milliseconds.
     */
    public void disconnect(long quiesceTimeout, long disconnectTimeout, boolean sendDisconnectPacket) throws MqttException {
        if(mqttClient != null && mqttClient.isConnected()){
            mqttClient.disconnectForcibly(quiesceTimeout, disconnectTimeout, sendDisconnectPacket);
        }
    }

    /**
     * connectWithResult followed by waitForCompletion makes this blocking, and an already
     * connected client is left alone.
     */
    public void connect() throws MqttException {
        if (mqttClient != null && !mqttClient.isConnected()) {
            IMqttToken token = mqttClient.connectWithResult(connectOptions);
            token.waitForCompletion();
        }
    }

    public void setConnectOptions(Connection connection) throws UnrecoverableKeyException, CertificateException,
            IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException, BrokerConnectionException {
        connectOptions = new MqttConnectOptions();
        connectOptions.setConnectionTimeout(connection.getConnectionTimeout());
        connectOptions.setKeepAliveInterval(connection.getKeepAliveInterval());
        connectOptions.setAutomaticReconnect(connection.isAutomaticReconnect());
        connectOptions.setCleanSession(connection.isCleanSession());

        if (connection.isSslEnabled()) {
            connectOptions.setSocketFactory(
                    SSLUtils.getSslSocketFactory(connection.getCaFile(), connection.getClientCertificate(), connection.getClientKey(), connection.getPassword()));
        }

        // Basic authentication needs both a non-blank user name and password; with NONE no
        // credentials are set even if some were supplied.
        if(connection.getAuthenticationMethod().equals(Connection.AuthenticationMethod.BASIC)) {
            if(connection.getHostUserName() == null || connection.getHostUserName().isBlank()){
                throw new BrokerConnectionException("User name cannot be empty if authentication method is basic");
            }

            if(connection.getHostPassword() == null || connection.getHostPassword().isBlank()){
                throw new BrokerConnectionException("Password cannot be empty if authentication method is basic");
            }
            connectOptions.setUserName(connection.getHostUserName());
            connectOptions.setPassword(connection.getHostPassword().toCharArray());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Client client = (Client) o;
        return mqttClient.equals(client.mqttClient);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mqttClient);
    }
}
