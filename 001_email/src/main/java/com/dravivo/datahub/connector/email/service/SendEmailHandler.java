/*
 * Builds and sends one outgoing email through Simple Java Mail from an account configuration and a
 * message. send validates the message, calls setConnectionInfo to build the Mailer, and then fills
 * an EmailPopulatingBuilder with subject, bodies, sender, recipients and attachments.
 * setConnectionInfo must run before signing, because it fills the myKeyInfo field that
 * signWithSmime reads, and under OAuth it overwrites the account's password with a fresh access
 * token. Encrypted messages leave the Mailer path: they are converted to a MimeMessage, wrapped in
 * an S/MIME envelope for the certificates found over LDAP, and sent with Transport.send.
 */
package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.Attachment;
import com.dravivo.datahub.connector.email.model.SendEmailAccount;
import com.dravivo.datahub.connector.email.model.SendEmailMessage;
import com.dravivo.datahub.connector.email.utils.EmailUtils;
import com.dravivo.datahub.connector.email.utils.LDAPHelper;
import com.dravivo.datahub.connector.email.utils.DravivoWorkerException;
import com.dravivo.datahub.connector.email.utils.SendMailsException;

import jakarta.activation.MimetypesFileTypeMap;
import jakarta.mail.MessagingException;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;
import org.simplejavamail.MailException;
import org.simplejavamail.api.email.Email;
import org.simplejavamail.api.email.EmailPopulatingBuilder;
import org.simplejavamail.api.mailer.Mailer;
import org.simplejavamail.api.mailer.config.Pkcs12Config;
import org.simplejavamail.api.mailer.config.TransportStrategy;
import org.simplejavamail.converter.EmailConverter;
import org.simplejavamail.email.EmailBuilder;
import org.simplejavamail.mailer.MailerBuilder;
import org.simplejavamail.mailer.internal.MailerRegularBuilderImpl;
import org.simplejavamail.utils.mail.smime.SmimeKeyStore;

class SendEmailHandler {

    public static final String PROTOCOL_SMTPS = "smtps";
    public static final String TLSV_1_2 = "TLSv1.2";
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    /**
     * Written by setConnectionInfo only when the message is signed, and read by send when it
     * signs. For an unsigned message it keeps whatever an earlier call left in it.
     */
    Pkcs12Config myKeyInfo;

    /**
     * Whitespace-only counts as empty. Together with the username check, this decides whether
     * mail.smtp.auth is switched on.
     */
    private static boolean isPasswordNotEmpty(final SendEmailAccount configuration) {
        return configuration.getPassword() != null && !configuration.getPassword().isBlank();
    }

    private static boolean isUsernameNotEmpty(final SendEmailAccount configuration) {
        return configuration.getUsername() != null && !configuration.getUsername().isBlank();
    }

    void send(final SendEmailAccount configuration,
                     final SendEmailMessage message) throws SendMailsException, IOException, MailException, DravivoWorkerException {
        // Runs before the Mailer is built, so a message with no body or no recipients fails
        // without fetching an OAuth token.
        validateMessageBody(message);
        // validateMessageBody only rejects the case where both bodies are null. A content of "   "
        // with a null plainBody passes it, leaves this flag true, and is rejected below.
        boolean isBodyEmpty = true;
        EmailPopulatingBuilder email = EmailBuilder.startingBlank();
        // Must come before signing at 228, because this call sets myKeyInfo. Its Mailer also
        // provides the Session used on the encrypted path.
        Mailer mailer = setConnectionInfo(configuration, message);

        if (message.getSubject() != null) {
            // Subject tags outside Safelist.basic() are stripped. The entities that the cleaner
            // escapes, such as &amp;, are turned back into text for the plain-text subject.
            email.withSubject(Parser.unescapeEntities(Jsoup.clean(message.getSubject(), Safelist.basic()), false));
        }

        if (message.getContent() != null && !message.getContent().trim().isEmpty()) {
            // Only the sanitized content is trimmed. Unsanitized content is passed exactly as
            // given.
            email.withHTMLText(configuration.isSanitizeEmailBodyForXSSScript() ?
                Jsoup.clean(message.getContent().trim(), EmailUtils.prepareSafeListForEmailContent())
                : message.getContent());
            isBodyEmpty = false;
        }
        if (message.getPlainBody() != null && !message.getPlainBody().trim().isEmpty()) {
            email.withPlainText(message.getPlainBody().trim());
            isBodyEmpty = false;
        }
        if (isBodyEmpty) {
            throw new SendMailsException(
                "Email body cannot be empty. Please use content or plainBody to set email body.");
        }
        // The returned map stays empty unless the message is encrypted.
        Map<String, X509Certificate> recipientCertMap = setRecipients(configuration, message, email);

        setAttachments(message.getAttachment(),email);

        if (message.isSigned()) {
            email.signWithSmime(myKeyInfo);
        }

        // Signing is added to the builder before the email is built, so on the encrypted path the
        // signed content is what gets enveloped.
        Email finalMail = email.buildEmail();
        // Encryption bypasses mailer.sendMail. The MimeMessage is built with the Mailer's Session,
        // so its server and auth properties carry over to Transport.send.
        if (message.isEncrypted()) {
            try {
                MimeMessage encryptedMsg = encryptMessage(EmailConverter.emailToMimeMessage(finalMail, mailer.getSession()),
                    new ArrayList<>(recipientCertMap.values()));
                Transport.send(encryptedMsg);
            } catch (MessagingException | SMIMEException | CertificateEncodingException | IOException | CMSException e) {
                throw new SendMailsException(e);
            }
        } else {
            mailer.sendMail(finalMail);
        }
    }

