package com.dravivo.datahub.connector.email.model;

/**
 * Mail protocols, each with the protocol name that jakarta.mail knows it by.
 */
public enum Protocol {
  /**
   * SMTP has no secure constant; sending over SSL is set on the send account instead.
   */
  IMAP("imap"), IMAPS("imaps"), POP3("pop3"), POP3S("pop3s"), SMTP("smtp");

  private final String javaxMailProtocol;

  Protocol(String javaxMailProtocol) {
    this.javaxMailProtocol = javaxMailProtocol;
  }

  public String getJavaxMailProtocol() {
    return javaxMailProtocol;
  }
}
