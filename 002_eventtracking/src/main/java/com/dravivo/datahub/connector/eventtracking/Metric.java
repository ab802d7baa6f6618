/*
 * Marker interface for connector metrics, whose nested Builder wraps a metrics-library builder and
 * records which kind of metric to produce. Factories in Metrics create the Builder, and callers
 * chain setDescription and addTag before calling build. Build wraps the library metric in
 * CounterMetric or GaugeMetric, or returns a DummyMetric.
 */
package com.dravivo.datahub.connector.eventtracking;

import com.dravivo.metrics.Counter;
import com.dravivo.metrics.Gauge;

interface Metric {

    class Builder<B extends Metric> {
        private final Metrics.MetricType metricType;
        com.dravivo.metrics.Metric.Builder<?> mxBuilder;

        
        Builder(com.dravivo.metrics.Metric.Builder<?> mxBuilder, Metrics.MetricType metricType) {
            this.mxBuilder = mxBuilder;
            this.metricType = metricType;
        }

        
        /**
         * Used when the runtime cannot supply metrics; mxBuilder stays null, so each method below
         * checks for DUMMY before touching it.
         */
        Builder() {
            this.mxBuilder = null;
            this.metricType = Metrics.MetricType.DUMMY;
        }

        
        public Builder<B> setDescription(String description) {
            if (metricType.equals(Metrics.MetricType.DUMMY)) {
                return this;
            }
            
            this.mxBuilder = this.mxBuilder.withDescription(description);
            return this;
        }

        
        public Builder<B> addTag(String name, String value) {
            if (metricType.equals(Metrics.MetricType.DUMMY)) {
                return this;
            }

            this.mxBuilder = this.mxBuilder.withTag(name, value);
            return this;
        }

        
        /**
         * The unchecked cast relies on the factory pairing B with the matching type, e.g.
         * createCounter pairs COUNTER with ICounterMetric.
         */
        public B build() {
            switch (metricType) {
                case COUNTER:
                    return (B) new CounterMetric((Counter) this.mxBuilder.build());
                case GAUGE:
                    return (B) new GaugeMetric((Gauge) this.mxBuilder.build());
                case DUMMY:
                    return (B) new DummyMetric();
                default:
                    // Should be unreachable
                    return null;
            }
        }
    }
}
