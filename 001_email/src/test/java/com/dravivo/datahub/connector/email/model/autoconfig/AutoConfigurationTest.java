/*
 * Integration tests for looking up a mail provider's servers from an address. A local HTTPS server
 * answers configuration queries from files under the test resources, and a dnsmasq process answers
 * MX queries. Setup order matters: the key store is made before the HTTPS server that serves with
 * it, and the tests start only once dnsmasq answers. The cases cover a direct hit on the address's
 * domain, a fallback through the MX host's domain, and the two failure messages.
 */
package com.dravivo.datahub.connector.email.model.autoconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravivo.datahub.connector.email.model.Protocol;
import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ispdb.IspDbServer;

/**
 * Asks the ISP database stand-in, which serves src/test/resources/ispdb on loopback port 443 (the
 * surefire execution maps its host name there and trusts the key store made here), and dnsmasq
 * for MX records, on the port that the test copy of the library properties names.
 */
class AutoConfigurationTest {
    private static HttpsServer ispDb;
    private static Process dnsmasq;

    @BeforeAll
    static void startServers() throws Exception {
        // This is the same file the JVM trusts, so the freshly made self-signed key is both served
        // and trusted. Deleting the file first keeps keytool from failing on an alias that already
        // exists.
        Path keyStore = Path.of(System.getProperty("javax.net.ssl.trustStore"));
        Files.deleteIfExists(keyStore);
        // keytool must exit with 0. The CN names the host that the HTTPS server is reached under,
        // so the host name check passes, and a two-day validity is enough for one run.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ispdb", "-keyalg", "RSA", "-dname", "CN=autoconfig.thunderbird.net", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit")
                .inheritIO().start().waitFor());
        ispDb = IspDbServer.start(Path.of("src/test/resources/ispdb"), keyStore, "changeit".toCharArray());

        // Listens only on loopback port 15353, answers for the .test zone alone without reading
        // the hosts or resolver files, and serves a single MX record at priority 10.
        dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--port=15353",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts", "--local=/test/",
                "--mx-host=customer.test,mx.company.com,10", "--user=root", "--pid-file=" + Path.of("target/dnsmasq.pid").toAbsolutePath())
                .inheritIO().start();
        // dnsmasq gives no ready signal, so this polls the lookup under test every 100 ms, for up
        // to 50 tries or about 5 seconds. If it never answers, the tests still run and fail on
        // their own asserts.
        for (int i = 0; i < 50 && AutoConfiguration.getEmailDomainFromMXRecords("customer.test") == null; i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopServers() {
        ispDb.stop(0);
        dnsmasq.destroy();
    }

    @Test
    void findsTheProviderOfTheAddressesDomain() throws Exception {
        EmailProvider provider = AutoConfiguration.getEmailProvider("john@example.com");

        IncomingServer imap = provider.getIncomingServers().get(0);
        assertEquals(Protocol.IMAPS, imap.getType());
        assertEquals("imap.example.com", imap.getHostname());
        assertEquals(993, imap.getPort());
        assertEquals(Protocol.POP3, provider.getIncomingServers().get(1).getType());
        OutgoingServer smtp = provider.getOutgoingServers().get(0);
        assertEquals(465, smtp.getPort());
        assertTrue(smtp.isUseSSL());
        assertFalse(smtp.isUseTLS());
    }

    @Test
    void fallsBackToTheDomainOfTheMxRecord() throws Exception {
        // The expected domain is the MX host's name with its first label dropped.
        assertEquals("company.com", AutoConfiguration.getEmailDomainFromMXRecords("customer.test"));

        // The outgoing server then comes from that domain's configuration and not from the
        // address's own domain.
        OutgoingServer smtp = AutoConfiguration.getEmailProvider("jane@customer.test").getOutgoingServers().get(0);
        assertEquals("mail.company.com", smtp.getHostname());
        assertTrue(smtp.isUseTLS());
    }

    @Test
    void refusesUnknownDomainsAndProvidersWithoutCleartextPassword() {
        // This domain has neither a configuration nor an MX record, so the lookup ends in this
        // message.
        assertEquals("Unable to find mail server config for the server unknown.test", assertThrows(
                ReceiveMailsException.class, () -> AutoConfiguration.getEmailProvider("joe@unknown.test")).getMessage());
        // A configuration is found here, but it is refused because of the authentication it
        // offers.
        assertEquals("Clear text password is not supported", assertThrows(
                ReceiveMailsException.class, () -> AutoConfiguration.getEmailProvider("amy@oauth-only.com")).getMessage());
    }
}
