/*
 * Runs LDAPHelper.getBaseDN against an in-memory UnboundID directory on loopback that holds two
 * base DNs and one extra bind account. It tries anonymously, with the right password and with a
 * wrong one, then against a port where nothing listens.
 */
package com.dravivo.datahub.connector.email.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dravivo.datahub.connector.email.model.LDAPConfiguration;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

import org.junit.jupiter.api.Test;

class LDAPHelperTest {

    @Test
    void listsTheBaseDNsAnonymouslyOrWithCredentials() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com", "o=archive");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // Port 0 lets the system choose a free port, which is read back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.startListening();
        try {
            LDAPConfiguration configuration = new LDAPConfiguration();
            configuration.setHost("127.0.0.1");
            configuration.setPort(server.getListenPort());
            // List equality checks order, so both base DNs must come back in the order the server
            // was given them.
            assertEquals(List.of("dc=example,dc=com", "o=archive"), LDAPHelper.getBaseDN(configuration));

            configuration.setUserName("cn=admin");
            configuration.setPassword("secret");
            assertEquals(List.of("dc=example,dc=com", "o=archive"), LDAPHelper.getBaseDN(configuration));
            configuration.setPassword("wrong");
            // A wrong password fails the bind with AuthenticationException instead of returning a
            // list.
            assertThrows(AuthenticationException.class, () -> LDAPHelper.getBaseDN(configuration));
        } finally {
            // Kept in finally so the listener stops even when an assertion above fails.
            server.shutDown(true);
        }
        LDAPConfiguration closed = new LDAPConfiguration();
        closed.setHost("127.0.0.1");
        closed.setPort(1);
        // With nothing listening on port 1 the connection fails, and this surfaces as a
        // NamingException.
        assertThrows(NamingException.class, () -> LDAPHelper.getBaseDN(closed));
    }
}
