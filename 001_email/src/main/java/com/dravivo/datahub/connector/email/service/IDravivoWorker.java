/*
 * Generic unit of work that takes untyped parameters and returns a typed result.
 */
package com.dravivo.datahub.connector.email.service;

import com.dravivo.datahub.connector.email.utils.DravivoWorkerException;

public interface IDravivoWorker<T> {
    T doWork(Object... params) throws DravivoWorkerException;
}
