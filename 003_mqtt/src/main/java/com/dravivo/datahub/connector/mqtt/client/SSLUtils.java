/*
 * Builds a TLS 1.2 socket factory for MQTT over SSL from PEM streams: an optional CA certificate
 * becomes the only trusted entry, and an optional client certificate with its private key becomes
 * the client identity. Bouncy Castle parses the PEM objects and converts them into JCA
 * certificates and keys, which go into in-memory key stores feeding the standard key and trust
 * manager factories.
 */
package com.dravivo.datahub.connector.mqtt.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

public class SSLUtils {

    private SSLUtils() {

    }

    /**
     * Generates SSLSocketFactory for cert authentication for mqtts connections
     *
     * @return SSLSocketFactory
     */
    public static SSLSocketFactory getSslSocketFactory(
            final InputStream caCertificate,
            final InputStream clientCertificate,
            final InputStream clientKey,
            final String clientCertificatePassword
    ) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {

        // Security.addProvider leaves the list unchanged when a provider of that name is already
        // installed, so calling this for each client adds no duplicates; the BC name used below
        // relies on it.
        Security.addProvider(new BouncyCastleProvider());

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
        certConverter.setProvider("BC");

        // Only the first PEM object of the CA stream is read and cast to a certificate holder, so
        // the stream must start with a certificate.
        if (caCertificate != null) {
            // Using PEM Parsing
            PEMParser parser = new PEMParser(new InputStreamReader(caCertificate));
            X509CertificateHolder caCert = (X509CertificateHolder) parser.readObject();
            parser.close();

            KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
            caKs.load(null, null);
            caKs.setCertificateEntry("ca-certificate", certConverter.getCertificate(caCert));
            trustManagerFactory.init(caKs);
        } else {
            KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
            caKs.load(null, null);
            trustManagerFactory.init(caKs);
        }

        if (clientCertificate != null) {
            // A null password becomes an empty one, so the same characters serve key decryption,
            // the key entry and the key manager.
            String certificatePassword = clientCertificatePassword != null ? clientCertificatePassword : "";

            PEMParser parser = new PEMParser(new InputStreamReader(clientCertificate));
            X509CertificateHolder cert = (X509CertificateHolder) parser.readObject();
            parser.close();

            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);

            ks.setCertificateEntry("certificate", certConverter.getCertificate(cert));

            if (clientKey != null) {
                parser = new PEMParser(new InputStreamReader(clientKey));
                Object obj = parser.readObject();
                KeyPair key;
                JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter().setProvider("BC");

                // Encrypted PEM key pairs are decrypted with the password first; any other object
                // must be an unencrypted PEM key pair or the cast fails.
                if (obj instanceof PEMEncryptedKeyPair) {
                    PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build(certificatePassword.toCharArray());
                    keyConverter = new JcaPEMKeyConverter().setProvider("BC");
                    key = keyConverter.getKeyPair(((PEMEncryptedKeyPair) obj).decryptKeyPair(decProv));
                } else {
                    key = keyConverter.getKeyPair((PEMKeyPair) obj);
                }
                parser.close();

                // The key is stored under the same password later passed to
                // keyManagerFactory.init, which needs it to recover the entry.
                ks.setKeyEntry("private-key", key.getPrivate(), certificatePassword.toCharArray(),
                        new Certificate[]{certConverter.getCertificate(cert)});
            }
            keyManagerFactory.init(ks, certificatePassword.toCharArray());
        } else {
            keyManagerFactory.init(null, null);
        }

        // The protocol is fixed at TLSv1.2, and a null random source lets the context use its
        // default SecureRandom.
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        return context.getSocketFactory();
    }
}
