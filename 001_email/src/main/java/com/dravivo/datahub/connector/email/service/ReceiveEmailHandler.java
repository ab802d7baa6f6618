/*
 * Pulls mail from one account's folder over a Store that the constructor connects, either in
 * polled batches through fetchEmails or pushed through an IMAP IDLE listener, and turns each
 * jakarta message into the model Message with its body text and attachments. Both paths parse
 * through toEmailMessage and processEmailContent, then apply the account's NoHandling, MoveMessage
 * or DeleteMessage setting through processMailsAsPerMsgHandling, only to messages that parsed
 * without running out of memory. The outOfMemoryOccurred flag is shared state between the
 * part-parsing methods and their callers. startMessageCountListener must run before abortIDLE,
 * since it sets notificationFolder, and on a lost connection it replaces store and restarts itself
 * through the recovery method.
 */
package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.Attachment;
import com.dravivo.datahub.connector.email.model.FetchStrategy;
import com.dravivo.datahub.connector.email.model.MailSearchCriteria;
import com.dravivo.datahub.connector.email.model.Message;
import com.dravivo.datahub.connector.email.model.NotificationState;
import com.dravivo.datahub.connector.email.model.ReceiveEmailAccount;
import com.dravivo.datahub.connector.email.utils.EmailUtils;
import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.protocol.IMAPProtocol;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.FolderClosedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Store;
import jakarta.mail.event.MessageCountAdapter;
import jakarta.mail.event.MessageCountEvent;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.ReceivedDateTerm;
import jakarta.mail.search.SearchTerm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closing the handler closes its Store, so it belongs in try-with-resources or needs an explicit
 * close when done.
 */
class ReceiveEmailHandler implements AutoCloseable {
    private final Logger logger = LoggerFactory.getLogger(ReceiveEmailHandler.class);
    /**
     * Connected in the constructor and reassigned by the reconnect task in
     * recoverFromConnectionLossAndStartListening; every folder in this class is taken from
     * whichever Store is current at the time.
     */
    private Store store = null;
    private final ReceiveEmailAccount account;
    /**
     * Assigned in startMessageCountListener before the IDLE loop starts; abortIDLE dereferences
     * it, so calling abortIDLE before that throws a NullPointerException.
     */
    private IMAPFolder notificationFolder;
    /**
     * Volatile so that a write by abortIDLE from another thread is seen by the IDLE loop on its
     * next check.
     */
    private volatile boolean stopNotificationListener;
    /**
     * Filled by prepareSearchCriteria; a non-empty list makes fetchEmails select messages by
     * search instead of by message numbers, with all terms joined by AND.
     */
    List<SearchTerm> searchTerm = new ArrayList<>();
    /**
     * Set only by processAttachment when an OutOfMemoryError is caught. Once set, the remaining
     * parts and messages are skipped. It is reset at the start of every fetchEmails call, and
     * before each message that the notification listener parses.
     */
    private boolean outOfMemoryOccurred = false;
    /**
     * Set to 20 at the start of each recovery and decremented once per reconnect attempt.
     */
    int connectionRecoveryAttemptLimit;

    /**
     * Connects immediately, so a bad host or bad credentials fail here as a ReceiveMailsException
     * from the store provider.
     */
    ReceiveEmailHandler(ReceiveEmailAccount account) throws ReceiveMailsException {
        if (account == null) {
            throw new ReceiveMailsException("Account object cannot be null");
        }
        this.account = account;
        this.store = ReceiveEmailStoreProvider.createStore(this.account);
    }

