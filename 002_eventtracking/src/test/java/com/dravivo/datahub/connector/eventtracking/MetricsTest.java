/*
 * Checks that counters and gauges built through this package's Metrics reach Micrometer's global
 * registry, and that the runtime version system property decides between real meters and
 * DummyMetric. A SimpleMeterRegistry is attached to the global registry before each test and
 * detached after it, so meters can be read back from it.
 */
package com.dravivo.datahub.connector.eventtracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MetricsTest {

    private final MeterRegistry registry = new SimpleMeterRegistry();

    @BeforeEach
    void addRegistry() {
        // Fully qualified because the class under test in this package is also named Metrics.
        io.micrometer.core.instrument.Metrics.addRegistry(registry);
    }

    @AfterEach
    void removeRegistry() {
        io.micrometer.core.instrument.Metrics.removeRegistry(registry);
        // Cleared so that a version set by one test cannot switch later tests to dummy metrics.
        System.clearProperty("dravivo.runtime.version");
    }

    @Test
    void counterIncrementsLandInTheRuntimeMetrics() {
        ICounterMetric counter = Metrics.createCounter("jobs.done")
                .setDescription("finished jobs")
                .addTag("queue", "mail")
                .build();
        counter.increment();
        counter.increment(2.5);

        io.micrometer.core.instrument.Counter recorded = registry.get("jobs.done").tag("queue", "mail").counter();
        // 1 plus 2.5 gives 3.5, and the tag and description given to the builder reach the
        // registered meter.
        assertEquals(3.5, recorded.count());
        assertEquals("finished jobs", recorded.getId().getDescription());
    }

    @Test
    void gaugeRecordsValuesAndDeltas() {
        IGaugeMetric gauge = Metrics.createGauge("queue.length").addTag("queue", "mqtt").build();
        gauge.recordValue(10);
        gauge.recordDelta(-3);

        // Recording 10 and then a delta of -3 leaves 7.
        assertEquals(7.0, registry.get("queue.length").tag("queue", "mqtt").gauge().value());
    }

    @Test
    void runtimeVersionDecidesBetweenRealAndDummyMetrics() {
        System.setProperty("dravivo.runtime.version", "9.5.2");
        ICounterMetric counter = Metrics.createCounter("old.counter").setDescription("d").addTag("k", "v").build();
        IGaugeMetric gauge = Metrics.createGauge("old.gauge").build();
        counter.increment();
        gauge.recordValue(1);
        assertInstanceOf(DummyMetric.class, counter);
        assertInstanceOf(DummyMetric.class, gauge);
        // Under version 9.5.2 nothing is registered, so find returns null here, where get would
        // throw.
        assertNull(registry.find("old.counter").meter());
        assertNull(registry.find("old.gauge").meter());

        // a newer major version passes whatever its minor version is
        System.setProperty("dravivo.runtime.version", "10.0");
        Metrics.createCounter("new.counter").build().increment();
        assertEquals(1.0, registry.get("new.counter").counter().count());
    }
}
