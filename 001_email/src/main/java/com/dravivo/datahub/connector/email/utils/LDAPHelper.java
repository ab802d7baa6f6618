package com.dravivo.datahub.connector.email.utils;

import com.dravivo.datahub.connector.email.model.LDAPConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static LDAP lookups; each public method opens its own context and closes it before returning.
 */
public class LDAPHelper {

    static Logger logger = LoggerFactory.getLogger(LDAPHelper.class);

    static final String NAMINGCONTEXTS = "namingContexts";

    /**
     * Milliseconds, so 20 seconds. It bounds only establishing the connection, not later reads.
     */
    static final String LDAP_CONNECTION_TIMEOUT = "20000";

    static final String INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

    LDAPHelper() {
    }

    /**
     * Returns LDAP context.
     *
     * @param ldapConfiguration for to connect ldap server
     * @throws NamingException when cannot connect to ldap server
     */
    public static DirContext getLDAPContext(final LDAPConfiguration ldapConfiguration) throws NamingException {

        String ldapScheme = "ldap://";
        if (ldapConfiguration.isSSL()) {
            ldapScheme = "ldaps://";
        }
        final Hashtable<String, String> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, INITIAL_CONTEXT_FACTORY);
        environment.put("com.sun.jndi.ldap.connect.timeout", LDAP_CONNECTION_TIMEOUT);

        environment.put(Context.PROVIDER_URL,
                String.format("%s%s:%s", ldapScheme, ldapConfiguration.getHost(), ldapConfiguration.getPort()));
        // If either credential is null or blank, the bind is anonymous and neither value is sent.
        if (ldapConfiguration.getUserName() == null || ldapConfiguration.getPassword() == null ||
                ldapConfiguration.getUserName().isBlank() || ldapConfiguration.getPassword().isBlank()) {
            environment.put(Context.SECURITY_AUTHENTICATION, "none");
        } else {
            environment.put(Context.SECURITY_AUTHENTICATION, "simple");
            environment.put(Context.SECURITY_PRINCIPAL, ldapConfiguration.getUserName());
            environment.put(Context.SECURITY_CREDENTIALS, ldapConfiguration.getPassword());
        }
        return new InitialDirContext(environment);
    }

    /**
     * Returns baseDN for the LDAP configuration.
     *
     * @param ldapConfiguration for the ldap server.
     * @return list of baseDN names.
     * @throws NamingException when the ldap server cannot be queried.
     */
    public static List<String> getBaseDN(LDAPConfiguration ldapConfiguration) throws NamingException {
        List<String> baseDN = new ArrayList<>();
        DirContext context = null;
        try {
            context = getLDAPContext(ldapConfiguration);
            // The empty name addresses the server's root entry, where naming contexts are
            // published.
            final Attributes metaAttr = context.getAttributes("", new String[] { NAMINGCONTEXTS });
            // When the root entry publishes no naming contexts, the names of the root's direct
            // children are returned instead.
            if (((metaAttr.size() == 0) && (metaAttr.get(NAMINGCONTEXTS) == null))) {
                final NamingEnumeration<NameClassPair> namingList = context.list("");
                while (namingList.hasMoreElements()) {
                    baseDN.add(namingList.next().getName());
                }
                return baseDN;
            }
            NamingEnumeration<?> domainNameEnum = metaAttr.get(NAMINGCONTEXTS).getAll();
            while (domainNameEnum.hasMoreElements()) {
                baseDN.add(domainNameEnum.next().toString());
            }
        } finally {
            // Close failures are only logged, so they never replace the result or the exception
            // already in flight.
            if (context != null) {
                try {
                    context.close();
                } catch (final NamingException e) {
                    logger.debug("", e);
                }
            }
        }
        return baseDN;
    }

    /**
     * Get the mail recipients certificate
     *
     * @param ldapConfiguration that data needed to connect to an ldap server.
     * @param recipients        list of strings which contain recipient email addresses
     * @return mail mail certificates of recipients users.
     * @throws SendMailsException if the search base is missing or the certificates cannot be fetched.
     */
    public static Map<String, X509Certificate> getRecipientCertList(LDAPConfiguration ldapConfiguration, List<String> recipients) throws SendMailsException {
        // Insertion order follows the recipients list. Duplicate addresses collapse into one
        // entry, and a recipient with no directory match maps to null.
        Map<String, X509Certificate> recipientCerts = new LinkedHashMap<>();
        DirContext context = null;
        try {
            String baseDN;
            // This is checked before connecting. The SendMailsException is not in the catch list,
            // so it propagates unwrapped.
            if (ldapConfiguration.getSearchBaseName() == null) {
                throw new SendMailsException("BaseDN cannot be null.");
            } else {
                baseDN = ldapConfiguration.getSearchBaseName();
            }
            context = getLDAPContext(ldapConfiguration);
            X509Certificate x509Certificate;
            // All lookups share one connection. The first failure aborts the loop, and no partial
            // map is returned.
            for (String recipient : recipients) {
                x509Certificate = findUserCert(context, baseDN, recipient);
                recipientCerts.put(recipient, x509Certificate);
            }
        } catch (final CertificateException | IOException | NamingException e) {
            throw new SendMailsException("Error while fetching recipient certificate", e);
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (final NamingException e) {
                    logger.debug("", e);
                }
            }
        }
        return recipientCerts;
    }

    /**
     * Find certificate of the particular user
     *
     * @param context      of the ldap server
     * @param baseDN       for which attributes to be searched
     * @param recipientStr to search certificate for the given names.
     * @return certificate holding public key, or null when the user is not found
     * @throws SendMailsException if the certificate attribute is not found
     */
    private static X509Certificate findUserCert(DirContext context, String baseDN, String recipientStr)
            throws SendMailsException, CertificateException, NamingException, IOException {
        final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        // the recipient is passed as a filter argument so JNDI escapes it
        final String filter = "(mail={0})";

        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<?> answer = context.search(baseDN, filter, new Object[] { recipientStr }, ctls);
        // Only the first matching entry is used; other entries with the same mail are ignored.
        if (answer.hasMore()) {
            SearchResult sr = (SearchResult) answer.next();
            Attributes attrs = sr.getAttributes();
            // The ";binary" attribute name is tried first, then the plain name, because servers
            // differ in which form they return.
            Attribute attribute = attrs.get("usercertificate;binary");
            if (attribute == null) {
                attribute = attrs.get("usercertificate");
            }
            if (attribute == null) {
                throw new SendMailsException("Certificate attribute is not found.");
            }
            // Only the attribute's first value is read, and it must be a byte array of the encoded
            // certificate; any other type fails this cast.
            final byte[] certByteArray = (byte[]) attribute.get();
            try (InputStream certStream = new ByteArrayInputStream(certByteArray);) {
                return (X509Certificate) certFactory.generateCertificate(certStream);
            }
        } else {
            logger.debug("LDAP query didn't returned anything.");
        }
        // Reached only when the search matched nothing.
        return null;
    }
}
