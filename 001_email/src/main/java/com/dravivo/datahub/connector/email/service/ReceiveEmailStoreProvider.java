/*
 * Builds a connected Store for an account from a fresh Session set up with protocol, host, port,
 * STARTTLS and optional timeout properties. For OAuth accounts it first gets an access token from
 * the account's worker, writes it into the account as the password and limits authentication to
 * XOAUTH2, so connect sends the token. Any messaging or worker failure is rethrown as a
 * ReceiveMailsException carrying only its message.
 */
package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.ReceiveEmailAccount;
import com.dravivo.datahub.connector.email.utils.DravivoWorkerException;
import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ReceiveEmailStoreProvider {

    private static final Logger logger = LoggerFactory.getLogger(ReceiveEmailStoreProvider.class);


    private ReceiveEmailStoreProvider() {
        // hidden explicitly, no need to create an instance of this class.
    }

    /**
     * Synchronized on the class, so concurrent callers create stores one at a time, token request
     * and connect included; a null or blank token stops before any connect.
     */
    public static synchronized Store createStore(ReceiveEmailAccount account) throws ReceiveMailsException {
        try {
            Store store = Session.getInstance(setCommonProperties(account)).getStore();
            if(account.isOAuthUsed()){
                String accessToken = account.getoAuthAccessTokenWorker().doWork();
                if (accessToken == null || accessToken.isBlank()) {
                    throw new ReceiveMailsException(
                            "While using OAuth accessToken cannot be empty, try to re-authorize the application again by visiting \"Account settings\" page.'");
                }
                // Each call fetches a new token and overwrites the account's password with it.
                account.setPassword(accessToken);
            }
            if (!store.isConnected()) {
                store.connect(account.getUsername(), account.getPassword());
            }
            logger.debug("Store is connected");
            return store;
        } catch (MessagingException | DravivoWorkerException e) {
            logger.error("Could not create Session");
            throw new ReceiveMailsException(e.getMessage());
        }
    }

    /**
     * Builds each protocol-specific key as mail.<protocol>.<name> from the account's protocol
     * string; a protocol of imap, for example, gives mail.imap.host.
     */
    private static Properties setCommonProperties(ReceiveEmailAccount account) {
        Properties props = new Properties();
        // STARTTLS is enabled for every account, whatever the protocol.
        props.put("mail." + account.getServerProtocol().getJavaxMailProtocol() + ".starttls.enable","true");
        props.put("mail.user", account.getUsername());
        props.put("mail.store.protocol", account.getServerProtocol().getJavaxMailProtocol());
        props.put("mail." + account.getServerProtocol().getJavaxMailProtocol() + ".host", account.getServerHost());
        props.put("mail." + account.getServerProtocol().getJavaxMailProtocol() + ".port", account.getServerPort());
        props.put("mail." + account.getServerProtocol().getJavaxMailProtocol() + ".connectionpoolsize", 20);
        props.put("mail." + account.getServerProtocol().getJavaxMailProtocol() + ".partialfetch", false);
        props.put("mail." + account.getServerProtocol().getJavaxMailProtocol() + ".ssl.checkserveridentity", account.isUseSSLServerCheckIdentity());
        if(account.getConnectionTimeout() != null && !account.getConnectionTimeout().trim().isEmpty()) {
			// Optional connection timeout configured on the account
            props.put("mail." + account.getServerProtocol().getJavaxMailProtocol() + ".connectiontimeout", account.getConnectionTimeout().trim());
        }
        // With LOGIN and PLAIN disabled and XOAUTH2 as the only listed mechanism, authentication
        // goes through XOAUTH2 using the token held in the password.
        if(account.isOAuthUsed()) {
            props.put("mail." + account.getServerProtocol().getJavaxMailProtocol() + ".auth", "true");
            props.put("mail." + account.getServerProtocol().getJavaxMailProtocol() + ".auth.mechanisms", "XOAUTH2");
            props.put("mail." + account.getServerProtocol().getJavaxMailProtocol() + ".auth.login.disable", "true");
            props.put("mail." + account.getServerProtocol().getJavaxMailProtocol() + ".auth.plain.disable", "true");
        }
        return props;
    }

}
