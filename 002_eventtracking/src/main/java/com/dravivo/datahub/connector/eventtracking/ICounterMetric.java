/*
 * Counter contract: increment by one or by a given amount.
 */
package com.dravivo.datahub.connector.eventtracking;

public interface ICounterMetric extends Metric {
    void increment();

    void increment(double amount);
}
