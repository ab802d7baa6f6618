/*
 * Callback receiving a topic name and its message text.
 */
package com.dravivo.datahub.connector.mqtt;

public interface TopicMessageListener {
    void onMessageReceived(String topic, String message);
}
