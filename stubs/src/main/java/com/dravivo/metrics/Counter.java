package com.dravivo.metrics;

import io.micrometer.core.instrument.Metrics;

/**
 * Stand-in for the host runtime's counter, recorded as a Micrometer counter.
 */
public class Counter implements Metric {
    private final io.micrometer.core.instrument.Counter counter;

    Counter(Metric.Builder<Counter> builder) {
        counter = io.micrometer.core.instrument.Counter.builder(builder.name)
                .description(builder.description)
                .tags(builder.tags)
                .register(Metrics.globalRegistry);
    }

    public void increment() {
        counter.increment();
    }

    public void increment(double amount) {
        counter.increment(amount);
    }
}
