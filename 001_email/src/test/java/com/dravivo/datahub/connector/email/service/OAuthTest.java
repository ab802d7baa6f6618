/*
 * Checks that sending and reading authenticate with the token from the account's token worker
 * instead of a password. One standalone GreenMail process, configured by system properties, serves
 * SMTP, SMTPS and IMAP on free loopback ports, and its single user's password is the token.
 * Sending is verified through the server's verbose log, which records the AUTH command each client
 * chose. Reading is verified by fetching the sent mail back. A second test checks that blank
 * tokens are refused on both paths.
 */
package com.dravivo.datahub.connector.email.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravivo.datahub.connector.email.model.Message;
import com.dravivo.datahub.connector.email.model.Protocol;
import com.dravivo.datahub.connector.email.model.ReceiveEmailAccount;
import com.dravivo.datahub.connector.email.model.SendEmailAccount;
import com.dravivo.datahub.connector.email.model.SendEmailMessage;
import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;
import com.dravivo.datahub.connector.email.utils.SendMailsException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against GreenMail 2.1's standalone server, which takes XOAUTH2 and checks the token
 * against the user's password; the build copies its jar into target/.
 */
class OAuthTest {
    private static final String USER = "alice@example.com";
    private static final String TOKEN = "token-123";
    /**
     * The server process writes its combined output here, and the first test reads it back to
     * count AUTH commands.
     */
    private static final File LOG = new File("target/greenmail-standalone.log");
    private static Process server;
    private static int smtpPort;
    private static int smtpsPort;
    private static int imapPort;

    @BeforeAll
    static void startServer() throws Exception {
        // Three free ports are picked here because the server takes its ports from the command
        // line.
        smtpPort = freePort();
        smtpsPort = freePort();
        imapPort = freePort();
        // greenmail.users takes the local part, a colon, the password, then @ and the domain, so
        // replacing @ inserts the token as the password. users.login=email makes the full address
        // the login name.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dgreenmail.smtp.hostname=127.0.0.1", "-Dgreenmail.smtp.port=" + smtpPort,
                "-Dgreenmail.smtps.hostname=127.0.0.1", "-Dgreenmail.smtps.port=" + smtpsPort, "-Dgreenmail.verbose",
                "-Dgreenmail.imap.hostname=127.0.0.1", "-Dgreenmail.imap.port=" + imapPort,
                "-Dgreenmail.users=" + USER.replace("@", ":" + TOKEN + "@"), "-Dgreenmail.users.login=email",
                "-jar", "target/greenmail-standalone.jar")
                .redirectErrorStream(true).redirectOutput(LOG).start();
        // All three listeners must accept before any test runs, since the server starts in the
        // background.
        waitForPort(smtpPort);
        waitForPort(smtpsPort);
        waitForPort(imapPort);
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void sendsAndReadsMailWithTheCallersAccessToken() throws Exception {
        // The password is null, so only the token worker can supply the credential.
        SendEmailAccount sendAccount = new SendEmailAccount("127.0.0.1", smtpPort, USER, null);
        sendAccount.setOAuthUsed(true);
        // The worker's parameters are ignored, and it always returns the token the server takes as
        // the password.
        sendAccount.setoAuthAccessTokenWorker(params -> TOKEN);
        SendEmailMessage message = new SendEmailMessage();
        message.setSubject("Token mail");
        message.setPlainBody("sent over XOAUTH2");
        message.setTo(List.of(USER));
        new EmailServiceWorker(sendAccount).sendMail(message);
        // A second send goes over the SMTPS port, so both the plain and the SSL send paths must
        // choose XOAUTH2.
        SendEmailAccount sslAccount = new SendEmailAccount("127.0.0.1", smtpsPort, USER, null);
        sslAccount.setOAuthUsed(true);
        sslAccount.setUseSSLSMTP(true);
        sslAccount.setUseSSLServerCheckIdentity(false);
        sslAccount.setoAuthAccessTokenWorker(params -> TOKEN);
        new EmailServiceWorker(sslAccount).sendMail(message);
        String log = Files.readString(LOG.toPath());
        // split with a limit of -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts every occurrence. Two occurrences give three pieces, which is one XOAUTH2 login
        // per send. The whole log serves as the failure message.
        assertEquals(2, log.split("C: AUTH XOAUTH2", -1).length - 1, log);
        // Neither send may fall back to a password login.
        assertFalse(log.contains("C: AUTH LOGIN") || log.contains("C: AUTH PLAIN"), log);

        // The mail is read back over IMAP with the token as the only credential.
        EmailServiceWorker receiver = new EmailServiceWorker(receiveAccount(TOKEN));
        FetchCollector collector = new FetchCollector();
        receiver.registerOnFetchEmailListener(collector);
        // The fetch runs on another thread, and await blocks until the listener reports its end or
        // failure.
        receiver.fetchEmailsInBatch();
        // The first mail of the first batch; both sends carry the same subject.
        List<Message> fetched = collector.await().get(0);
        assertEquals("Token mail", fetched.get(0).getSubject());
    }

    @Test
    void refusesABlankAccessToken() throws Exception {
        // A password is given here but must not count, because with OAuth on only the blank token
        // decides.
        SendEmailAccount sendAccount = new SendEmailAccount("127.0.0.1", smtpPort, USER, "ignored");
        sendAccount.setOAuthUsed(true);
        // Whitespace alone must count as empty, not only a zero-length string.
        sendAccount.setoAuthAccessTokenWorker(params -> " ");
        SendEmailMessage message = new SendEmailMessage();
        message.setPlainBody("never sent");
        message.setTo(List.of(USER));
        EmailServiceWorker sender = new EmailServiceWorker(sendAccount);
        // sendMail wraps the check's exception, so the message is read from the cause; startsWith
        // allows text after it.
        assertTrue(assertThrows(SendMailsException.class, () -> sender.sendMail(message))
                .getCause().getMessage().startsWith("While using OAuth accessToken cannot be empty"));

        EmailServiceWorker receiver = new EmailServiceWorker(receiveAccount(""));
        // On the receive side the same check surfaces from isConnected as a ReceiveMailsException
        // carrying the message itself, not a cause.
        assertTrue(assertThrows(ReceiveMailsException.class, receiver::isConnected)
                .getMessage().startsWith("While using OAuth accessToken cannot be empty"));
    }

    private static ReceiveEmailAccount receiveAccount(String token) throws Exception {
        ReceiveEmailAccount account = new ReceiveEmailAccount(Protocol.IMAP, "127.0.0.1", imapPort, USER, null);
        account.setOAuthUsed(true);
        account.setoAuthAccessTokenWorker(params -> token);
        return account;
    }

    /**
     * Port 0 lets the OS choose a port, and closing the socket on return frees it for the server.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Tries up to 200 connects at 100 ms apart, about 20 seconds, and returns on the first
     * success.
     */
    private static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("GreenMail standalone did not start, see target/greenmail-standalone.log");
    }
}
