/*
 * Settings for reading mail: source folder, what to do with handled messages, batch import and
 * size, inline images, search criteria, fetch order and new-mail notification. The protocol is
 * checked before the base constructor runs, so a receive account cannot be built with SMTP.
 * Several getters fill in defaults: folder falls back to Inbox, handling to no handling, and fetch
 * order to OLDEST. Equality is inherited and ignores all of these receive settings.
 */
package com.dravivo.datahub.connector.email.model;

import com.dravivo.datahub.connector.email.utils.ReceiveMailsException;

public class ReceiveEmailAccount extends Account {

  private String folder;
  private boolean useBatchImport = false;
  private String handling;
  private String moveFolder;
  private boolean useInlineImages;
  /**
   * The default of 50 applies whether or not batch import is enabled, and setBatchSize also
   * accepts null.
   */
  private Integer batchSize = 50;
  private MailSearchCriteria mailSearchCriteria;
  private FetchStrategy fetchStrategy;
  private boolean notifyOnNewEmails = false;

  /**
   * Runs inside the super(...) argument, so it executes before Account's own checks; a null
   * protocol gets the same message either way.
   */
  private static Protocol validateProtocol(Protocol protocol) throws ReceiveMailsException {
    if (protocol == null) {
      throw new ReceiveMailsException("Protocol not set.");
    } else if (protocol.equals(Protocol.SMTP)) {
      throw new ReceiveMailsException("SMTP protocol should be only used for sending the mail.");
    }
    return protocol;
  }

  public ReceiveEmailAccount(Protocol serverProtocol, String serverHost, int serverPort,
      String username, String password) throws ReceiveMailsException {
    super(validateProtocol(serverProtocol), serverHost, serverPort, username, password);
  }

  public String getFolder() {
    // Null, empty and whitespace-only names all yield "Inbox"; a name such as " Sent " is returned
    // without trimming.
    if (folder == null || folder.trim().isEmpty()) {
      return "Inbox";
    }
    return folder;
  }

  public void setFolder(String folder) {
    this.folder = folder;
  }

  public boolean isUseBatchImport() {
    return useBatchImport;
  }

  public void setUseBatchImport(boolean useBatchImport) {
    this.useBatchImport = useBatchImport;
  }

  public String getHandling() {
    // Only null falls back to the default; an empty string is returned as is.
    if (handling != null) {
      return handling;
    }
    return Constants.NO_MSG_HANDLING;
  }

  public void setHandling(String handling) {
    this.handling = handling;
  }

  public String getMoveFolder() {
    return moveFolder;
  }

  public void setMoveFolder(String moveFolder) {
    this.moveFolder = moveFolder;
  }

  public boolean isUseInlineImages() {
    return useInlineImages;
  }

  public void setUseInlineImages(boolean useInlineImages) {
    this.useInlineImages = useInlineImages;
  }

  public Integer getBatchSize() {
    return batchSize;
  }

  public void setBatchSize(Integer batchSize) {
    this.batchSize = batchSize;
  }

  public MailSearchCriteria getMailSearchCriteria() {
    return mailSearchCriteria;
  }

  public void setMailSearchCriteria(MailSearchCriteria mailSearchCriteria) {
    this.mailSearchCriteria = mailSearchCriteria;
  }

  public FetchStrategy getFetchStrategy() {
    // Lazy default: the first read stores OLDEST in the field, so later reads return it even if no
    // setter was called.
    if (this.fetchStrategy == null) {
      this.fetchStrategy = FetchStrategy.OLDEST;
    }
    return fetchStrategy;
  }

  public void setFetchStrategy(FetchStrategy fetchStrategy) {
    this.fetchStrategy = fetchStrategy;
  }

  public boolean isNotifyOnNewEmails() {
    return notifyOnNewEmails;
  }

  public void setNotifyOnNewEmails(boolean notifyOnNewEmails) {
    this.notifyOnNewEmails = notifyOnNewEmails;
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
