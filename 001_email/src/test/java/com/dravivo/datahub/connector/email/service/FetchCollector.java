package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a copy of each batch that a fetch delivers, and waits for the fetch to end.
 */
class FetchCollector implements OnFetchEmailListener {
    /**
     * Guarded by this object: batches are added on the fetch thread and read on the test thread.
     */
    private final List<List<Message>> batches = new ArrayList<>();
    /**
     * Completes with null on success or with the failure.
     */
    private final CompletableFuture<Exception> end = new CompletableFuture<>();

    @Override
    public synchronized void onBatchReceived(List<Message> messages) {
        // A copy, so that the fetch can reuse or clear its list after delivering it.
        batches.add(new ArrayList<>(messages));
    }

    @Override
    public void onBatchComplete() {
        end.complete(null);
    }

    @Override
    public void onBatchFailed(Exception ex) {
        end.complete(ex);
    }

    /** The batches, once the fetch has completed; a failed fetch throws its exception. */
    List<List<Message>> await() throws Exception {
        // Bounded, so a fetch that never ends fails the test rather than hanging it.
        Exception failure = end.get(20, TimeUnit.SECONDS);
        if (failure != null) {
            throw failure;
        }
        synchronized (this) {
            return batches;
        }
    }
}
