/*
 * Adapts a counter from the metrics library to ICounterMetric, passing each increment call
 * unchanged to the wrapped counter.
 */
package com.dravivo.datahub.connector.eventtracking;

import com.dravivo.metrics.Counter;

public class CounterMetric implements ICounterMetric {
	private Counter mxCounter;
	
	CounterMetric(Counter counter) { 
		this.mxCounter = counter;
	}
	
	@Override
	public void increment() {
		mxCounter.increment();
	}

	@Override
	public void increment(double amount) {
		mxCounter.increment(amount);
	}
}
