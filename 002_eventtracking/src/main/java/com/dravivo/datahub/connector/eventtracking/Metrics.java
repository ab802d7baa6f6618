/*
 * Static factories for metric builders that first check the runtime version and fall back to a
 * builder of no-op metrics when the runtime is older than the supported version.
 */
package com.dravivo.datahub.connector.eventtracking;

import com.dravivo.core.Core;

public class Metrics {
	private static final int COMPATIBLE_RUNTIME_VERSION_MAJOR = 9;
	private static final int COMPATIBLE_RUNTIME_VERSION_MINOR = 6;

	Metrics() { }

	public static Metric.Builder<ICounterMetric> createCounter(String name) {			
		if (isNotCompatibleRuntimeVersion()) {
			return new Metric.Builder<>();
		}

		return new Metric.Builder<>(Core.metrics().createCounter(name), MetricType.COUNTER);
	}
	
	public static Metric.Builder<IGaugeMetric> createGauge(String name) {
		if (isNotCompatibleRuntimeVersion()) {
			return new Metric.Builder<>();
		}

		return new Metric.Builder<>(Core.metrics().createGauge(name), MetricType.GAUGE);
	}

	/**
	 * Compares the major part, then the minor part: "9.5" gives 9 == 9, then 5 < 6, so it returns
	 * true, while "10.0" returns false. A version string without two numeric dot-separated parts
	 * makes this throw.
	 */
	private static boolean isNotCompatibleRuntimeVersion() {
		int runtimeMajor = Integer.parseInt(Core.getRuntimeVersion().split("\\.")[0]);
		int runtimeMinor = Integer.parseInt(Core.getRuntimeVersion().split("\\.")[1]);

		if (runtimeMajor < COMPATIBLE_RUNTIME_VERSION_MAJOR) {
			return true;
		}
		if (runtimeMajor > COMPATIBLE_RUNTIME_VERSION_MAJOR) {
			return false;
		}

		return runtimeMinor < COMPATIBLE_RUNTIME_VERSION_MINOR;
	}
	enum MetricType {
		COUNTER,
		GAUGE,
		DUMMY
	}
}
