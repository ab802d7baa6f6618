/*
 * Result of mail-server autoconfiguration: the incoming IMAP/POP3 and outgoing SMTP servers parsed
 * from one provider's document, filled by AutoConfiguration in document order. Both lists stay
 * null until set.
 */
package com.dravivo.datahub.connector.email.model.autoconfig;

import java.util.List;

public class EmailProvider {

  private List<IncomingServer> incomingServers;
  private List<OutgoingServer> outgoingServers;

  public List<IncomingServer> getIncomingServers() {
    return incomingServers;
  }

  public void setIncomingServers(List<IncomingServer> incomingServers) {
    this.incomingServers = incomingServers;
  }

  public List<OutgoingServer> getOutgoingServers() {
    return outgoingServers;
  }

  public void setOutgoingServers(List<OutgoingServer> outgoingServers) {
    this.outgoingServers = outgoingServers;
  }
}
