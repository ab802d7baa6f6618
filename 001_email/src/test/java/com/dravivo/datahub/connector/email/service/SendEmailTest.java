/*
 * Integration tests of sending mail through EmailServiceWorker. An in-process GreenMail SMTP
 * server on a dynamic port receives each mail, and an UnboundID in-memory directory holds one
 * recipient's certificate for encryption. Key pairs and self-signed certificates are made on the
 * fly with Bouncy Castle, so the tests need no key files. Every test starts from empty mailboxes.
 * sendError unwraps the cause that sendMail wraps, so refusals are checked by their underlying
 * message. The cases cover bodies, recipients, attachment naming, signing, encryption from the
 * directory and the connection check.
 */
package com.dravivo.datahub.connector.email.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravivo.datahub.connector.email.model.Attachment;
import com.dravivo.datahub.connector.email.model.LDAPConfiguration;
import com.dravivo.datahub.connector.email.model.SendEmailAccount;
import com.dravivo.datahub.connector.email.model.SendEmailMessage;
import com.dravivo.datahub.connector.email.utils.SendMailsException;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sends through GreenMail's SMTP server in this JVM; recipients' certificates come from an
 * UnboundID in-memory directory.
 */
class SendEmailTest {
    /**
     * Password for both the PKCS#12 store and its key entry; the signing tests also hand it to the
     * account.
     */
    private static final String PASSPHRASE = "changeit";
    private static final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    private static InMemoryDirectoryServer ldap;
    /**
     * Kept so the encryption test can decrypt with the private key that matches the certificate in
     * the directory.
     */
    private static KeyPair bobKeys;
    private static X509Certificate bobCertificate;

    @BeforeAll
    static void startServers() throws Exception {
        greenMail.start();
        // Login of the sending account, which the server checks on each authenticated send.
        greenMail.setUser("sender@example.com", "sender@example.com", "secret");

        bobKeys = newKeyPair();
        bobCertificate = certificate("bob@example.com", bobKeys);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // With no schema, the directory accepts any entries and attributes unchecked, including
        // the binary certificate attribute.
        config.setSchema(null);
        // Port 0 lets the OS pick a port, which the tests read back through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        // The base entry must exist before the entry below it can be added.
        ldap.add(new Entry("dc=example,dc=com", new Attribute("objectClass", "domain"), new Attribute("dc", "example")));
        // The certificate is stored as its DER encoding next to the mail attribute, which is what
        // the recipient lookup finds it by.
        ldap.add(new Entry("uid=bob,dc=example,dc=com", new Attribute("objectClass", "inetOrgPerson"),
                new Attribute("mail", "bob@example.com"),
                new Attribute("userCertificate;binary", bobCertificate.getEncoded())));
        ldap.startListening();
    }

    @AfterAll
    static void stopServers() {
        greenMail.stop();
        ldap.shutDown(true);
    }

    @BeforeEach
    void emptyMailboxes() throws Exception {
        // Received mails are counted over the whole server, so each test must start from none.
        greenMail.purgeEmailFromAllMailboxes();
    }

    @Test
    void sendsMailWithBodiesRecipientsAndAttachments() throws Exception {
        SendEmailMessage message = message("to@example.com");
        // Markup and an ampersand in the subject must arrive unchanged.
        message.setSubject("Q&A: Quarterly <b>report</b>");
        message.setContent("<p>Hello <b>team</b></p>");
        message.setCc(List.of("cc@example.com"));
        message.setBcc(List.of("bcc@example.com"));
        message.setReplyTo("reply@example.com");
        message.setFrom(List.of("from@example.com"));
        // Three names: a real one, an empty one and a null one, to see how each is handled.
        message.setAttachment(List.of(attachment("report.txt", "figures"), attachment("", "second"),
                attachment(null, "third")));

        new EmailServiceWorker(account()).sendMail(message);

        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail keeps one copy per delivered recipient, so To, Cc and Bcc give 3.
        assertEquals(3, received.length, "one copy each for To, Cc and Bcc");
        MimeMessage mail = received[0];
        assertEquals("Q&A: Quarterly <b>report</b>", mail.getSubject());
        InternetAddress from = (InternetAddress) mail.getFrom()[0];
        assertEquals("from@example.com", from.getAddress());
        // The account's display name becomes the personal part of the From address set on the
        // message.
        assertEquals("Account Name", from.getPersonal());
        assertEquals("reply@example.com", ((InternetAddress) mail.getReplyTo()[0]).getAddress());
        assertEquals("to@example.com", mail.getRecipients(RecipientType.TO)[0].toString());
        assertEquals("cc@example.com", mail.getRecipients(RecipientType.CC)[0].toString());
        // Bcc must not appear as a header in the delivered mail.
        assertNull(mail.getRecipients(RecipientType.BCC));
        List<String> parts = parts(mail);
        // Body parts carry no file name, hence the null prefix. Both the plain text and the HTML
        // body must be present.
        assertTrue(parts.contains("null:Hello team"), parts::toString);
        assertTrue(parts.contains("null:<p>Hello <b>team</b></p>"), parts::toString);
        assertTrue(parts.contains("report.txt:figures"), parts::toString);
        // An empty name is replaced by Attachment plus the 1-based position, so the second
        // attachment becomes Attachment2.
        assertTrue(parts.contains("Attachment2:second"), parts::toString);
        // For the null name, only the content is checked.
        assertTrue(parts.stream().anyMatch(part -> part.endsWith(":third")), parts::toString);
    }