    /**
     * This method should fetch emails from mail server and return List
     * 
     * @param start int
     * @return List of emails
     * @throws MessagingException    MessagingException
     * @throws ReceiveMailsException ReceiveMailsException
     * @throws IOException           IOException
     */
    List<Message> fetchEmails(int start)
            throws MessagingException, ReceiveMailsException, IOException {
        Folder folder = null;
        try {
            // start is a 1-based position: a message number in offset mode, or an index into the
            // search results in search mode.
            folder = store.getFolder(account.getFolder());
            // Cleared before parsing, so an OutOfMemoryError in an earlier call does not cut this
            // batch short.
            outOfMemoryOccurred = false;
            if (!folder.exists()) {
                throw new MessagingException(account.getFolder() + " does not exists.");
            }

            // NoHandling only reads; move and delete both set the DELETED flag, which needs a
            // writable folder.
            if (account.getHandling().equals("NoHandling")) {
                folder.open(Folder.READ_ONLY);
            } else {
                folder.open(Folder.READ_WRITE);
            }

            prepareSearchCriteria();
            jakarta.mail.Message[] msgs;
            if (!searchTerm.isEmpty()) {
                msgs = getMessagesBasedOnSearchCriteria(start, folder);
            } else {
                msgs = getMessagesBasedOnOffsets(start, folder);
            }

            // An empty selection returns without parsing; the finally block still closes the
            // folder.
            if (msgs.length <= 0) {
                return Collections.emptyList();
            }

            List<Message> listMsgs = parseMessagesAndApplyHandling(folder, msgs);

            // Closing with expunge set to true removes the messages flagged DELETED by moveMails
            // or deleteMails, which completes a move as copy then remove.
            folder.close(true);
            return listMsgs;
        } catch (MessagingException | ReceiveMailsException | IOException e) {
            // Every failure, parsing included, reaches the caller as a ReceiveMailsException
            // carrying only the original message text, without its cause.
            throw new ReceiveMailsException(e.getMessage());
        } finally {
            // An empty fetch or a failure still closes the folder, expunging what was flagged.
            if (folder != null && folder.isOpen()) {
                folder.close(true);
            }
        }
    }

    /**
     * Prefetches envelope and content-type data for the whole array in one call, then parses in
     * order. The first message that hits an OutOfMemoryError stops the loop; it and every later
     * message are neither returned nor moved or deleted. With batch import, handling runs each
     * time toMoveList reaches the batch size, e.g. a batch size of 3 and three parsed messages
     * give one handling call inside the loop, and the final call below then sees an empty list.
     */
    private List<Message> parseMessagesAndApplyHandling(Folder folder, jakarta.mail.Message[] msgs)
            throws MessagingException, IOException, ReceiveMailsException {
        List<MimeMessage> toMoveList = new ArrayList<>(account.getBatchSize());
        List<Message> emailList = new ArrayList<>(account.getBatchSize());

        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.ENVELOPE);
        profile.add(FetchProfile.Item.CONTENT_INFO);
        folder.fetch(msgs, profile);
        for (jakarta.mail.Message msg : msgs) {
            MimeMessage email = (MimeMessage) msg;
            Message message = toEmailMessage(email);
            processEmailContent(email, message);
            if (outOfMemoryOccurred) {
                // dont add the parsed message to the list
                break;
            }
            emailList.add(message);
            // Only move and delete need the original kept for handling; NoHandling leaves the
            // server copy untouched.
            if (account.getHandling().equals("MoveMessage") || account.getHandling().equals("DeleteMessage")) {
                toMoveList.add(email);
            }
            if (account.isUseBatchImport() && toMoveList.size() == account.getBatchSize()) {
                // checks if the batchImport is true and toMovelist is reached out to batchcount
                // and calls the move operation per batch of messages.
                processMailsAsPerMsgHandling(toMoveList, folder);
                toMoveList.clear();
            }

        }

        // safe to call if toMoveList is empty; will simply ignore it
        processMailsAsPerMsgHandling(toMoveList, folder);
        toMoveList.clear();

