/*
 * String keys and values shared by the connector: message-handling modes, mail property names,
 * MIME content types, the UTF-8 charset and an error text.
 */
package com.dravivo.datahub.connector.email.model;

public final class Constants {

  private Constants() {
  }

  /**
   * Returned by ReceiveEmailAccount.getHandling when no handling has been set.
   */
  public static final String NO_MSG_HANDLING = "NoHandling";
  public static final String DELETE_MSG_HANDLING = "DeleteMessage";
  public static final String MOVE_MSG_HANDLING = "MoveMessage";
  public static final String MAIL_USER = "mail.user";
  public static final String PROTOCOL = "mail.store.protocol";
  public static final String HTML_TEXT = "text/html";
  public static final String PLAIN_TEXT = "text/plain";
  public static final String MULTIPART_ALTERNATIVE = "multipart/alternative";
  public static final String MULTIPART_RELATED = "multipart/related";
  public static final String MULTIPART = "multipart";

  public static final String CHARSET = "UTF-8";
  public static final String MAIL = "mail.";
  public static final String EXP_MESSAGEIDNULL = "Message Id cannot be null or empty";
}