    @Test
    void refusesMailWithoutBodyOrRecipients() throws Exception {
        SendEmailMessage noBody = message("to@example.com");
        // A null plain body is refused with this exact message.
        noBody.setPlainBody(null);
        assertEquals("Email body cannot be null.", sendError(account(), noBody));

        SendEmailMessage blankBody = message("to@example.com");
        blankBody.setPlainBody("  ");
        blankBody.setContent(" ");
        // Whitespace in both bodies counts as empty; the message may go on past this prefix.
        assertTrue(sendError(account(), blankBody).startsWith("Email body cannot be empty."));

        SendEmailMessage noRecipients = message("to@example.com");
        noRecipients.setTo(null);
        assertEquals("No recipients given, cannot send email.", sendError(account(), noRecipients));
        // None of the three refusals may deliver anything.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void signsMailWithTheAccountsCertificate() throws Exception {
        SendEmailAccount account = account();
        // A PKCS#12 store holding a fresh key and a self-signed certificate for the sender.
        account.setP12Certificate(pkcs12("sender@example.com"));
        account.setPassphrase(PASSPHRASE);
        SendEmailMessage message = message("to@example.com");
        message.setSigned(true);

        new EmailServiceWorker(account).sendMail(message);

        // A signed mail arrives as multipart/signed, so the body stays readable next to a detached
        // signature.
        assertTrue(greenMail.getReceivedMessages()[0].getContentType().startsWith("multipart/signed"));
    }

    @Test
    void refusesSigningWithoutCertificateOrPassphrase() throws Exception {
        SendEmailMessage message = message("to@example.com");
        message.setSigned(true);
        SendEmailAccount account = account();
        // An empty byte array counts as a missing certificate.
        account.setP12Certificate(new byte[0]);
        account.setPassphrase(PASSPHRASE);
        assertEquals("Email signing certificate cannot be empty", sendError(account, message));

        account.setP12Certificate(pkcs12("sender@example.com"));
        // A blank passphrase is refused even with a valid certificate.
        account.setPassphrase(" ");
        assertEquals("Email signing certificate passphrase cannot be empty", sendError(account, message));
    }

    @Test
    void encryptsMailForEachRecipientsCertificateFromLdap() throws Exception {
        SendEmailAccount account = account();
        // The recipient lookup searches below this base DN, where the recipient's entry sits.
        account.setLdapConfigurations(ldapConfiguration("dc=example,dc=com"));
        SendEmailMessage message = message("bob@example.com");
        message.setPlainBody("Secret plan");
        message.setEncrypted(true);

        new EmailServiceWorker(account).sendMail(message);

        MimeMessage mail = greenMail.getReceivedMessages()[0];
        // Encryption turns the whole mail into an application/pkcs7-mime envelope.
        assertTrue(mail.getContentType().contains("application/pkcs7-mime"), mail.getContentType());
        // Finds the envelope's recipient entry by the certificate's issuer and serial number.
        RecipientInformation recipient = new SMIMEEnveloped(mail).getRecipientInfos()
                .get(new JceKeyTransRecipientId(bobCertificate));
        // Decrypting with the matching private key must give back the original plain body.
        MimeBodyPart decrypted = SMIMEUtil.toMimeBodyPart(
                recipient.getContent(new JceKeyTransEnvelopedRecipient(bobKeys.getPrivate())));
        assertTrue(parts(decrypted).contains("null:Secret plan"));
    }

