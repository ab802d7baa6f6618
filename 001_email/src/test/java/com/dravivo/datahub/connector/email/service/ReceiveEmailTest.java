/*
 * Integration tests of reading mail through EmailServiceWorker against an in-process GreenMail
 * with IMAP and POP3 on dynamic ports. The server is shared, but each test makes a fresh user
 * through newMailbox, so one test's mails and folders never reach another. Fetches are
 * asynchronous: the fetch helper waits out any still-running fetch of the same account, starts a
 * new one and blocks on a FetchCollector until the listener reports the end. The cases cover
 * connection checks, batch size and order, batch import, move and delete handling, date search,
 * multipart parsing and IMAP IDLE notifications.
 */
package com.dravivo.datahub.connector.email.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravivo.datahub.connector.email.model.Attachment;
import com.dravivo.datahub.connector.email.model.Constants;
import com.dravivo.datahub.connector.email.model.FetchStrategy;
import com.dravivo.datahub.connector.email.model.MailSearchCriteria;
import com.dravivo.datahub.connector.email.model.Message;
import com.dravivo.datahub.connector.email.model.NotificationState;
import com.dravivo.datahub.connector.email.model.Protocol;
import com.dravivo.datahub.connector.email.model.ReceiveEmailAccount;
import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.activation.DataHandler;
import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reads from GreenMail's IMAP (with IDLE) and POP3 servers in this JVM; each test has a mailbox
 * of its own.
 */
