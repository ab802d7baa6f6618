/*
 * Plain mutable holder for one attached or inline part of a mail: its name, size, position, MIME
 * type, content ID and raw bytes. Reading fills it when a mail is parsed, and sending takes it
 * from the caller. Nothing is checked here, so every field stays null or zero until it is set.
 */
package com.dravivo.datahub.connector.email.model;

/**
 * A file attached to a mail, or an inline part referenced by its content ID.
 */
public class Attachment {

  private String attachmentName;
  private int attachmentSize;
  /**
   * Where the part sits: the receive tests expect "inline" for an embedded image and "attachment"
   * for a file.
   */
  private String attachmentPosition;
  private String attachmentType;
  private String attachmentContentID;
  private byte[] attachmentContent;

  public String getAttachmentName() {
    return attachmentName;
  }

  public void setAttachmentName(String attachmentName) {
    this.attachmentName = attachmentName;
  }

  public int getAttachmentSize() {
    return attachmentSize;
  }

  public void setAttachmentSize(int attachmentSize) {
    this.attachmentSize = attachmentSize;
  }

  public String getAttachmentPosition() {
    return attachmentPosition;
  }

  public void setAttachmentPosition(String attachmentPosition) {
    this.attachmentPosition = attachmentPosition;
  }

  public String getAttachmentType() {
    return attachmentType;
  }

  public void setAttachmentType(String attachmentType) {
    this.attachmentType = attachmentType;
  }

  public String getAttachmentContentID() {
    return attachmentContentID;
  }

  public void setAttachmentContentID(String attachmentContentID) {
    this.attachmentContentID = attachmentContentID;
  }

  public byte[] getAttachmentContent() {
    return attachmentContent;
  }

  /**
   * Stores the caller's array itself, not a copy, so later changes to that array show up in this
   * attachment.
   */
  public void setAttachmentContent(byte[] attachmentContent) {
    this.attachmentContent = attachmentContent;
  }
}
