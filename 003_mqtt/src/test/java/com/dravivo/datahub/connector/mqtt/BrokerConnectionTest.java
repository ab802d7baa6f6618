/*
 * Exercises BrokerConnection end to end against a real Mosquitto process. A one-time setup uses a
 * bash script to create a throwaway CA, server and client certificates and a password file. It
 * then writes a config with three listeners on free loopback ports, starts the broker and waits
 * until every port accepts connections. The tests connect, publish, subscribe, unsubscribe and
 * disconnect, collecting delivered messages in a queue, and check that bad inputs are refused.
 */
package com.dravivo.datahub.connector.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravivo.datahub.connector.mqtt.operation.BrokerPublishException;
import com.dravivo.datahub.connector.mqtt.operation.BrokerSubscriptionException;
import com.dravivo.datahub.connector.mqtt.operation.BrokerUnsubscriptionException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against a Mosquitto broker that the test starts on loopback, with a plain listener, one
 * that needs a user name and password, and a TLS one that needs a client certificate.
 */
class BrokerConnectionTest {
    /**
     * Scheme and address without a port, because each Connection takes the port separately.
     */
    private static final String HOST = "tcp://127.0.0.1";
    /**
     * Static so that the certificate, password and config files written once during setup can be
     * reached from every test.
     */
    private static Path dir;
    private static Process broker;
    private static int plainPort;
    private static int basicPort;
    private static int tlsPort;

