/*
 * Gauge contract: set an absolute reading or adjust by a delta.
 */
package com.dravivo.datahub.connector.eventtracking;

public interface IGaugeMetric extends Metric {
    void recordValue(double value);

    void recordDelta(double delta);
}
