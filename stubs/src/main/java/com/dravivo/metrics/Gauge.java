package com.dravivo.metrics;

import io.micrometer.core.instrument.Metrics;

/**
 * Stand-in for the host runtime's gauge: holds the value that a Micrometer gauge reads.
 */
public class Gauge implements Metric {
    private double value;

    Gauge(Metric.Builder<Gauge> builder) {
        io.micrometer.core.instrument.Gauge.builder(builder.name, this, Gauge::value)
                .description(builder.description)
                .tags(builder.tags)
                .strongReference(true)
                .register(Metrics.globalRegistry);
    }

    private synchronized double value() {
        return value;
    }

    public synchronized void recordValue(double value) {
        this.value = value;
    }

    public synchronized void recordDelta(double delta) {
        this.value += delta;
    }
}
