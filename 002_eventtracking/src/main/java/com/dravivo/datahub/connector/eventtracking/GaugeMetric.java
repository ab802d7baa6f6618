/*
 * Adapts a gauge from the metrics library to IGaugeMetric, passing each absolute value or delta
 * unchanged to the wrapped gauge.
 */
package com.dravivo.datahub.connector.eventtracking;

import com.dravivo.metrics.Gauge;

public class GaugeMetric implements IGaugeMetric {
	private Gauge mxGauge;

	GaugeMetric(Gauge gauge) { 
		this.mxGauge = gauge;
	}
	
	@Override
	public void recordValue(double value) {
		mxGauge.recordValue(value);
	}

	@Override
	public void recordDelta(double delta) {
		mxGauge.recordDelta(delta);
	}
}
