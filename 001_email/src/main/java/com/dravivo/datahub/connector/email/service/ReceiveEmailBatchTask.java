/*
 * Runnable that pages through an account's mailbox by calling the provider's readMails again and
 * again, passing each batch to the fetch listener until a read comes back empty, then signalling
 * completion. While it runs, the thread pool's status map holds true under the account's hash
 * code; it is reset to false however the run ends. Any exception, including one thrown by the
 * listener, goes to onBatchFailed.
 */
package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.Message;
import com.dravivo.datahub.connector.email.model.ReceiveEmailAccount;

import java.util.List;

public class ReceiveEmailBatchTask implements Runnable {
    final ReceiveEmailAccount account;
    final IMailProvider iMailProvider;
    final OnFetchEmailListener onFetchEmailListener;

    ReceiveEmailBatchTask(ReceiveEmailAccount account, IMailProvider iMailProvider, OnFetchEmailListener onFetchEmailListener) {
        this.account = account;
        this.iMailProvider = iMailProvider;
        this.onFetchEmailListener = onFetchEmailListener;
    }

    @Override
    public void run() {
        int start = 1;
        boolean keepThreadRunning;
        ReceiveEmailThreadPool.accountBatchThreadStatusMap.put(account.hashCode(), true);

        try {
            do {
                List<Message> messages = iMailProvider.readMails(account, start);
                // With batch import and MoveMessage or DeleteMessage handling, every read starts
                // again at 1. Otherwise start moves past what was read: for example, 20 messages
                // read from 1 gives 21.
                if (account.isUseBatchImport() && (account.getHandling().equals("MoveMessage") || account.getHandling().equals("DeleteMessage"))) {
                    start = 1;
                } else {
                    start = start + messages.size();
                }

                // Without batch import, deliver this batch and finish once the batch size threshold has been reached
                if (!account.isUseBatchImport() && start >= account.getBatchSize()) {
                    onFetchEmailListener.onBatchReceived(messages);
                    ReceiveEmailThreadPool.accountBatchThreadStatusMap.put(account.hashCode(), false);
                    break;
                }

                if (!messages.isEmpty()) {
                    onFetchEmailListener.onBatchReceived(messages);
                }
                // An empty read ends the loop. With batch import enabled, this is the only way
                // out, since the threshold break above is skipped.
                keepThreadRunning = !messages.isEmpty();
                messages.clear();
            } while (keepThreadRunning);
            onFetchEmailListener.onBatchComplete();
        } catch (Exception e) {
            onFetchEmailListener.onBatchFailed(e);
        } finally {
            // Also reached after the threshold break and after a failure, so the status never
            // stays true.
            ReceiveEmailThreadPool.accountBatchThreadStatusMap.put(account.hashCode(), false);
        }
    }
}
