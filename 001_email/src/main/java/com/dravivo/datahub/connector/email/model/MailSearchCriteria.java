/*
 * Holds one optional filter, the earliest received date, for a receive account's search.
 */
package com.dravivo.datahub.connector.email.model;

import java.util.Date;

public class MailSearchCriteria {

  private Date receivedDateStart;

  public Date getReceivedDateStart() {
    return receivedDateStart;
  }

  public void setReceivedDateStart(Date receivedDateStart) {
    this.receivedDateStart = receivedDateStart;
  }
}
