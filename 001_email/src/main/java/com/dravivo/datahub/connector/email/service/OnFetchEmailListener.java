/*
 * Callback for batch fetching: it receives each batch, then either completion or the exception
 * that stopped the run.
 */
package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.Message;

import java.util.List;

public interface OnFetchEmailListener {
    public void onBatchReceived(List<Message> messages);
    public void onBatchComplete();
    public void onBatchFailed(Exception ex);
}
