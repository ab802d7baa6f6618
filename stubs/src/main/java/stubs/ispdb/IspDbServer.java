package stubs.ispdb;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ISP database server that AutoConfiguration asks
 * (https://autoconfig.thunderbird.net/v1.1/DOMAIN), which can't be reached here: an HTTPS server
 * on loopback port 443 that answers each domain with the file DOMAIN.xml of a folder, and with 404
 * where there is none. Its certificate comes from a PKCS12 key store.
 * Usage: IspDbServer FOLDER KEYSTORE PASSWORD
 */
public final class IspDbServer {
    private static final String PATH = "/v1.1/";

    private IspDbServer() {
    }

    public static HttpsServer start(Path folder, Path keyStore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStore)) {
            store.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        // Binds only the loopback address, so unlike the public ISP database it answers requests
        // from this machine alone.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext(PATH, exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(PATH.length()) + ".xml");
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), Path.of(args[1]), args[2].toCharArray());
    }
}
