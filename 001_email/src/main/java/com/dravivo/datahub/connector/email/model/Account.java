/*
 * Holds the connection settings shared by mail accounts that receive or send: protocol, host,
 * port, credentials, timeout, SSL identity-check material, LDAP settings and an OAuth token
 * worker. Subclasses go through the package-private constructor, which rejects a missing protocol,
 * an empty host or a non-positive port but accepts a null username or password. Every other
 * setting is changed through setters after construction. Equality and hashing use only protocol,
 * username, host and port, and require the same concrete class.
 */
package com.dravivo.datahub.connector.email.model;

import com.dravivo.datahub.connector.email.service.IDravivoWorker;
import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;

import java.util.Objects;

public abstract class Account {
  // common
  private Protocol serverProtocol;
  private String username;
  private String password;
  /**
   * Stored as text rather than a number, so setConnectionTimeout accepts any string without
   * validation.
   */
  private String connectionTimeout = "20000";
  private String serverHost;
  private int serverPort;
  private boolean sanitizeEmailBodyForXSSScript = false;
  // for SSL server check identity
  private byte[] p12Certificate;
  /**
   * Passphrase that goes with the PKCS#12 bytes held in p12Certificate.
   */
  private String passphrase;

  private String fromDisplayName;
  /**
   * Defaults to false, like sanitizeEmailBodyForXSSScript; this class only stores both flags.
   */
  private boolean useSSLServerCheckIdentity = false;

  // LDAP
  private LDAPConfiguration ldapConfiguration;

  // OAUTH
  private boolean isOAuthUsed;
  /**
   * Worker that yields an OAuth access token as a String; it is set separately from isOAuthUsed
   * and nothing here checks that the two agree.
   */
  private IDravivoWorker<String> oAuthAccessTokenWorker;

  /**
   * Package-private, so only classes in this package can extend it. Checks run in the order
   * protocol, host, port, so the first missing value decides the exception message.
   */
  Account(Protocol serverProtocol, String serverHost, int serverPort, String username,
      String password)
      throws ReceiveMailsException {
    if (serverProtocol == null) {
      throw new ReceiveMailsException("Protocol not set.");
    }
    // A null or empty host is rejected, but a host made only of spaces passes.
    if (serverHost == null || serverHost.isEmpty()) {
      throw new ReceiveMailsException("Server host is not set.");
    }
    // Zero or negative ports fail, and there is no upper bound, so 70000 is accepted.
    if (serverPort <= 0) {
      throw new ReceiveMailsException("Server port is not set.");
    }
    this.serverProtocol = serverProtocol;
    this.serverHost = serverHost;
    this.serverPort = serverPort;
    this.username = username;
    this.password = password;
  }

  public boolean isUseSSLServerCheckIdentity() {
    return useSSLServerCheckIdentity;
  }

  public void setUseSSLServerCheckIdentity(boolean useSSLServerCheckIdentity) {
    this.useSSLServerCheckIdentity = useSSLServerCheckIdentity;
  }

  public byte[] getP12Certificate() {
    return p12Certificate;
  }

  public void setP12Certificate(byte[] p12Certificate) {
    this.p12Certificate = p12Certificate;
  }

  public String getPassphrase() {
    return passphrase;
  }

  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }

  public Protocol getServerProtocol() {
    return serverProtocol;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(String connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public String getServerHost() {
    return serverHost;
  }

  public int getServerPort() {
    return serverPort;
  }

  public boolean isSanitizeEmailBodyForXSSScript() {
    return sanitizeEmailBodyForXSSScript;
  }

  public void setSanitizeEmailBodyForXSSScript(boolean sanitizeEmailBodyForXSSScript) {
    this.sanitizeEmailBodyForXSSScript = sanitizeEmailBodyForXSSScript;
  }

  public LDAPConfiguration getLdapConfigurations() {
    return ldapConfiguration;
  }

  public void setLdapConfigurations(LDAPConfiguration ldapConfiguration) {
    this.ldapConfiguration = ldapConfiguration;
  }

  public String getFromDisplayName() {
    return fromDisplayName;
  }

  public void setFromDisplayName(String fromDisplayName) {
    this.fromDisplayName = fromDisplayName;
  }

  public boolean isOAuthUsed() {
    return isOAuthUsed;
  }

  public void setOAuthUsed(boolean oAuthUsed) {
    isOAuthUsed = oAuthUsed;
  }

  public IDravivoWorker<String> getoAuthAccessTokenWorker() {
    return oAuthAccessTokenWorker;
  }

  public void setoAuthAccessTokenWorker(IDravivoWorker<String> oAuthAccessTokenWorker) {
    this.oAuthAccessTokenWorker = oAuthAccessTokenWorker;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison means a ReceiveEmailAccount never equals a SendEmailAccount, even
    // with identical settings.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Account account = (Account) o;
    // Password, timeout and all flags are ignored, so two accounts that differ only in password
    // are equal. serverHost cannot be null here because the constructor rejects a null host.
    return serverPort == account.serverPort &&
        serverProtocol == account.serverProtocol &&
        Objects.equals(username, account.username) &&
        serverHost.equals(account.serverHost);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal accounts get equal hash codes.
    return Objects.hash(serverProtocol, username, serverHost, serverPort);
  }
}
