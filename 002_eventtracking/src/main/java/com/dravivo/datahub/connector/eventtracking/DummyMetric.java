/*
 * Implements both metric interfaces with empty methods, so every update is discarded; DUMMY-type
 * builders return it.
 */
package com.dravivo.datahub.connector.eventtracking;

public class DummyMetric implements ICounterMetric, IGaugeMetric {

	@Override
	public void increment() { }

	@Override
	public void increment(double amount) { }

	@Override
	public void recordValue(double value) { }

	@Override
	public void recordDelta(double delta) { }
}
