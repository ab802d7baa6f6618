package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.ReceiveEmailAccount;
import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;

import jakarta.mail.MessagingException;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-account listener and batch state is held in static maps, so it is shared by every caller in
 * the JVM. This class only reads the maps and never writes them.
 */
class ReceiveEmailThreadPool {

    static Logger logger = LoggerFactory.getLogger(ReceiveEmailThreadPool.class);

    /**
     * Keyed by account.hashCode(). Only a TRUE value marks a batch thread as running for that key.
     */
    static ConcurrentHashMap<Integer, Boolean> accountBatchThreadStatusMap = new ConcurrentHashMap<>();
    /**
     * Keyed by username. A present key means a notification handler is registered for that
     * account.
     */
    static ConcurrentHashMap<String, ReceiveEmailHandler> accountNotificationHandlerMap = new ConcurrentHashMap<>();

    /**
     * Start thread for batch receive emails
     * @param account Account
     * @param iMailProvider IMailProvider
     * @param onFetchEmailListener This event will be raised while a new email is fetched
     * */
    static void startBatchFetching(final ReceiveEmailAccount account,
                                   IMailProvider iMailProvider, OnFetchEmailListener onFetchEmailListener) {
        // A missing entry or FALSE both let a new batch thread start.
        if (Boolean.TRUE.equals(accountBatchThreadStatusMap.getOrDefault(account.hashCode(), Boolean.FALSE))) {
            return;
        }
        Thread t = new Thread(new ReceiveEmailBatchTask(account, iMailProvider, onFetchEmailListener));
        t.setName(String.format("%s-%s", "ReadEmailThread", account.hashCode()));
        t.start();
    }

    /**
     * Start thread for listening new emails
     * @param account Account
     * @param iMailProvider IMailProvider
     * @param newEmailNotificationListener This event will be raised while a notification of an incoming email will
     * be fired
     * */
    static void startListeningForNotification(final ReceiveEmailAccount account,
                                              IMailProvider iMailProvider,
                                              NewEmailNotificationListener newEmailNotificationListener) throws ReceiveMailsException {
        // Only one listener per username. A repeat call returns before the IDLE check.
        if (accountNotificationHandlerMap.containsKey(account.getUsername())) {
            return;
        }

        // This handler exists only to probe IDLE support. Try-with-resources closes it before the
        // listener thread starts, and the thread is given the account, not this handler.
        try (ReceiveEmailHandler emailHandler = new ReceiveEmailHandler(account)) {
            // Check if server supports IDLE connection
            if (!emailHandler.isIDLESupported()) {
                // Unchecked, so it passes the MessagingException catch and reaches the caller
                // unwrapped.
                throw new UnsupportedOperationException("Server doesn't support IDLE connection.");
            }
        } catch (MessagingException e) {
            logger.error("Exception during checking IDLE support");
            throw new ReceiveMailsException(e.getMessage());
        }

        Thread t = new Thread(new ReceiveEmailNotificationTask(account, iMailProvider, newEmailNotificationListener));
        t.setName(String.format("%s-%s", "EmailNotificationThread", account.hashCode()));
        t.start();
    }

    /**
     * Stop the email notification listener by using current email address
     * @param account Account
     *
     * @throws ReceiveMailsException Exception while stopping message count listener
     * */
    public static void stopListeningForNotification(
        final ReceiveEmailAccount account) throws ReceiveMailsException {
        if (!accountNotificationHandlerMap.containsKey(account.getUsername())) {
            return;
        }

        try {
            accountNotificationHandlerMap.get(account.getUsername()).abortIDLE();
        } catch (MessagingException e) {
            logger.error("Exception during stop message count listener");
            throw new ReceiveMailsException(e.getMessage());
        }

        // Wait until the listener thread stops
        while (accountNotificationHandlerMap.containsKey(account.getUsername())){
            logger.debug("Waiting for listener thread stops.");
        }
    }
}
