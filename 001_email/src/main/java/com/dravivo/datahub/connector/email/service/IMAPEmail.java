/*
 * IMAP provider that adds new-mail notification on top of the shared IMailProvider defaults. It
 * opens a ReceiveEmailHandler for the account, records it in the thread pool's map keyed by
 * username, and starts that handler's message count listener.
 */
package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.ReceiveEmailAccount;
import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;

import jakarta.mail.MessagingException;

class IMAPEmail implements IMailProvider {

    @Override
    public void startMessageCountListener(ReceiveEmailAccount account, NewEmailNotificationListener newEmailNotificationListener) throws ReceiveMailsException {
        try {
            try (ReceiveEmailHandler emailHandler = new ReceiveEmailHandler(account)) {
                // Registered before the listener starts, so the pool can find this handler by the
                // account's username.
                ReceiveEmailThreadPool.accountNotificationHandlerMap.put(account.getUsername(), emailHandler);
                emailHandler.startMessageCountListener(newEmailNotificationListener);
            }
        } catch (MessagingException e) {
            // Only the message of the MessagingException survives into the ReceiveMailsException.
            logger.error("Exception during start message count listener");
            throw new ReceiveMailsException(e.getMessage());
        }
    }
}
