/*
 * Holds the settings for one broker connection: host and port fixed at construction, plus mutable
 * options for timeouts, keep-alive, reconnect, session cleaning, TLS material and basic
 * authentication. Client reads these to build its Paho connect options, and ClientPool keys
 * clients by the client id, which is filled in from the prefix and hashCode when left blank.
 */
package com.dravivo.datahub.connector.mqtt;

import java.io.InputStream;
import java.util.Objects;

public class Connection {

    public enum AuthenticationMethod {
        NONE,
        BASIC
    }

    private final String host;
    private final Integer port;
    /**
     * Used by SSLUtils for the TLS client key and key store, separate from hostPassword, which is
     * sent for basic authentication.
     */
    private String password;

    private String hostUserName;
    private String hostPassword;
    private AuthenticationMethod authenticationMethod = AuthenticationMethod.NONE;

    private Integer connectionTimeout = -1;

    /**
     * SSLUtils reads these streams and closes them through its PEM parser while building the
     * socket factory, so each set serves one client creation.
     */
    private InputStream caFile;
    private InputStream clientCertificate;
    private InputStream clientKey;

    private String clientId;

    private boolean automaticReconnect = true;
    private Integer keepAliveInterval = -1;
    private boolean cleanSession = false;
    /**
     * Required and non-blank; joined with hashCode to form the default client id, for example
     * prefix hub with hash 42 gives hub-42.
     */
    private final String clientIdPrefix;

    public Connection(String clientIdPrefix, String host, Integer port) throws BrokerConnectionException {
        if(clientIdPrefix == null || clientIdPrefix.isBlank()) {
            throw new BrokerConnectionException("Client ID prefix cannot be empty.");
        }
        this.clientIdPrefix = clientIdPrefix;
        this.host = host;
        this.port = port;
    }

    public boolean isAutomaticReconnect() {
        return automaticReconnect;
    }

    public void setAutomaticReconnect(boolean automaticReconnect) {
        this.automaticReconnect = automaticReconnect;
    }

    /**
     * The initial -1 and any other negative value read as 30; zero and positive values are
     * returned as set.
     */
    public Integer getKeepAliveInterval() {
        if(keepAliveInterval < 0) {
            return 30;
        }
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(Integer keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Same rule as keep-alive: setting -5 yields 30, setting 0 yields 0.
     */
    public Integer getConnectionTimeout() {
        if(connectionTimeout < 0) {
            return 30;
        }
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public boolean isSslEnabled(){
        if(this.host != null) {
            return this.host.toLowerCase().startsWith("ssl://");
        }
        return false;
    }

    public InputStream getCaFile() {
        return caFile;
    }

    public void setCaFile(InputStream caFile) {
        this.caFile = caFile;
    }

    public InputStream getClientCertificate() {
        return clientCertificate;
    }

    public void setClientCertificate(InputStream clientCertificate) {
        this.clientCertificate = clientCertificate;
    }

    public InputStream getClientKey() {
        return clientKey;
    }

    public void setClientKey(InputStream clientKey) {
        this.clientKey = clientKey;
    }

    public String getHostUserName() {
        return hostUserName;
    }

    public void setHostUserName(String hostUserName) {
        this.hostUserName = hostUserName;
    }

    public String getHostPassword() {
        return hostPassword;
    }

    public void setHostPassword(String hostPassword) {
        this.hostPassword = hostPassword;
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public String getClientIdPrefix() {
        return clientIdPrefix;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Connection that = (Connection) o;
        return that.hashCode() == hashCode();
    }

    /**
     * Combines only host, port, user name and authentication method, so connections differing just
     * in password, timeouts or TLS material hash alike and get the same default client id.
     */
    @Override
    public int hashCode() {
        return Objects.hash(host, port, hostUserName, authenticationMethod);
    }

}
