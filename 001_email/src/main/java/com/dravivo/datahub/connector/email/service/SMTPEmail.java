/*
 * Implements the mail provider for the sending side. Listening for new messages is not supported
 * here, and isConnected only checks that a connection to the SMTP server can be made with the
 * account's settings.
 */
package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.Account;
import com.dravivo.datahub.connector.email.model.ReceiveEmailAccount;
import com.dravivo.datahub.connector.email.model.SendEmailAccount;
import com.dravivo.datahub.connector.email.model.SendEmailMessage;
import com.dravivo.datahub.connector.email.utils.DravivoWorkerException;
import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;
import com.dravivo.datahub.connector.email.utils.SendMailsException;

import java.io.IOException;

import org.simplejavamail.MailException;

public class SMTPEmail implements IMailProvider{

    @Override
    public void startMessageCountListener(final ReceiveEmailAccount account, NewEmailNotificationListener newEmailNotificationListener) throws ReceiveMailsException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnected(final Account account) throws SendMailsException {
        try {
            SendEmailHandler sendEmailHandler = new SendEmailHandler();
            // The account must be a SendEmailAccount. Any other type fails the cast with a
            // ClassCastException, which is not caught below. An empty SendEmailMessage is passed
            // because setConnectionInfo reads the message only to decide whether to load a signing
            // certificate.
            sendEmailHandler.setConnectionInfo((SendEmailAccount) account, new SendEmailMessage()).testConnection();
        } catch (IOException | MailException | SendMailsException | DravivoWorkerException e) {
            throw new SendMailsException(e);
        }

        // The result is never false: every failure leaves as a SendMailsException, so true means
        // testConnection succeeded.
        return true;
    }
}