class ReceiveEmailTest {
    /**
     * dynamicPort swaps the fixed test ports for free ones, so the tests read the real ports
     * through getImap and getPop3.
     */
    private static final GreenMail greenMail =
            new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {ServerSetupTest.IMAP, ServerSetupTest.POP3}));
    /**
     * Default properties suffice, since this session only builds test mails and opens the IMAP
     * store of the count helper.
     */
    private static final Session session = Session.getInstance(new Properties());
    /**
     * Plain static counter, so newMailbox relies on the tests of this class not running at the
     * same time.
     */
    private static int mailboxes;

    @BeforeAll
    static void startGreenMail() {
        greenMail.start();
    }

    @AfterAll
    static void stopGreenMail() {
        greenMail.stop();
    }

    @Test
    void testsConnectionsOverImapAndPop3AndListsFolders() throws Exception {
        String user = newMailbox();
        // The same mailbox must answer over both protocols.
        assertTrue(new EmailServiceWorker(account(Protocol.IMAP, user)).isConnected());
        assertTrue(new EmailServiceWorker(account(Protocol.POP3, user)).isConnected());
        // A new user has no folder but INBOX.
        assertEquals(List.of("INBOX"), new EmailServiceWorker(account(Protocol.IMAP, user)).getFolders());

        // A wrong password must fail with an exception from both calls rather than a false result.
        ReceiveEmailAccount wrongPassword = new ReceiveEmailAccount(Protocol.IMAP, "127.0.0.1",
                greenMail.getImap().getPort(), user, "wrong");
        assertThrows(ReceiveMailsException.class, () -> new EmailServiceWorker(wrongPassword).isConnected());
        // getFolders prefixes its failure message this way and appends the cause's text.
        assertTrue(assertThrows(ReceiveMailsException.class, () -> new EmailServiceWorker(wrongPassword).getFolders())
                .getMessage().startsWith("Could not get Folder List : "));
    }

    @Test
    void fetchesOneBatchOfTheOldestOrLatestMailsWithoutBatchImport() throws Exception {
        String user = newMailbox("one", "two", "three");
        ReceiveEmailAccount account = account(Protocol.IMAP, user);
        // Batch size 2 against three mails: without batch import, only the first batch is
        // delivered.
        account.setBatchSize(2);
        // The default order takes the oldest two mails.
        assertEquals(List.of(List.of("one", "two")), subjects(fetch(account)));

        account.setFetchStrategy(FetchStrategy.LATEST);
        // LATEST takes the newest two, yet still lists them oldest first.
        assertEquals(List.of(List.of("two", "three")), subjects(fetch(account)));
    }

    @Test
    void fetchesEveryBatchWithBatchImportAndLeavesTheMails() throws Exception {
        String user = newMailbox("one", "two", "three");
        ReceiveEmailAccount account = account(Protocol.IMAP, user);
        // With batch import every batch is delivered in order, so 3 mails at size 2 give a batch
        // of 2 and then a batch of 1.
        account.setUseBatchImport(true);
        account.setBatchSize(2);

        assertEquals(List.of(List.of("one", "two"), List.of("three")), subjects(fetch(account)));
        // A fetch with no handling set leaves every mail in place.
        assertEquals(3, count(user, "INBOX"));
    }

    @Test
    void movesOrDeletesTheFetchedMails() throws Exception {
        String user = newMailbox("one", "two", "three");
        ReceiveEmailAccount account = account(Protocol.IMAP, user);
        account.setUseBatchImport(true);
        account.setBatchSize(2);
        // Archive did not exist before the fetch, yet it holds all three mails afterwards while
        // INBOX is empty.
        account.setHandling(Constants.MOVE_MSG_HANDLING);
        account.setMoveFolder("Archive");
        assertEquals(List.of(List.of("one", "two"), List.of("three")), subjects(fetch(account)));
        assertEquals(0, count(user, "INBOX"));
        assertEquals(3, count(user, "Archive"));

        // Reading Archive with one batch of 2 and delete handling removes only the two fetched
        // mails, which leaves 1.
        account.setFolder("Archive");
        account.setUseBatchImport(false);
        account.setHandling(Constants.DELETE_MSG_HANDLING);
        assertEquals(List.of(List.of("one", "two")), subjects(fetch(account)));
        assertEquals(1, count(user, "Archive"));
    }

    @Test
    void searchesByReceivedDate() throws Exception {
        String user = newMailbox("one", "two");
        ReceiveEmailAccount account = account(Protocol.IMAP, user);
        MailSearchCriteria criteria = new MailSearchCriteria();
        account.setMailSearchCriteria(criteria);

        // 86,400,000 ms is one day. A start one day ahead matches nothing, and no batch is
        // delivered at all, not even an empty one.
        criteria.setReceivedDateStart(new Date(System.currentTimeMillis() + 86_400_000L));
        assertEquals(List.of(), subjects(fetch(account)));
        // A start one day back matches both mails, which come in one batch.
        criteria.setReceivedDateStart(new Date(System.currentTimeMillis() - 86_400_000L));
        assertEquals(List.of(List.of("one", "two")), subjects(fetch(account)));
    }

    @Test
    void readsMultipartMailWithInlineImagesOnOrOffAndSanitizing() throws Exception {
        String user = newMailbox();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("plain text");
        MimeBodyPart html = new MimeBodyPart();
        // The script tag exercises sanitizing, and the cid reference ties the HTML to the image
        // below.
        html.setText("<p>Hi<script>alert(1)</script><img src=\"cid:logo\"></p>", "UTF-8", "html");
        MimeBodyPart image = new MimeBodyPart();
        image.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] {1, 2, 3}, "image/png")));
        // The angle brackets belong to the header value; the reader is expected to return the ID
        // without them.
        image.setContentID("<logo>");
        image.setDisposition("inline");
        MimeBodyPart related = new MimeBodyPart();
        // A multipart/related part holding the HTML and its image sits inside the outer multipart,
        // next to the plain text and the file.
        related.setContent(new MimeMultipart("related", html, image));
        MimeBodyPart report = new MimeBodyPart();
        report.setText("figures");
        report.setFileName("report.txt");
        report.setDisposition("attachment");
        MimeMessage mail = mail(user, "Rich mail");
        mail.setContent(new MimeMultipart(text, related, report));
        greenMail.getUserManager().getUser(user).deliver(mail);

        ReceiveEmailAccount account = account(Protocol.IMAP, user);
        account.setUseInlineImages(true);
        // The only mail of the first batch.
        Message message = fetch(account).get(0).get(0);
        // Taken from the personal part of the From header that the mail helper sets.
        assertEquals("Sender Name", message.getFromDisplayName());
        assertTrue(message.isHTML());
        // The HTML body wins over the plain one and, with sanitizing off, is kept exactly as sent.
        assertTrue(message.getContent().contains("<script>"));
        // With inline images on, the image comes first, marked inline, with its bare content ID
        // and no name; the file follows it.
        Attachment inline = message.getAttachment().get(0);
        assertEquals("inline", inline.getAttachmentPosition());
        assertEquals("logo", inline.getAttachmentContentID());
        assertNull(inline.getAttachmentName());
        Attachment file = message.getAttachment().get(1);
        assertEquals("report.txt", file.getAttachmentName());
        assertEquals("figures", new String(file.getAttachmentContent()));

        // With inline images off, the image becomes an ordinary attachment named noname while the
        // HTML still points at cid:logo. Sanitizing strips the script.
        account.setUseInlineImages(false);
        account.setSanitizeEmailBodyForXSSScript(true);
        message = fetch(account).get(0).get(0);
        assertFalse(message.getContent().contains("<script>"));
        assertTrue(message.getContent().contains("cid:logo"));
        assertEquals("attachment", message.getAttachment().get(0).getAttachmentPosition());
        assertEquals("noname", message.getAttachment().get(0).getAttachmentName());
    }

    @Test
    void refusesFetchingWithoutListenerOrWithAWrongMoveFolder() throws Exception {
        ReceiveEmailAccount account = account(Protocol.IMAP, newMailbox());
        EmailServiceWorker worker = new EmailServiceWorker(account);
        // A fetch without a registered listener is refused up front.
        assertThrows(ReceiveMailsException.class, worker::fetchEmailsInBatch);

        worker.registerOnFetchEmailListener(new FetchCollector());
        account.setHandling(Constants.MOVE_MSG_HANDLING);
        assertEquals("Move Folder is not set.",
                assertThrows(ReceiveMailsException.class, worker::fetchEmailsInBatch).getMessage());
        // For an account with no folder set, a move folder named Inbox is refused as the search
        // folder.
        account.setMoveFolder("Inbox");
        assertEquals("Move Folder cannot be same as Search Folder.",
                assertThrows(ReceiveMailsException.class, worker::fetchEmailsInBatch).getMessage());
    }

    @Test
    void notifiesOfNewMailOverImapIdleUntilDeregistered() throws Exception {
        String user = newMailbox();
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        // Both callbacks feed one queue, so the order of state changes and mails can be checked.
        NewEmailNotificationListener listener = new NewEmailNotificationListener() {
            @Override
            public void onEmailNotificationStateChanged(NotificationState state, String errorReason) {
                events.add(state);
            }

            @Override
            public void onEmailNotificationReceived(List<Message> messages) {
                events.add(messages.get(0).getSubject());
            }
        };
        EmailServiceWorker worker = new EmailServiceWorker(account(Protocol.IMAP, user));
        worker.registerOnNewMailListener(listener);
        // Registering connects and subscribes in the background. Each step is reported once, in
        // this order, and each must arrive within 10 seconds.
        assertEquals(NotificationState.CONNECTIONESTABLISHED, events.poll(10, TimeUnit.SECONDS));
        assertEquals(NotificationState.SUBSCRIPTIONSUCCESS, events.poll(10, TimeUnit.SECONDS));

        // A delivery during IDLE reaches the listener with that mail first in the list.
        greenMail.getUserManager().getUser(user).deliver(mail(user, "While idle"));
        assertEquals("While idle", events.poll(10, TimeUnit.SECONDS));

        // After deregistering, a further delivery must produce no event within 2 seconds.
        worker.deregisterOnNewMailListener();
        greenMail.getUserManager().getUser(user).deliver(mail(user, "After"));
        assertNull(events.poll(2, TimeUnit.SECONDS));

        // A null listener is refused even on an IMAP account.
        assertThrows(ReceiveMailsException.class, () -> worker.registerOnNewMailListener(null));
        EmailServiceWorker pop3 = new EmailServiceWorker(account(Protocol.POP3, user));
        // POP3 offers no push, so registering there throws UnsupportedOperationException instead
        // of a ReceiveMailsException.
        assertThrows(UnsupportedOperationException.class, () -> pop3.registerOnNewMailListener(listener));
    }

    /** A new user whose inbox holds mails with the given subjects, in that order. */
    private static String newMailbox(String... subjects) throws Exception {
        // The address doubles as the login name, and every user shares the same password.
        String user = "user" + (++mailboxes) + "@example.com";
        greenMail.setUser(user, user, "secret");
        for (String subject : subjects) {
            // Mails go straight into the store without SMTP, so the order of the subjects is the
            // order of arrival.
            greenMail.getUserManager().getUser(user).deliver(mail(user, subject));
        }
        return user;
    }

    private static MimeMessage mail(String to, String subject) throws Exception {
        MimeMessage mail = new MimeMessage(session);
        // The multipart test expects this display name back from getFromDisplayName.
        mail.setFrom("Sender Name <sender@example.com>");
        mail.setRecipients(jakarta.mail.Message.RecipientType.TO, to);
        mail.setSubject(subject);
        mail.setText("body of " + subject);
        return mail;
    }

    private static ReceiveEmailAccount account(Protocol protocol, String user) throws Exception {
        // Any protocol other than IMAP is pointed at the POP3 port.
        int port = protocol == Protocol.IMAP ? greenMail.getImap().getPort() : greenMail.getPop3().getPort();
        return new ReceiveEmailAccount(protocol, "127.0.0.1", port, user, "secret");
    }

    private static List<List<Message>> fetch(ReceiveEmailAccount account) throws Exception {
        // a fetch for the same account is skipped while the last one's thread is still ending
        while (Boolean.TRUE.equals(ReceiveEmailThreadPool.accountBatchThreadStatusMap.get(account.hashCode()))) {
            Thread.sleep(10);
        }
        EmailServiceWorker worker = new EmailServiceWorker(account);
        FetchCollector collector = new FetchCollector();
        worker.registerOnFetchEmailListener(collector);
        worker.fetchEmailsInBatch();
        // Blocks up to 20 seconds for the end of the fetch and rethrows the fetch's failure, if
        // any.
        return collector.await();
    }

    private static List<List<String>> subjects(List<List<Message>> batches) {
        List<List<String>> subjects = new ArrayList<>();
        // One inner list per delivered batch, in delivery order, so the assertions also see where
        // batches split.
        for (List<Message> batch : batches) {
            subjects.add(batch.stream().map(Message::getSubject).collect(Collectors.toList()));
        }
        return subjects;
    }

    private static int count(String user, String folderName) throws Exception {
        // Each call opens a fresh store, closed by try-with-resources. A folder that does not
        // exist counts as zero instead of failing.
        try (Store store = session.getStore("imap")) {
            store.connect("127.0.0.1", greenMail.getImap().getPort(), user, "secret");
            Folder folder = store.getFolder(folderName);
            return folder.exists() ? folder.getMessageCount() : 0;
        }
    }
}
