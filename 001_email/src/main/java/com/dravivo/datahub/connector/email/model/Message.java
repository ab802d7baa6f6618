/*
 * Mutable mail record that reading fills from a fetched mail and whose subject, bodies, addresses,
 * attachments and signing or encryption flags drive an outgoing mail. Sender and recipient fields
 * are lists, so one mail can carry several addresses, while reply-to is a single string. Nothing
 * is validated here. The send path checks body and recipients, and the receive tests read subject,
 * display name, content and attachments back from it.
 */
package com.dravivo.datahub.connector.email.model;

import java.util.Date;
import java.util.List;

/**
 * A mail as read from a mailbox, and the base of a mail to send.
 */
public class Message {

  private String messageID;
  private int size;
  private String contentType;
  private List<String> from;
  private List<String> to;
  private List<String> cc;
  private List<String> bcc;
  private String replyTo;
  private Date sentDate;
  /**
   * Personal part of the From header; the receive tests expect the sender's name here, without the
   * address.
   */
  private String fromDisplayName;
  private String subject;
  /**
   * For a read mail, the body chosen by the reader, which is the HTML part when one exists. For
   * sending, the HTML body, which goes out next to plainBody.
   */
  private String content;
  /**
   * True when content holds HTML rather than plain text.
   */
  private boolean HTML;
  /**
   * File attachments and inline parts together; the receive tests find an inline image ahead of a
   * file attachment.
   */
  private List<Attachment> attachment;
  /**
   * Text body for sending; the send tests expect a null one to be refused, and a blank one
   * together with a blank content as well.
   */
  private String plainBody;
  /**
   * Signed asks the send path for an S/MIME signature with the account's certificate, and
   * encrypted asks for encryption to each recipient's certificate.
   */
  private boolean signed;
  private boolean encrypted;

  public String getMessageID() {
    return messageID;
  }

  public void setMessageID(String messageID) {
    this.messageID = messageID;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public List<String> getFrom() {
    return from;
  }

  public void setFrom(List<String> from) {
    this.from = from;
  }

  public List<String> getTo() {
    return to;
  }

  public void setTo(List<String> to) {
    this.to = to;
  }

  public List<String> getCc() {
    return cc;
  }

  public void setCc(List<String> cc) {
    this.cc = cc;
  }

  public List<String> getBcc() {
    return bcc;
  }

  public void setBcc(List<String> bcc) {
    this.bcc = bcc;
  }

  public String getReplyTo() {
    return replyTo;
  }

  public void setReplyTo(String replyTo) {
    this.replyTo = replyTo;
  }

  public Date getSentDate() {
    return sentDate;
  }

  public void setSentDate(Date sentDate) {
    this.sentDate = sentDate;
  }

  public String getFromDisplayName() {
    return fromDisplayName;
  }

  public void setFromDisplayName(String fromDisplayName) {
    this.fromDisplayName = fromDisplayName;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public boolean isHTML() {
    return HTML;
  }

  public void setHTML(boolean HTML) {
    this.HTML = HTML;
  }

  public List<Attachment> getAttachment() {
    return attachment;
  }

  public void setAttachment(List<Attachment> attachment) {
    this.attachment = attachment;
  }

  public String getPlainBody() {
    return plainBody;
  }

  public void setPlainBody(String plainBody) {
    this.plainBody = plainBody;
  }

  public boolean isSigned() {
    return signed;
  }

  public void setSigned(boolean signed) {
    this.signed = signed;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  public void setEncrypted(boolean encrypted) {
    this.encrypted = encrypted;
  }
}
