/*
 * Runs one account's new-mail listener through IMailProvider on the executing thread, blocking
 * until the listener stops; any exception is reported to the listener as SUBSCRIPTIONFAILED and
 * the interrupt flag is set.
 */
package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.NotificationState;
import com.dravivo.datahub.connector.email.model.ReceiveEmailAccount;

/**
 * Runs the new email notification listener for an account.
 */
public class ReceiveEmailNotificationTask implements Runnable {
    final ReceiveEmailAccount account;

	final IMailProvider iMailProvider;
    final NewEmailNotificationListener newEmailNotificationListener;

    ReceiveEmailNotificationTask(ReceiveEmailAccount account, IMailProvider iMailProvider, NewEmailNotificationListener newEmailNotificationListener) {
        this.account = account;
		this.iMailProvider = iMailProvider;
        this.newEmailNotificationListener = newEmailNotificationListener;
    }

    @Override
    public void run() {
        try {
            iMailProvider.startMessageCountListener(account, newEmailNotificationListener);
        }
        catch (Exception e) {
            newEmailNotificationListener.onEmailNotificationStateChanged(NotificationState.SUBSCRIPTIONFAILED, e.getMessage());
            Thread.currentThread().interrupt();
        } finally {
            // Removes the account's entry, keyed by username, however run ends, whether normally
            // or by an exception.
            ReceiveEmailThreadPool.accountNotificationHandlerMap.remove(account.getUsername());
        }
    }

}
