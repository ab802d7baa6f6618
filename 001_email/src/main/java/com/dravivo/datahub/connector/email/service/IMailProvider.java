/*
 * Contract for protocol providers: only startMessageCountListener must be written by each
 * implementation, while reading, folder listing, connection checks and sending are shared default
 * methods. Each read opens a ReceiveEmailHandler and closes it afterwards. Folder and connection
 * checks open a Store from ReceiveEmailStoreProvider and close it the same way. Sending builds a
 * new SendEmailHandler on every call. Receive-side errors are rethrown as ReceiveMailsException
 * carrying only the message, and send-side errors as SendMailsException.
 */
package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.Account;
import com.dravivo.datahub.connector.email.model.Message;
import com.dravivo.datahub.connector.email.model.ReceiveEmailAccount;
import com.dravivo.datahub.connector.email.model.SendEmailAccount;
import com.dravivo.datahub.connector.email.model.SendEmailMessage;
import com.dravivo.datahub.connector.email.utils.DravivoWorkerException;
import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;
import com.dravivo.datahub.connector.email.utils.SendMailsException;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.simplejavamail.MailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

interface IMailProvider {
    /**
     * Interface fields are implicitly static, so every implementation shares this one logger.
     */
    Logger logger = LoggerFactory.getLogger(IMailProvider.class);

    void startMessageCountListener(ReceiveEmailAccount account, NewEmailNotificationListener newEmailNotificationListener) throws ReceiveMailsException;

    /**
     * start is passed unchanged to fetchEmails; ReceiveEmailBatchTask begins at 1 and advances it
     * by the size of each batch.
     */
    default List<Message> readMails(ReceiveEmailAccount account, int start) throws ReceiveMailsException {
        try {
            try (ReceiveEmailHandler emailHandler = new ReceiveEmailHandler(account)) {
                return emailHandler.fetchEmails(start);
            }
        } catch (MessagingException | IOException e) {
            logger.error("Exception during reading mails ");
            throw new ReceiveMailsException(e.getMessage());
        }
    }

    default List<String> getFolders(ReceiveEmailAccount account) throws ReceiveMailsException {
        List<String> foldersList = new ArrayList<>();
        try {
            try (Store store = ReceiveEmailStoreProvider.createStore(account)) {
                // Folder.list() with no pattern returns only the direct children of the default
                // folder, not deeper subfolders.
                for (Folder folder : store.getDefaultFolder().list()) {
                    // The folder type is a bit mask; folders that hold only other folders are
                    // skipped.
                    if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                        foldersList.add(folder.getFullName());
                    }
                }
            }
            return foldersList;
        } catch (ReceiveMailsException | MessagingException e) {
            throw new ReceiveMailsException(e.getMessage());
        }
    }

    /**
     * Always casts to ReceiveEmailAccount, then reports whether the newly created store is
     * connected before closing it.
     */
    default boolean isConnected(Account account) throws ReceiveMailsException, SendMailsException {
        try {
            try (Store store = ReceiveEmailStoreProvider.createStore((ReceiveEmailAccount) account)) {
                return store.isConnected();
            }
        } catch (ReceiveMailsException | MessagingException e) {
            throw new ReceiveMailsException(e.getMessage());
        }
    }

    /**
     * Library, I/O and worker errors are wrapped with the original exception as cause.
     */
    default void sendMessage(SendEmailAccount sendEmailAccount, SendEmailMessage sendEmailMessage) throws SendMailsException {
        try {
            SendEmailHandler sendEmailHandler = new SendEmailHandler();
            sendEmailHandler.send(sendEmailAccount, sendEmailMessage);
        } catch (MailException | IOException | DravivoWorkerException ex) {
            throw new SendMailsException(ex);
        }
    }
}