    /**
     * A recipient list that is non-null but empty still passes these checks.
     */
    private void validateMessageBody(SendEmailMessage message) throws SendMailsException {
        if (message.getContent() == null && message.getPlainBody() == null) {
            throw new SendMailsException("Email body cannot be null.");
        }
        if (message.getTo()==null && message.getCc()==null && message.getBcc()==null) {
            throw new SendMailsException("No recipients given, cannot send email.");
        }
    }

    private Map<String, X509Certificate> setRecipients(SendEmailAccount configuration,
        SendEmailMessage message, EmailPopulatingBuilder email) throws SendMailsException {
        Map<String, X509Certificate> recipientCertMap = new LinkedHashMap<>();
        String fromAddress;

        // Only the first From address is used. Without one, the account username becomes the
        // sender.
        if (message.getFrom() != null && !message.getFrom().isEmpty()) {
            fromAddress = message.getFrom().get(0);
        } else {
            fromAddress = configuration.getUsername();
        }

        if (message.getFromDisplayName() == null || message.getFromDisplayName().isBlank()) {
            // Writes the default display name back into the caller's message object.
            message.setFromDisplayName(configuration.getFromDisplayName());
        }

        email.from(message.getFromDisplayName(),fromAddress);

        if (message.getReplyTo() != null && !message.getReplyTo().isBlank()) {
            email.withReplyTo(message.getReplyTo());
        }

        // Every To, Cc and Bcc address needs a certificate. For example, with To [a@x] and Cc
        // [b@y], where only b@y has none, the error ends with "b@y". Several missing addresses are
        // joined with ";".
        if (message.isEncrypted()) {
            List<String> recipients = Stream.of(message.getTo(), message.getCc(), message.getBcc())
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

            recipientCertMap = LDAPHelper.getRecipientCertList(configuration.getLdapConfigurations(), recipients);

            if (recipientCertMap.entrySet().stream().anyMatch(e -> e.getValue() == null)) {
                throw new SendMailsException("Email not sent to the following user(no valid certificate) : "
                    + recipientCertMap.entrySet().stream().filter(e -> e.getValue() == null).map(Map.Entry::getKey)
                    .collect(Collectors.joining(";")));
            }
        }

        if (message.getTo() != null) {
            email.toMultiple(message.getTo().toArray(String[]::new));
        }

        if (message.getCc() != null) {
            email.ccMultiple(message.getCc().toArray(String[]::new));
        }

        if (message.getBcc() != null) {
            email.bccMultiple(message.getBcc().toArray(String[]::new));
        }

        return recipientCertMap;
    }

    /**
     * The counter follows list position, null entries included. In [null, attachment named ""],
     * the second entry is named "Attachment2". A null name is not replaced, since only "" is
     * checked.
     */
    private void setAttachments(List<Attachment> attachments, EmailPopulatingBuilder multipart) {

        if(attachments!=null) {
            int c=1;
            for(Attachment attachment:attachments) {
                if(attachment!=null) {
                    // The MIME type is guessed from the file name extension, before any default
                    // name is applied. A null name is looked up as an empty one.
                    String mimeType = new MimetypesFileTypeMap().getContentType(Objects.toString(attachment.getAttachmentName(), ""));
                    String fileName = attachment.getAttachmentName();

                    if("".equals(fileName)) {
                        fileName = "Attachment"+c;
                    }

                    multipart.withAttachment(fileName, attachment.getAttachmentContent(),mimeType);
                }
                c++;
            }
        }
    }

