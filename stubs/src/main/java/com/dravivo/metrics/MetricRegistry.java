package com.dravivo.metrics;

/**
 * Stand-in for the host runtime's metrics entry point: hands out builders whose metrics are
 * recorded in Micrometer's global registry.
 */
public class MetricRegistry {

    public Metric.Builder<Counter> createCounter(String name) {
        return new Metric.Builder<>(name, Counter::new);
    }

    public Metric.Builder<Gauge> createGauge(String name) {
        return new Metric.Builder<>(name, Gauge::new);
    }
}
