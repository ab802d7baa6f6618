/*
 * Message subtype for outgoing mail that adds no fields or behaviour.
 */
package com.dravivo.datahub.connector.email.model;

public class SendEmailMessage extends Message {
  public SendEmailMessage() {
    super();
  }
}
