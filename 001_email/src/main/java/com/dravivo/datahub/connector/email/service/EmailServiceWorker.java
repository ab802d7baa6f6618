/*
 * Wraps one email account, for either receiving or sending, and routes calls to a
 * protocol-specific provider chosen once in the constructor. Receiving calls check the account's
 * handling settings, then hand the account, provider and listener to ReceiveEmailThreadPool, which
 * runs batch fetching or new-mail notification. Folder listing and connection checks call the
 * provider directly. Only one of the two account fields is set, depending on the constructor used.
 * Receive methods read the receive account and sendMail reads the send account.
 */
package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.Protocol;
import com.dravivo.datahub.connector.email.model.ReceiveEmailAccount;
import com.dravivo.datahub.connector.email.model.SendEmailAccount;
import com.dravivo.datahub.connector.email.model.SendEmailMessage;
import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;
import com.dravivo.datahub.connector.email.utils.SendMailsException;

import java.util.List;

public class EmailServiceWorker {
    /**
     * Chosen from the account's protocol at construction and never replaced.
     */
    private final IMailProvider iMailProvider;
    private final ReceiveEmailAccount receiveEmailAccount;
    private final SendEmailAccount sendEmailAccount;
    /**
     * Set by registerOnFetchEmailListener; fetchEmailsInBatch refuses to start while it is null.
     */
    private OnFetchEmailListener onFetchEmailListener;

    /**
     * A null account throws before any provider is chosen; an unlisted protocol makes getProvider
     * throw UnsupportedOperationException.
     */
    public EmailServiceWorker(ReceiveEmailAccount receiveEmailAccount) throws ReceiveMailsException {
        this.sendEmailAccount = null;
        if (receiveEmailAccount == null) {
            throw new ReceiveMailsException("Account object cannot be null");
        }
        this.receiveEmailAccount = receiveEmailAccount;
        iMailProvider = this.getProvider(receiveEmailAccount.getServerProtocol());
    }

    public EmailServiceWorker(SendEmailAccount sendEmailAccount) throws SendMailsException {
        this.receiveEmailAccount = null;
        if (sendEmailAccount == null) {
            throw new SendMailsException("Account object cannot be null");
        }
        this.sendEmailAccount = sendEmailAccount;
        iMailProvider = this.getProvider(sendEmailAccount.getServerProtocol());
    }

    /**
     * IMAP and IMAPS share one provider type, and POP3 and POP3S share another; SMTP gets the
     * sending provider. Any other enum value throws, and a null protocol makes the enum switch
     * throw NullPointerException.
     */
    private IMailProvider getProvider(Protocol protocol) throws UnsupportedOperationException {
        switch (protocol) {
            case IMAP:
            case IMAPS:
                return new IMAPEmail();
            case POP3:
            case POP3S:
                return new POPEmail();
            case SMTP:
                return new SMTPEmail();
            default:
                throw new UnsupportedOperationException("Unsupported protocol!! Provider is not available.");
        }
    }

    /**
     * True, which is the error case, when handling is "MoveMessage" but the move folder is null or
     * empty.
     */
    private boolean checkMsgHandlingAndMoveFolder(ReceiveEmailAccount account) {
        return account.getHandling().equals("MoveMessage") && (account.getMoveFolder() == null || account.getMoveFolder().isEmpty());
    }

    /**
     * Returns true, the error case, when handling is "MoveMessage" and the move folder equals the
     * search folder. fetchEmailsInBatch runs the null check first, so getMoveFolder is not null
     * when this is reached.
     */
    private boolean checkMoveFolderNotSameAsSrchFolder(ReceiveEmailAccount account) {
        return account.getHandling().equals("MoveMessage") && account.getMoveFolder().equals(account.getFolder());
    }

    public void registerOnFetchEmailListener(OnFetchEmailListener onFetchEmailListener) {
        this.onFetchEmailListener = onFetchEmailListener;
    }

    /**
     * Only POP3 and POP3S are rejected here. Every other protocol hands the account, provider and
     * listener to the thread pool, which starts notification for this account.
     */
    public void registerOnNewMailListener(NewEmailNotificationListener newEmailNotificationListener) throws ReceiveMailsException, UnsupportedOperationException {
        if (newEmailNotificationListener == null)
            throw new ReceiveMailsException("Listener cannot be null.");
        if (this.receiveEmailAccount.getServerProtocol().equals(Protocol.POP3) || this.receiveEmailAccount.getServerProtocol().equals(Protocol.POP3S))
            throw new UnsupportedOperationException("Notification for new email is only supported for IMAP(s) protocol.");

        ReceiveEmailThreadPool.startListeningForNotification(receiveEmailAccount, iMailProvider, newEmailNotificationListener);
    }

    /**
     * Stops notification for this worker's receive account without checking whether a listener was
     * ever registered.
     */
    public void deregisterOnNewMailListener() throws ReceiveMailsException {
        ReceiveEmailThreadPool.stopListeningForNotification(receiveEmailAccount);
    }

    /**
     * Checks run in order: listener registered, move folder present for MoveMessage, move folder
     * different from the search folder. The fetch itself runs through the thread pool, and results
     * reach the registered listener.
     */
    public void fetchEmailsInBatch() throws ReceiveMailsException {
        if (onFetchEmailListener == null)
            throw new ReceiveMailsException("Please register to FetchEmailListener by using method registerOnFetchEmailListener().");

        // Check if MoveFolder is set when Message Handling is MoveMessage
        if (this.checkMsgHandlingAndMoveFolder(receiveEmailAccount)) {
            throw new ReceiveMailsException("Move Folder is not set.");
        }

        // Check if MoveFolder is not same as Search Folder
        if (this.checkMoveFolderNotSameAsSrchFolder(receiveEmailAccount)) {
            throw new ReceiveMailsException("Move Folder cannot be same as Search Folder.");
        }

        ReceiveEmailThreadPool.startBatchFetching(receiveEmailAccount, iMailProvider, onFetchEmailListener);
    }

    /**
     * The provider's error message is kept, with a prefix, in a new exception.
     */
    public List<String> getFolders() throws ReceiveMailsException {
        try {
            return iMailProvider.getFolders(receiveEmailAccount);
        } catch (ReceiveMailsException e) {
            throw new ReceiveMailsException("Could not get Folder List : " + e.getMessage());
        }
    }

    /**
     * Picks the account that matches the provider: the send account for SMTP, otherwise the
     * receive account.
     */
    public boolean isConnected() throws ReceiveMailsException, SendMailsException {
        if (this.iMailProvider instanceof SMTPEmail)
            return iMailProvider.isConnected(sendEmailAccount);
        else
            return iMailProvider.isConnected(receiveEmailAccount);
    }

    /**
     * A provider failure is rethrown with the original exception as its cause.
     */
    public void sendMail(SendEmailMessage sendEmailMessage) throws SendMailsException {
        try {
            iMailProvider.sendMessage(sendEmailAccount, sendEmailMessage);
        } catch (SendMailsException e) {
            throw new SendMailsException("Unable to send Mails : ", e);
        }
    }
}
