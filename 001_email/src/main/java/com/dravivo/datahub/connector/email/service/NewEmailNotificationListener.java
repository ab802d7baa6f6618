/*
 * Callback for new-mail notification: one method reports state changes together with an error
 * reason, and the other delivers newly arrived messages.
 */
package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.Message;
import com.dravivo.datahub.connector.email.model.NotificationState;

import java.util.List;

public interface NewEmailNotificationListener {
    public void onEmailNotificationStateChanged(NotificationState state, String errorReason);

    public void onEmailNotificationReceived(List<Message> messages);
}