    /**
     * Under OAuth, the token from the worker replaces the configuration's password, so later reads
     * of that password see the token. A null or blank token stops here with a SendMailsException.
     */
    Mailer setConnectionInfo(final SendEmailAccount configuration, final SendEmailMessage message)
        throws IOException, SendMailsException, DravivoWorkerException {
        // AccessToken cannot be empty If OAuth used.
        if(configuration.isOAuthUsed()){

            String accessToken = configuration.getoAuthAccessTokenWorker().doWork();

            if(accessToken==null || accessToken.isBlank()){
                throw new SendMailsException("While using OAuth accessToken cannot be empty, try to re-authorize the application again by visiting \"Account settings\" page.");
            }

            configuration.setPassword(accessToken);
        }

        // The connection timeout is set on the smtp protocol properties only, whichever transport
        // is chosen below.
        MailerRegularBuilderImpl builder = (MailerRegularBuilderImpl) MailerBuilder
                .withSMTPServer(configuration.getServerHost(), configuration.getServerPort(),
                        configuration.getUsername(), configuration.getPassword())
                .verifyingServerIdentity(configuration.isUseSSLServerCheckIdentity())
                .withProperty("mail.smtp.connectiontimeout", configuration.getConnectionTimeout());
        // When use OAuth should exclude basic authentication
        if(configuration.isOAuthUsed()){
            // Restricts SMTP auth to XOAUTH2, with the token sent in the password slot, under the
            // protocol name of the transport in use.
            String protocol = configuration.isUseSSLSMTP() ? PROTOCOL_SMTPS : "smtp";
            builder.withProperty("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
            builder.withProperty("mail." + protocol + ".auth.login.disable", TRUE);
            builder.withProperty("mail." + protocol + ".auth.plain.disable", TRUE);
        }

        // If both TLS and SSL are enabled, the SMTPS strategy set at 362 runs later and replaces
        // SMTP_TLS.
        if (configuration.isUseTLSSMTP()) {
            builder.withTransportStrategy(TransportStrategy.SMTP_TLS);
            builder.withProperty("mail.smtp.ssl.protocols",TLSV_1_2);
        }

        if (configuration.isUseSSLSMTP()) {
            builder.withTransportStrategy(TransportStrategy.SMTPS);
            builder.withProperty("mail.transport.protocol.rfc822", PROTOCOL_SMTPS);
        }

        // Auth is on only when both username and password are non-blank. With OAuth, the password
        // checked here is the access token.
        builder.withProperty("mail.smtp.auth",isUsernameNotEmpty(configuration) && isPasswordNotEmpty(configuration));

        // The same passphrase opens both the PKCS#12 store and the private key.
        if (message.isSigned()) {
            if (configuration.getP12Certificate() == null || configuration.getP12Certificate().length == 0) {
                throw new SendMailsException("Email signing certificate cannot be empty");
            }
            if (configuration.getPassphrase() == null || configuration.getPassphrase().isBlank()) {
                throw new SendMailsException("Email signing certificate passphrase cannot be empty");
            }
            // Security.addProvider does nothing when a provider with that name is already
            // installed, so calling it on every send does not pile up copies.
            Security.addProvider(new BouncyCastleProvider());
            String alias;

            try (InputStream  pk12Cert = new ByteArrayInputStream(configuration.getP12Certificate())) {
                SmimeKeyStore smimeKeyStore = new SmimeKeyStore(pk12Cert, configuration.getPassphrase().toCharArray());
                // Takes the first private-key alias the store yields. A store with no private key
                // makes next() throw NoSuchElementException.
                alias = smimeKeyStore.getPrivateKeyAliases().iterator().next();
            }

            myKeyInfo = Pkcs12Config.builder()
                .pkcs12Store(configuration.getP12Certificate())
                .storePassword(configuration.getPassphrase())
                .keyAlias(alias)
                .keyPassword(configuration.getPassphrase())
                .build();
        }
        return builder.buildMailer();
    }

    /**
     * Adds one key-transport recipient per certificate, so each listed recipient can decrypt, and
     * encrypts the whole message with AES-256-CBC. The given message is changed in place and
     * returned. saveChanges updates its headers to match the new enveloped content type.
     */
    private MimeMessage encryptMessage(final MimeMessage message, final List<X509Certificate> recipientCertList)
        throws MessagingException, IOException, CMSException, CertificateEncodingException, SMIMEException {

        Security.addProvider(new BouncyCastleProvider());

        SMIMEEnvelopedGenerator generator = new SMIMEEnvelopedGenerator();
        for (X509Certificate cert : recipientCertList) {
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("BC"));
        }

        MimeBodyPart mp = generator.generate(message, new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider("BC").build());
        message.setContent(mp.getContent(), mp.getContentType());
        message.saveChanges();

        return message;
    }
}
