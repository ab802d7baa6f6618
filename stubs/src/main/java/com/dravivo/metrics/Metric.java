package com.dravivo.metrics;

import io.micrometer.core.instrument.Tags;

import java.util.function.Function;

/**
 * Stand-in for the host runtime's metric type and its builder.
 */
public interface Metric {

    final class Builder<M extends Metric> {
        final String name;
        String description;
        Tags tags = Tags.empty();
        private final Function<Builder<M>, M> factory;

        Builder(String name, Function<Builder<M>, M> factory) {
            this.name = name;
            this.factory = factory;
        }

        public Builder<M> withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder<M> withTag(String name, String value) {
            this.tags = this.tags.and(name, value);
            return this;
        }

        public M build() {
            return factory.apply(this);
        }
    }
}
