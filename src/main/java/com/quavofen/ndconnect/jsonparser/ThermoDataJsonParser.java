package com.quavofen.ndconnect.jsonparser;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the answer of accessory_event "aggregate":
 * {"result":"ok","aggregation_result":[{"time":ms,"avg":x,"min":x,"max":x},...]}, one entry per
 * interval, oldest first. Malformed JSON throws Gson's JsonSyntaxException.
 */
public class ThermoDataJsonParser extends JsonParser {
	@Override
	public <T> T parse(InputStream is) throws IOException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			ThermoAggregationData data = new Gson().fromJson(reader, ThermoAggregationData.class);
			return (T) data;
		} finally {
			is.close();
		}
	}

	public static class ThermoAggregationData {
		@SerializedName("result")
		String result;

		@SerializedName("aggregation_result")
		List<ThermoData> aggregationResult = new ArrayList<ThermoData>();

		public List<ThermoData> getAggregationResult() {
			return aggregationResult;
		}

		public void setThermoData(List<ThermoData> data) {
			aggregationResult = data;
		}
	}

	/**
	 * One interval: its start time and the average, lowest and highest reading. Ordered by
	 * average.
	 */
	public static class ThermoData implements Comparable<ThermoData> {
		@SerializedName("time")
		long time;
		@SerializedName("avg")
		double avg;
		@SerializedName("min")
		double min;
		@SerializedName("max")
		double max;

		public long time() {
			return time;
		}

		public double avg() {
			return avg;
		}

		public double min() {
			return min;
		}

		public double max() {
			return max;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public void setAvg(double avg) {
			this.avg = avg;
		}

		public void setMin(double min) {
			this.min = min;
		}

		public void setMax(double max) {
			this.max = max;
		}

		@Override
		public int compareTo(ThermoData other) {
			return Double.compare(avg, other.avg);
		}
	}
}