    /**
     * JUnit builds a new test instance for each method, so every test starts with an empty queue
     * that only its own subscriptions fill.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startMosquitto() throws Exception {
        dir = Files.createTempDirectory("mosquitto");
        // The three ports are picked before the config is written, because mosquitto.conf names
        // each one.
        plainPort = freePort();
        basicPort = freePort();
        tlsPort = freePort();
        run("openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -keyout ca.key"
                + " -out ca.pem -days 2 -subj /CN=test-ca"
                + " && for name in server client; do"
                + " openssl ecparam -genkey -name prime256v1 -noout -out $name.key"
                + " && openssl req -new -key $name.key -subj /CN=localhost -out $name.csr"
                + " && printf 'subjectAltName=IP:127.0.0.1' > san.ext"
                + " && openssl x509 -req -in $name.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 2"
                + " -extfile san.ext -out $name.pem; done"
                + " && mosquitto_passwd -c -b passwd alice secret");
        // per_listener_settings true makes allow_anonymous and password_file apply to the listener
        // above them. That gives an open listener, one that needs the password file, and a TLS one
        // that only takes clients with a certificate from the test CA. The empty last element ends
        // the file with a newline.
        Files.writeString(dir.resolve("mosquitto.conf"), String.join("\n",
                "user root", "per_listener_settings true",
                "listener " + plainPort + " 127.0.0.1", "allow_anonymous true",
                "listener " + basicPort + " 127.0.0.1", "allow_anonymous false", "password_file " + dir.resolve("passwd"),
                "listener " + tlsPort + " 127.0.0.1", "allow_anonymous true", "require_certificate true",
                "cafile " + dir.resolve("ca.pem"), "certfile " + dir.resolve("server.pem"),
                "keyfile " + dir.resolve("server.key"), ""));
        // Broker output goes to mosquitto.log in the temp directory, the file that the start-up
        // failure message points to.
        broker = new ProcessBuilder("mosquitto", "-c", dir.resolve("mosquitto.conf").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("mosquitto.log").toFile()).start();
        // Tests only start once all three listeners accept a TCP connection.
        for (int port : new int[] {plainPort, basicPort, tlsPort}) {
            waitForPort(port);
        }
    }

    @AfterAll
    static void stopMosquitto() {
        // destroy asks the broker process to end, and the temp directory is left in place.
        broker.destroy();
    }

    @Test
    void connectsPlainWithBasicCredentialsAndOverTls() throws Exception {
        // Connects anonymously; success is simply that no exception is thrown.
        new BrokerConnection(new Connection("plain", HOST, plainPort)).connect();

        Connection basic = new Connection("basic", HOST, basicPort);
        // BASIC makes the user name and password part of the connect request.
        basic.setAuthenticationMethod(Connection.AuthenticationMethod.BASIC);
        basic.setHostUserName("alice");
        basic.setHostPassword("secret");
        new BrokerConnection(basic).connect();

        Connection tls = new Connection("tls", "ssl://127.0.0.1", tlsPort);
        tls.setCaFile(Files.newInputStream(dir.resolve("ca.pem")));
        tls.setClientCertificate(Files.newInputStream(dir.resolve("client.pem")));
        tls.setClientKey(Files.newInputStream(dir.resolve("client.key")));
        new BrokerConnection(tls).connect();
    }

    @Test
    void publishedRetainedMessageReachesALaterSubscriber() throws Exception {
        // The message is retained, so the broker stores it and sends it to a subscriber that
        // arrives later.
        BrokerConnection publisher = new BrokerConnection(new Connection("retain-pub", HOST, plainPort));
        // a QoS outside 0..2 is sent as 0
        publisher.publish("news/retained", "héllo", 5, true);

        // The wildcard filter news/# matches news/retained, and the listener sees the concrete
        // topic.
        new BrokerConnection(new Connection("retain-sub", HOST, plainPort)).subscribe("news/#", 1, this::receive);
        // poll waits up to five seconds and returns null on timeout, which fails the comparison.
        assertEquals("news/retained:héllo", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void subscriberGetsMessagesUntilItUnsubscribes() throws Exception {
        BrokerConnection publisher = new BrokerConnection(new Connection("pub", HOST, plainPort));
        BrokerConnection subscriber = new BrokerConnection(new Connection("sub", HOST, plainPort));
        // Subscribing first matters, because a message that is not retained only reaches clients
        // that are already subscribed.
        subscriber.subscribe("sensors/temp", 1, this::receive);

        publisher.publish("sensors/temp", "21.5", 1, false);
        assertEquals("sensors/temp:21.5", received.poll(5, TimeUnit.SECONDS));

        subscriber.unsubscribe("sensors/temp");
        publisher.publish("sensors/temp", "22.0", 1, false);
        // A one-second wait with nothing received is taken as proof that the subscription is gone.
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void disconnectedClientGetsNoMoreMessages() throws Exception {
        BrokerConnection publisher = new BrokerConnection(new Connection("dc-pub", HOST, plainPort));
        BrokerConnection subscriber = new BrokerConnection(new Connection("dc-sub", HOST, plainPort));
        subscriber.subscribe("alerts", 0, this::receive);

        // Once the subscriber has disconnected, the publish below has no live receiver on that
        // topic.
        subscriber.disconnect();
        publisher.publish("alerts", "fire", 0, false);
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void invalidArgumentsAreRefusedBeforeTheBroker() throws Exception {
        BrokerConnection connection = new BrokerConnection(new Connection("args", HOST, plainPort));
        // A blank topic, a null payload, an empty subscribe topic, a null unsubscribe topic and a
        // null Connection are each refused with the matching exception. The exact texts are fixed
        // for the three publish refusals.
        assertEquals("Invalid topic", assertThrows(BrokerPublishException.class,
                () -> connection.publish(" ", "x", 0, false)).getMessage());
        assertEquals("Null payload. cannot publish", assertThrows(BrokerPublishException.class,
                () -> connection.publish("t", null, 0, false)).getMessage());
        assertThrows(BrokerSubscriptionException.class, () -> connection.subscribe("", 0, this::receive));
        assertThrows(BrokerUnsubscriptionException.class, () -> connection.unsubscribe(null));
        assertEquals("Missing connection information", assertThrows(BrokerPublishException.class,
                () -> new BrokerConnection(null).publish("t", "x", 0, false)).getMessage());
        // A blank first argument is refused as soon as the Connection is built.
        assertThrows(BrokerConnectionException.class, () -> new Connection(" ", HOST, plainPort));
    }

    @Test
    void badConnectionSettingsAndBrokerFailuresAreRefused() throws Exception {
        // An empty host and a zero port both produce the same message.
        assertTrue(connectError(new Connection("no-host", "", plainPort))
                .contains("Broker host and port are required inputs"));
        assertTrue(connectError(new Connection("no-port", HOST, 0))
                .contains("Broker host and port are required inputs"));

        // With BASIC set, a missing user name and a missing password are each refused with their
        // own message.
        Connection noUser = new Connection("no-user", HOST, basicPort);
        noUser.setAuthenticationMethod(Connection.AuthenticationMethod.BASIC);
        noUser.setHostPassword("secret");
        assertTrue(connectError(noUser).contains("User name cannot be empty"));

        Connection noPassword = new Connection("no-password", HOST, basicPort);
        noPassword.setAuthenticationMethod(Connection.AuthenticationMethod.BASIC);
        noPassword.setHostUserName("alice");
        assertTrue(connectError(noPassword).contains("Password cannot be empty"));

        // the broker itself refuses a client without credentials on the password listener
        assertThrows(BrokerConnectionException.class,
                () -> new BrokerConnection(new Connection("anonymous", HOST, basicPort)).connect());
    }

    /**
     * Listener for subscriptions; joining the topic and the text with a colon lets one string
     * comparison check both.
     */
    private void receive(String topic, String message) {
        received.add(topic + ":" + message);
    }

    /**
     * Returns the message of the BrokerConnectionException thrown by connect, and fails the test
     * when none is thrown.
     */
    private static String connectError(Connection connection) {
        return assertThrows(BrokerConnectionException.class, () -> new BrokerConnection(connection).connect())
                .getMessage();
    }

    /**
     * Runs the script with bash in the temp directory and logs to setup.log. A non-zero exit fails
     * the setup, and the message naming the log is built only when the assertion fails.
     */
    private static void run(String script) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("bash", "-c", script).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("setup.log").toFile()).start();
        assertEquals(0, process.waitFor(), () -> "setup failed, see " + dir.resolve("setup.log"));
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for any free port, and the socket is closed on return so the
        // broker can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Tries a TCP connection up to 100 times, 100 ms apart, so for about ten seconds, and returns
     * on the first that succeeds.
     */
    private static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // Reached only when every attempt has failed.
        throw new IllegalStateException("mosquitto did not start, see " + dir.resolve("mosquitto.log"));
    }
}
