/*
 * Mutable settings for reaching the directory that holds recipients' certificates for encrypted
 * mail: host, port, whether SSL is used, bind credentials and search base.
 */
package com.dravivo.datahub.connector.email.model;

/**
 * Connection settings of the LDAP server that holds the recipients' certificates.
 */
public class LDAPConfiguration {

  private String host;
  private int port;
  private boolean SSL;
  private String userName;
  private String password;
  /**
   * Base DN of the certificate search; the send tests expect a null value to stop sending with
   * "BaseDN cannot be null."
   */
  private String searchBaseName;

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public boolean isSSL() {
    return SSL;
  }

  public void setSSL(boolean SSL) {
    this.SSL = SSL;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getSearchBaseName() {
    return searchBaseName;
  }

  public void setSearchBaseName(String searchBaseName) {
    this.searchBaseName = searchBaseName;
  }
}
