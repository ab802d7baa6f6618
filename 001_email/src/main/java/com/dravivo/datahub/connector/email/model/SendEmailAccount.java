/*
 * Account for sending mail. The protocol is always SMTP, and the only extra settings are SSL and
 * TLS flags, both off by default. Equality delegates to Account, so the flags do not affect it.
 */
package com.dravivo.datahub.connector.email.model;

import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;

public class SendEmailAccount extends Account {

  private boolean useSSLSMTP = false;
  private boolean useTLSSMTP = false;

  public SendEmailAccount(String serverHost, int serverPort, String username, String password)
      throws ReceiveMailsException {
    super(Protocol.SMTP, serverHost, serverPort, username, password);
  }

  public boolean isUseSSLSMTP() {
    return useSSLSMTP;
  }

  public void setUseSSLSMTP(boolean useSSLSMTP) {
    this.useSSLSMTP = useSSLSMTP;
  }

  public boolean isUseTLSSMTP() {
    return useTLSSMTP;
  }

  public void setUseTLSSMTP(boolean useTLSSMTP) {
    this.useTLSSMTP = useTLSSMTP;
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
