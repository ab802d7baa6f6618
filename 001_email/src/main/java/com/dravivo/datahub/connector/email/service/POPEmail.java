/*
 * POP3 provider that uses every IMailProvider default and rejects new-mail notification, since
 * startMessageCountListener always throws. EmailServiceWorker already refuses POP3 notification
 * before reaching it.
 */
package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.ReceiveEmailAccount;
import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;

class POPEmail implements IMailProvider {

    @Override
    public void startMessageCountListener(ReceiveEmailAccount account, NewEmailNotificationListener newEmailNotificationListener)
            throws ReceiveMailsException {
        throw new ReceiveMailsException("Not implemented for POP3 protocol.");
    }

}
