/*
 * Mutable record of one incoming server from a provider's configuration: protocol, host name, port
 * and socket type.
 */
package com.dravivo.datahub.connector.email.model.autoconfig;

import com.dravivo.datahub.connector.email.model.Protocol;

/**
 * An incoming (IMAP or POP3) server of a provider's auto-config entry.
 */
public class IncomingServer {

  private Protocol type;
  private String hostname;
  private int port;
  /**
   * Free text rather than an enum, so any value the configuration carries passes through here
   * unchecked.
   */
  private String socketType;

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

  public String getSocketType() {
    return socketType;
  }

  public void setSocketType(String socketType) {
    this.socketType = socketType;
  }
}