    @Test
    void refusesEncryptionWithoutRecipientCertificateOrSearchBase() throws Exception {
        SendEmailMessage message = message("bob@example.com");
        // The Cc recipient has no directory entry, so no certificate is found. The whole send is
        // refused, and the message names that recipient.
        message.setCc(List.of("eve@example.com"));
        message.setEncrypted(true);
        SendEmailAccount account = account();
        account.setLdapConfigurations(ldapConfiguration("dc=example,dc=com"));
        assertEquals("Email not sent to the following user(no valid certificate) : eve@example.com",
                sendError(account, message));

        // A null base DN is refused with its own message.
        account.setLdapConfigurations(ldapConfiguration(null));
        assertEquals("BaseDN cannot be null.", sendError(account, message));
        // Neither refusal sends anything, not even to the recipient who has a certificate.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void testsTheOutgoingConnection() throws Exception {
        assertTrue(new EmailServiceWorker(account()).isConnected());

        // Nothing listens on loopback port 1 here, so the connection check throws instead of
        // returning false.
        SendEmailAccount closed = new SendEmailAccount("127.0.0.1", 1, "sender@example.com", "secret");
        assertThrows(SendMailsException.class, () -> new EmailServiceWorker(closed).isConnected());
    }

    private static SendEmailAccount account() throws Exception {
        SendEmailAccount account = new SendEmailAccount("127.0.0.1", greenMail.getSmtp().getPort(),
                "sender@example.com", "secret");
        // The first test expects this name in the From header.
        account.setFromDisplayName("Account Name");
        return account;
    }

    private static SendEmailMessage message(String to) {
        SendEmailMessage message = new SendEmailMessage();
        message.setSubject("Hello");
        message.setPlainBody("Hello team");
        message.setTo(List.of(to));
        return message;
    }

    /**
     * Only name and content are set; size, type, position and content ID stay at their defaults.
     */
    private static Attachment attachment(String name, String content) {
        Attachment attachment = new Attachment();
        attachment.setAttachmentName(name);
        attachment.setAttachmentContent(content.getBytes(StandardCharsets.UTF_8));
        return attachment;
    }

    private static LDAPConfiguration ldapConfiguration(String searchBase) {
        LDAPConfiguration configuration = new LDAPConfiguration();
        configuration.setHost("127.0.0.1");
        configuration.setPort(ldap.getListenPort());
        configuration.setSearchBaseName(searchBase);
        return configuration;
    }

    /** The message of the cause that sendMail wraps. */
    private static String sendError(SendEmailAccount account, SendEmailMessage message) throws Exception {
        EmailServiceWorker worker = new EmailServiceWorker(account);
        // Also fails the test when sendMail returns normally or throws another type.
        return assertThrows(SendMailsException.class, () -> worker.sendMail(message)).getCause().getMessage();
    }

    /** Each leaf part as "file name:text". */
    private static List<String> parts(Part part) throws Exception {
        List<String> parts = new ArrayList<>();
        // Recurses into nested multiparts, so leaves are listed depth first in part order.
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                parts.addAll(parts(multipart.getBodyPart(i)));
            }
        } else {
            // getInputStream undoes the transfer encoding, so the text compares as written. Body
            // parts have a null file name.
            parts.add(part.getFileName() + ":" + new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        return parts;
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA keys for both the signing and the encryption certificates.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String email, KeyPair keys) throws Exception {
        // The address sits in both the CN and E attributes, and the same name serves as issuer and
        // subject, which makes the certificate self-signed.
        X500Name name = new X500Name("CN=" + email + ",E=" + email);
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds. Validity runs from one day back to one
        // day ahead, so the certificate holds for the whole run.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 86_400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private static byte[] pkcs12(String email) throws Exception {
        KeyPair keys = newKeyPair();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) starts an empty store, which must happen before any entry can be set.
        store.load(null, null);
        // The key entry is protected with the same passphrase as the store.
        store.setKeyEntry("signer", keys.getPrivate(), PASSPHRASE.toCharArray(),
                new Certificate[] {certificate(email, keys)});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, PASSPHRASE.toCharArray());
        return out.toByteArray();
    }
}
