package com.dravivo.core;

import com.dravivo.metrics.MetricRegistry;

/**
 * Stand-in for the host runtime's Core, which can't be had here: only the members that
 * 002_eventtracking calls. The runtime version comes from the system property
 * dravivo.runtime.version, 9.6.0 when unset.
 */
public final class Core {

    private static final MetricRegistry METRICS = new MetricRegistry();

    private Core() {
    }

    public static MetricRegistry metrics() {
        return METRICS;
    }

    public static String getRuntimeVersion() {
        return System.getProperty("dravivo.runtime.version", "9.6.0");
    }
}
