/*
 * Paho callback for a Client's MqttClient that only logs connection loss, message arrival,
 * delivery completion and connection completion; it forwards no messages and changes no state.
 */
package com.dravivo.datahub.connector.mqtt.client;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttMessageCallback implements MqttCallbackExtended {
    private final static Logger logger = LoggerFactory.getLogger(MqttMessageCallback.class);
    private final Client client;

    public MqttMessageCallback(Client client) {
        this.client = client;
    }

    @Override
    public void connectionLost(Throwable cause) {
        // The flag comes from the connect options built from the Connection, so the log shows
        // whether Paho will try to reconnect on its own.
        if (client.getConnectOptions().isAutomaticReconnect()) {
            logger.warn("connection lost auto retry begins");
        } else {
            logger.warn("connection lost auto retry not set");
        }
    }

    /**
     * Only logs the arrival; topic listeners are passed in with the subscribe call
     * @param topic name of the topic the message was published to
     * @param message the actual message.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        logger.debug("Message received");
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        logger.debug(String.format("Delivery complete for message id %s", token.getMessageId()));
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // reconnect is true when Paho restored a lost connection by itself, and false after an
        // explicit connect.
        if (reconnect) {
            logger.debug("Reconnected: {}", serverURI);
        } else {
            logger.debug("Connected: {}", serverURI);
        }
    }
}
