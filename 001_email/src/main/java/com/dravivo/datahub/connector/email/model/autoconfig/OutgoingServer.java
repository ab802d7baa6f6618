/*
 * Mutable record of one outgoing SMTP server from a provider's configuration, giving host, port
 * and how the connection is secured.
 */
package com.dravivo.datahub.connector.email.model.autoconfig;

import com.dravivo.datahub.connector.email.model.Protocol;

/**
 * An outgoing (SMTP) server of a provider's auto-config entry.
 */
public class OutgoingServer {

  private Protocol type;
  private String hostname;
  private int port;
  /**
   * SSL and TLS are separate flags. The auto-config tests expect a server on port 465 with SSL on
   * and TLS off, and another server with TLS on.
   */
  private boolean useSSL;
  private boolean useTLS;

  public Protocol getType() {
    return type;
  }

  public void setType(Protocol type) {
    this.type = type;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public boolean isUseSSL() {
    return useSSL;
  }

  public void setUseSSL(boolean useSSL) {
    this.useSSL = useSSL;
  }

  public boolean isUseTLS() {
    return useTLS;
  }

  public void setUseTLS(boolean useTLS) {
    this.useTLS = useTLS;
  }
}