        return emailList;
    }

    /**
     * Picks 1-based message numbers by mode. Batch import takes start to start+batchSize-1: 25
     * messages, start 11 and batch size 10 give 11..20. LATEST with start 1 takes the newest
     * batch: 25 messages and batch size 10 give 16..25, while any other start runs to the last
     * message. Otherwise the range ends at the batch size, e.g. start 1 and batch size 10 give
     * 1..10.
     */
    private jakarta.mail.Message[] getMessagesBasedOnOffsets(int start, Folder folder) throws MessagingException {
        int amountEmails = folder.getMessageCount();

        // An empty folder, or a start past the last message, yields an empty array, so fetchEmails
        // returns an empty list.
        if (amountEmails <= 0 || start > amountEmails) {
            return new jakarta.mail.Message[0];
        }
        int end = 0;
        if (account.isUseBatchImport()) {
            end = Math.min(amountEmails, start + account.getBatchSize() - 1);
        } else if (account.getFetchStrategy().equals(FetchStrategy.LATEST)) {
            if (start == 1) {
                start = (amountEmails > account.getBatchSize()) ? (amountEmails - account.getBatchSize() + 1) : start;
            }
            end = amountEmails;
        } else {
            end = Math.min(amountEmails, account.getBatchSize());
        }
        // When the folder holds no more than one batch, every message is returned whatever start
        // and end say, e.g. 8 messages, batch size 10 and start 5 give all 8.
        return (amountEmails > account.getBatchSize()) ? folder.getMessages(start, end) : folder.getMessages();
    }

    /**
     * Runs folder.search with all terms joined by AND, then takes a window of up to batchSize
     * results from the 1-based start. With 30 matches, start 21 and batch size 20, end is min(30,
     * 40) = 30, and copyOfRange(20, 30) returns matches 21 to 30.
     */
    private jakarta.mail.Message[] getMessagesBasedOnSearchCriteria(int start, Folder folder)
            throws MessagingException {
        jakarta.mail.Message[] batchMsgArr = folder.search(new AndTerm(searchTerm.toArray(new SearchTerm[0])));
        if (batchMsgArr.length <= 0) {
            // empty searchTerm matched object array
            return new jakarta.mail.Message[0];
        }

        // checks whether the start int crosses the serched mailList size;
        if (start > batchMsgArr.length) {
            return new jakarta.mail.Message[0];
        }

        // checks if (start + batchSize) is greater tha the end index.
        // and updates end index accordingly to avoid the IndexExceptionBoundError.
        int end = Math.min(batchMsgArr.length, start + account.getBatchSize() - 1);

        // Arrays.copyof uses fromIndex as inclusive and toIndex as exclusive for
        // copying array to new one.
        jakarta.mail.Message[] msgs = Arrays.copyOfRange(batchMsgArr, start - 1, end);
        if (msgs.length == 0) {
            return new jakarta.mail.Message[0];
        } else {
            return msgs;
        }
    }

    /**
     * Adds a received-on-or-after term when the account sets a start date; missing criteria or a
     * missing start date adds nothing.
     */
    private void prepareSearchCriteria() {
        if (account.getMailSearchCriteria() != null) {
            MailSearchCriteria mailSearchCriteria = account.getMailSearchCriteria();
            if (mailSearchCriteria.getReceivedDateStart() != null) {
                addSearchTerm(
                        new ReceivedDateTerm(ReceivedDateTerm.GE, account.getMailSearchCriteria().getReceivedDateStart()));
            }
        }
    }

    /**
     * This method return representation of the message in the mailbox.
     *
     * @param email email from a message service
     * @return message object
     */
    private Message toEmailMessage(MimeMessage email) throws MessagingException {
        Message message = new Message();
        message.setMessageID(email.getMessageID());
        message.setSize(email.getSize());
        message.setContentType(email.getContentType());
        message.setFrom(EmailUtils.toListOfStrings(email.getFrom()));
        message.setTo(EmailUtils.toListOfStrings(email.getRecipients(MimeMessage.RecipientType.TO)));
        message.setCc(EmailUtils.toListOfStrings(email.getRecipients(MimeMessage.RecipientType.CC)));
        message.setBcc(EmailUtils.toListOfStrings(email.getRecipients(MimeMessage.RecipientType.BCC)));
        // Only the first reply-to address is kept; a message without one leaves replyTo unset.
        if (email.getReplyTo() != null && email.getReplyTo().length > 0) {
            List<String> replyTo = EmailUtils.toListOfStrings(email.getReplyTo());
            if (!replyTo.isEmpty()) {
                // picking up the first email id from the replyto.
                message.setReplyTo(replyTo.get(0));
            }
        }
        message.setSentDate(email.getSentDate());
        // Parses the first sender string again to get its personal name part, which is null when
        // the address carries no display name.
        message.setFromDisplayName(new InternetAddress(message.getFrom().get(0)).getPersonal());
        // With sanitizing on, Jsoup's relaxed safelist strips markup that is not on that list from
        // the subject; a null subject stays unset.
        if (email.getSubject() != null) {
            message.setSubject(
                    (account.isSanitizeEmailBodyForXSSScript())
                            ? Jsoup.clean(email.getSubject(), Safelist.relaxed())
                            : email.getSubject());
        }

        return message;
    }

    /**
     * Dispatches on the handling setting; an empty list, or any value other than MoveMessage or
     * DeleteMessage, does nothing.
     */
    private void processMailsAsPerMsgHandling(final List<MimeMessage> toMoveList, Folder folder)
            throws MessagingException {
        if (toMoveList == null || toMoveList.isEmpty()) {
            return;
        }
        if (account.getHandling().equals("MoveMessage")) {
            moveMails(toMoveList, folder);
        } else if (account.getHandling().equals("DeleteMessage")) {
            deleteMails(toMoveList);
        }
    }

    /**
     * Creates the target folder when missing and throws if that fails. Each message is copied on
     * its own and then flagged DELETED in the source, so a failed copy throws before its original
     * is flagged. Removal of the original waits for an expunge of the source folder, such as the
     * close in fetchEmails.
     */
    private void moveMails(final List<MimeMessage> toMoveList, Folder source) throws MessagingException {
        try (Folder moveFolder = this.store.getFolder(this.account.getMoveFolder())) {
            if (!moveFolder.exists()) {
                boolean folderCreated = moveFolder.create(Folder.HOLDS_MESSAGES);

                if (!folderCreated) {
                    throw new MessagingException("Failed to create the target folder: " + this.account.getMoveFolder());
                }
            }
            moveFolder.open(Folder.READ_WRITE);
            for (MimeMessage message : toMoveList) {
                source.copyMessages(new MimeMessage[] { message }, moveFolder);
                message.setFlag(Flags.Flag.DELETED, true);
            }
        }
    }

    /**
     * Only sets the DELETED flag; the messages are removed when the folder is expunged, as
     * fetchEmails does on close.
     */
    private void deleteMails(final List<MimeMessage> toMoveList) throws MessagingException {
        for (MimeMessage message : toMoveList) {
            message.setFlag(Flags.Flag.DELETED, true);
        }
    }

    /**
     * A plain-text or HTML message sets the body directly, and a multipart one is walked part by
     * part until the OOM flag is set. Any other top-level type adds neither body nor attachments.
     */
    private void processEmailContent(MimeMessage email, Message message)
            throws MessagingException, IOException, ReceiveMailsException {
        if (email.isMimeType("text/plain")
                || email.isMimeType("text/html")) {
            EmailUtils.setEmailContent(message, email.getContent(), email.getContentType(),
                    account.isSanitizeEmailBodyForXSSScript());
            // Records whether the text just set came from HTML.
            message.setHTML(email.isMimeType("text/html"));
        } else if (email.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) email.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                processEmailParts(mp.getBodyPart(i), message);
                if (outOfMemoryOccurred) {
                    // discards the message as we cant get the complete message
                    break;
                }
            }
        }
    }

    /**
     * Text parts with no disposition or an inline one become body text. Each such part calls
     * setEmailContent and setHTML, so the HTML flag matches the last one seen, e.g. HTML in a
     * plain-then-HTML alternative. Nested multiparts recurse through processEmailSubParts, and
     * everything else, including text parts marked as attachments, becomes an attachment.
     */
    private void processEmailParts(Part part, Message message)
            throws MessagingException, IOException, ReceiveMailsException {
        if ((part.getDisposition() == null || part.getDisposition().equals("inline")) && // For INLINE attchments
                (part.isMimeType("text/plain")
                        || part.isMimeType("text/html"))) {
            EmailUtils.setEmailContent(message, part.getContent(), part.getContentType(),
                    account.isSanitizeEmailBodyForXSSScript());
            message.setHTML(part.isMimeType("text/html"));
        } else {
            if (part.isMimeType("multipart/*")) {
                processEmailSubParts((Multipart) part.getContent(), message);
            } else {
                processAttachment(part, message);
            }
        }
    }

    /**
     * Builds an Attachment from the part's headers and reads its whole content into memory in
     * 4096-byte chunks. An OutOfMemoryError anywhere here drops this attachment and sets the flag
     * that makes the callers stop and discard the message.
     */
    private void processAttachment(Part part, Message message) throws MessagingException, IOException {
        // If OOME occurs while processing attachments, we simply stop the filling of that details to the list.
        // This allows us to return the object and jitter on new object creation at the dravivo side will initiate the GC to collect the trash causing OOME at earliest.
        try {
            Attachment attach = new Attachment();
            attach.setAttachmentName(part.getFileName());
            attach.setAttachmentSize(part.getSize());
            attach.setAttachmentPosition(part.getDisposition());
            attach.setAttachmentType(part.getContentType());
            if (part instanceof MimeBodyPart) {
                MimeBodyPart mimeBodyPart = (MimeBodyPart) part;
                if (mimeBodyPart.getContentID() != null) {
                    // Angle brackets are stripped from the Content-ID, e.g. <logo> becomes logo,
                    // and any part with a Content-ID is then treated as inline.
                    attach.setAttachmentContentID(mimeBodyPart.getContentID().replace("<", "").replace(">", ""));
                    attach.setAttachmentPosition("inline"); // Forced to inline to get the file name as noname.
                }
            }

            // When inline images are off, inline parts are relabelled as attachments, and unnamed
            // ones get the name noname.
            if (attach.getAttachmentPosition() != null && (attach.getAttachmentPosition().equals("inline") && (!account.isUseInlineImages()))) {
                attach.setAttachmentPosition("attachment");
                if (attach.getAttachmentName() == null || attach.getAttachmentName().length() == 0) {
                    // Forcing the name to noname if inline images are not supported
                    attach.setAttachmentName("noname");
                }
            }

            // The buffer's initial capacity comes from the part's reported size.
            try (InputStream is = part.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream(part.getSize())) {
                // Took buffer size as per the io buffersize.
                byte[] data = new byte[4096];
                // 4kb
                int nRead;
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                
                attach.setAttachmentContent(buffer.toByteArray());
            }
            // Creates the list on the first attachment and sets it back, so the message holds it
            // in either case.
            List<Attachment> attachmentList = message.getAttachment();
            if (attachmentList == null) {
                attachmentList = new ArrayList<>();
            }

            attachmentList.add(attach);
            message.setAttachment(attachmentList);
        } catch (OutOfMemoryError e) {
            logger.info("OOME detected!! Gracefully handling the error.");
            outOfMemoryOccurred = true;
        }
    }

    /**
     * Applies the same stop rule as processEmailContent to nested multiparts.
     */
    private void processEmailSubParts(Multipart part, Message message) throws MessagingException, IOException, ReceiveMailsException {
        for (int i = 0; i < part.getCount(); i++) {
            processEmailParts(part.getBodyPart(i), message);
            if (outOfMemoryOccurred) {
                // discards the message as we cant get the complete message
                break;
            }
        }
    }

    private void addSearchTerm(SearchTerm term) {
        this.searchTerm.add(term);
    }

    @Override
    public void close() throws MessagingException {
        if (store != null && store.isConnected()) {
            store.close();
        }
    }

    /**
     * This method should check if the IDLE command supported by the mail server
     * 
     * @return True if the IDLE command supported, false otherwise
     * @throws MessagingException MessagingException
     */
    boolean isIDLESupported() throws MessagingException {
        // Only an IMAPStore is asked for the idle capability; any other kind of store reports
        // false.
        if (store instanceof IMAPStore) {
            return ((IMAPStore) store).hasCapability("idle");
        }
        return false;
    }

    /**
     * Aborts the running IDLE command and stops the notification listener.
     */
    void abortIDLE() throws MessagingException {
        // idleAbort ends the IDLE in progress so that idle() in the listener loop returns; the
        // stop flag set afterwards then ends the loop instead of starting another IDLE.
        notificationFolder.doCommand(new IMAPFolder.ProtocolCommand() {
            @Override
            public Object doCommand(IMAPProtocol imapProtocol) throws com.sun.mail.iap.ProtocolException {
                imapProtocol.idleAbort();
                return true;
            }
        });

        stopNotificationListener = true;
    }

    /**
     * This method should start listening to new emails from mail server
     *
     * @param newEmailNotificationListener NewEmailNotificationListener
     */
    void startMessageCountListener(final NewEmailNotificationListener newEmailNotificationListener)
            throws MessagingException {
        // Try-with-resources closes the folder when the loop ends or throws; NoHandling opens it
        // read-only, as fetchEmails does.
        try (Folder folder = store.getFolder(account.getFolder())) {
            if (account.getHandling().equals("NoHandling")) {
                folder.open(Folder.READ_ONLY);
            } else {
                folder.open(Folder.READ_WRITE);
            }

            newEmailNotificationListener.onEmailNotificationStateChanged(NotificationState.CONNECTIONESTABLISHED, "Connection with the email folder established successfully.");
            setupNotificationListener(newEmailNotificationListener, folder);

            // Sends NOOP periodically to keep the idle connection from timing out.
            ScheduledExecutorService noopThread = Executors.newSingleThreadScheduledExecutor();
            Runnable noopRunnable = () -> {
                try {
                    ((IMAPFolder) folder).doCommand(new IMAPFolder.ProtocolCommand() {
                        @Override
                        public Object doCommand(IMAPProtocol p)
                                throws com.sun.mail.iap.ProtocolException {
                            p.simpleCommand("NOOP", null);
                            return null;
                        }
                    });
                } catch (MessagingException ex) {
                    logger.error("Error while keeping server active", ex);
                }
            };

            // Published before the loop so that abortIDLE can reach the folder.
            notificationFolder = (IMAPFolder) folder;
            // The first NOOP goes out after 10 seconds, then one every 10 seconds, on the same
            // folder connection as the IDLE.
            noopThread.scheduleAtFixedRate(noopRunnable, 10, 10, TimeUnit.SECONDS);

            // Listens for email receipt events
            newEmailNotificationListener.onEmailNotificationStateChanged(NotificationState.SUBSCRIPTIONSUCCESS, "Successfully subscribed for new email notification.");
            // Re-enters IDLE each time idle() returns, until abortIDLE sets the stop flag or the
            // thread is interrupted; Thread.interrupted also clears the interrupt status.
            while ((!stopNotificationListener) && (!Thread.interrupted())) {
                try {
                    // Blocks until the server reports a change or the IDLE is aborted
                    ((IMAPFolder) folder).idle();
                } catch (FolderClosedException e) {
                    // A closed folder means the connection dropped. The NOOP task and the store
                    // are stopped and the listener is told. Recovery then blocks until it
                    // reconnects and runs this method again in a nested call, or gives up and
                    // interrupts the thread so this loop ends.
                    noopThread.shutdown();
                    logger.error("Lost connection with server, re-connecting again.");
                    close();
                    newEmailNotificationListener.onEmailNotificationStateChanged(NotificationState.CONNECTIONLOST, "Lost connection with server, re-connecting again.");
                    recoverFromConnectionLossAndStartListening(newEmailNotificationListener);
                } catch (MessagingException | RuntimeException e) {
                    // Any other failure ends the listener, and the NOOP thread with it.
                    noopThread.shutdown();
                    throw e;
                }
            }
            noopThread.shutdown();
        }
    }

    /**
     * Registers the callback that parses newly added messages. Each message resets the OOM flag,
     * and one that fails to parse or runs out of memory is skipped without stopping the others.
     * Handling runs for the whole event before delivery, and the listener is called only when at
     * least one message parsed.
     */
    private void setupNotificationListener(final NewEmailNotificationListener newEmailNotificationListener, Folder folder) {
        folder.addMessageCountListener(new MessageCountAdapter() {
            @Override
            public void messagesAdded(MessageCountEvent ev) {
                List<Message> emailList = new ArrayList<>();
                jakarta.mail.Message[] msgs = ev.getMessages();
                List<MimeMessage> toMoveList = new ArrayList<>(msgs.length);
                for (jakarta.mail.Message msg : msgs) {

                    try {
                        MimeMessage email = (MimeMessage) msg;
                        outOfMemoryOccurred = false;
                        Message message = toEmailMessage(email);
                        processEmailContent(email, message);
                        if (outOfMemoryOccurred) {
                            // an incomplete message is neither delivered nor moved or deleted
                            continue;
                        }
                        emailList.add(message);
                        if (account.getHandling().equals("MoveMessage")
                                || account.getHandling().equals("DeleteMessage")) {
                            toMoveList.add(email);
                        }
                    } catch (Exception e) {
                        logger.error(String.format("Error while parsing mail:%s", e.getMessage()));
                    }
                }

                try {
                    processMailsAsPerMsgHandling(toMoveList, folder);
                    toMoveList.clear();
                } catch (MessagingException e) {
                    logger.error("Error while processing message handling.");
                }

                if (!emailList.isEmpty()) {
                    newEmailNotificationListener.onEmailNotificationReceived(emailList);
                }
                emailList.clear();
            }
        });
    }


    /**
     * Rebuilds the store in a scheduled task, waiting before each attempt. Attempt k leaves the
     * counter at 20 - k; once it falls below 10, after attempt 11, the delay rises to 10 minutes.
     * Attempts 1 to 11 therefore wait 1 minute and attempts 12 to 20 wait 10, about 101 minutes
     * before giving up.
     */
    void recoverFromConnectionLossAndStartListening(NewEmailNotificationListener newEmailNotificationListener) throws MessagingException {
        ScheduledExecutorService reConnectThread = Executors.newSingleThreadScheduledExecutor();
        Callable<Boolean> reConnectCallable = () -> {
            // Replaces the shared store, so the restarted listener opens its folder on the new
            // connection.
            this.store = ReceiveEmailStoreProvider.createStore(account);
            return store.isConnected();
        };
        boolean isConnected = false;
        connectionRecoveryAttemptLimit = 20;
        long nxtDelay = 1;
        do {
            // Re-attempts connection establishment every minute at first, then every 10 minutes, for at most 20 attempts.
            ScheduledFuture<Boolean> result = reConnectThread.schedule(reConnectCallable, nxtDelay, TimeUnit.MINUTES);
            try {
                isConnected = result.get();
            } catch (ExecutionException e) {
                // A failed connect still counts as an attempt, and the loop tries again.
                logger.error("Exception while connecting server, re-trying again.");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            connectionRecoveryAttemptLimit--;
            if (connectionRecoveryAttemptLimit <= 0) {
                break;
            }
            if (connectionRecoveryAttemptLimit < 10) {
                nxtDelay = 10;
            }
        } while (!isConnected);
        reConnectThread.shutdown();

        // On success the listener restarts; otherwise the listener is told, and the interrupt flag
        // makes the caller's IDLE loop stop.
        if (isConnected) {
            startMessageCountListener(newEmailNotificationListener);
        } else {
            newEmailNotificationListener.onEmailNotificationStateChanged(NotificationState.CONNECTIONRETRYEXHAUSTED, "Unable to recover from connection loss with the email server. Stopping notification service.");
            Thread.currentThread().interrupt();
        }
    }
}
