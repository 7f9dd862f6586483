/*
 * Shows a line chart of aggregated readings for one accessory characteristic over a range chosen
 * with a radio group: the last 24 hours, 7 days, about a month or 12 months. Choosing a range runs
 * buildQuery, which sets the shared interval, intervalMillis and dateFormat fields and computes
 * the time window. loadInterval then reuses aggregationCache or starts a ThermoDataLoadTask, which
 * writes aggregationData and chartData back into this fragment. buildChartData turns each
 * aggregated item into an (x, y) point and records the highest and lowest averages, and
 * updateDisplay combines those with the chart's focused index to fill the text views.
 */
package com.quavofen.ndconnect.pixi;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.jsonparser.ThermoDataJsonParser.ThermoAggregationData;
import com.quavofen.ndconnect.jsonparser.ThermoDataJsonParser.ThermoData;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.TemperatureSettings;
import com.quavofen.ndconnect.util.ToastHelper;
import com.quavofen.ndconnect.widgets.ChartEventListener;
import com.quavofen.ndconnect.widgets.NxLineChart;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens both to the range tabs and to the chart's focus, so each event ends in either a reload
 * or updateDisplay.
 */
public class ChartFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, ChartEventListener {

	Activity activity;
	NxLineChart chart;
	RadioGroup intervalTabs;

	private TextView dateText;
	private TextView highestText;
	private TextView lowestText;

	private TextView detailDateText;
	private TextView detailHighestText;
	private TextView detailLowestText;

	private LinearLayout infoLayout;
	private LinearLayout detailsLayout;

	/**
	 * These values are stored in interval and used as keys in aggregationCache; the error-dialog
	 * listeners look up key 0 to see whether hourly data is cached.
	 */
	private final int intervalHour = 0, intervalWeek = 1, intervalMonth = 2,
			intervalYear = 3;

	private final long hourMillis = 3600 * 1000; // 3600000 milliseconds
	private final long dayMillis = 24 * 3600 * 1000; // 86400000 milliseconds
	private final long monthMillis = 30L * 24 * 3600 * 1000; // 2592000000 milliseconds

	/**
	 * Copied from the arguments and passed into every query; ip and port can be replaced later by
	 * setConnectionInfo.
	 */
	private String uid, gateway, ip, port, srvType, charType;

	private SimpleDateFormat dateFormat;

	/**
	 * Set by buildChartData in display units; NaN when the loaded list is empty, which
	 * updateDisplay shows as "--".
	 */
	private Double highestAverage;
	private Double lowestAverage;

	/**
	 * Filled by ThermoDataLoadTask.showResult; loadInterval redraws a cached range without a
	 * network call.
	 */
	Map<Integer, ThermoAggregationData> aggregationCache;
	ThermoAggregationData aggregationData = null;
	/**
	 * Stays null until the first load succeeds, and updateDisplay shows "--" placeholders while it
	 * is null.
	 */
	List<Pair<Double, Double>> chartData;

	// 0 is hourly, 1 is weekly, 2 is monthly, 3 is yearly
	int interval = 0;

	/**
	 * Width of one bucket, used by buildChartData to turn a time offset into an x position.
	 */
	private long intervalMillis = hourMillis;

	/**
	 * When false, onResume and loadInterval start no network task.
	 */
	private boolean hasIp = true;
	private String unitSymbol;
	/**
	 * Value 1 makes charType "11" readings convert to Fahrenheit in both the points and the text.
	 */
	private int tempUnit = 0;

	/**
	 * Puts the accessory ids and panel connection into the argument bundle, which onCreate reads
	 * back.
	 */
	public static ChartFragment newInstance(Accessory accessory, String panelIp,
			String panelPort, String srcType, String charTypeId) {
		ChartFragment fragment = new ChartFragment();

		Bundle args = new Bundle();
		args.putString("uid", accessory.uuid);
		args.putString("gateway", accessory.hostUuid);
		args.putString("ip", panelIp);
		args.putString("port", panelPort);
		args.putString("srv_type", srcType);
		args.putString("char_type", charTypeId);

		fragment.setArguments(args);

		return fragment;
	}

	public ChartFragment()
	{
		// Stays empty for charTypes other than "11" and "10", so their values show without a
		// suffix.
		unitSymbol = "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		aggregationCache = new HashMap<Integer, ThermoAggregationData>();

		Bundle args = getArguments();
		if (args != null) {
			uid = args.getString("uid");
			gateway = args.getString("gateway");
			srvType = args.getString("srv_type");
			charType = args.getString("char_type");
			ip = args.getString("ip");
			port = args.getString("port");
			// A null ip means there is no panel address, which blocks loading until
			// setConnectionInfo supplies one.
			hasIp = (ip != null) ? true : false;

			tempUnit = TemperatureSettings.getTemperatureUnit(activity);

			// charType is dereferenced here, so the arguments must carry it.
			if (charType.equals("11"))
				unitSymbol = Character.toString ((char) 0x00B0);
			else if(charType.equals("10"))
				unitSymbol = "%";

		} else {
			// Without arguments there is nothing to query, so the fragment backs out at once.
			activity.onBackPressed();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_thermo_data, null);

		infoLayout = (LinearLayout) rootView.findViewById(R.id.ll_information);
		detailsLayout = (LinearLayout) rootView.findViewById(R.id.ll_details);

		intervalTabs = (RadioGroup) rootView.findViewById(R.id.rg_interval_tabs);

		dateText = (TextView) rootView.findViewById(R.id.textview_date);
		highestText = (TextView) rootView.findViewById(R.id.textview_highest);
		lowestText = (TextView) rootView.findViewById(R.id.textview_lowest);

		detailDateText = (TextView) rootView.findViewById(R.id.textview_detail_date);
		detailHighestText = (TextView) rootView.findViewById(R.id.textview_detail_highest);
		detailLowestText = (TextView) rootView.findViewById(R.id.textview_detail_lowest);

		chart = (NxLineChart) rootView.findViewById(R.id.linechart);
		chart.setEventListener(this);
		// Set before any data arrives so the chart labels carry the same suffix as the text views.
		chart.setUnitSymbol(unitSymbol);

		intervalTabs.setOnCheckedChangeListener(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the current range on each resume; a cached range costs no network call.
		if (hasIp)
			loadInterval(interval);
	}

	/**
	 * Returns an empty label for any charType other than "11" (temperature) and "10" (humidity).
	 */
	public String getTypeLabel() {
		String typeLabel = "";
		if (charType != null) {
			if ("11".equals(charType)) {
				typeLabel = activity.getString(R.string.temperature);
			} else if ("10".equals(charType)) {
				typeLabel = activity.getString(R.string.humidity);
			}
		}
		return typeLabel;
	}

	/**
	 * Only stores the values; the next loadInterval call builds its query from them.
	 */
	public void setConnectionInfo(boolean hasIp, String ip, String port) {
		this.hasIp = hasIp;
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Picks date formats for the current interval, fills the detail texts from the focused item
	 * and the header texts from the stored averages, rounding half up (21.5 becomes 22).
	 */
	final void updateDisplay() {
		SimpleDateFormat mainFormat;
		SimpleDateFormat detailFormat;
		switch (interval) {
			case intervalHour:
				mainFormat = new SimpleDateFormat("MMM d, HH:mm");
				detailFormat = new SimpleDateFormat("HH:mm");
				break;
			case intervalWeek:
				mainFormat = new SimpleDateFormat("E, MMMd, yyyy");
				detailFormat = new SimpleDateFormat("E, MMMd");
				break;
			case intervalMonth:
				mainFormat = new SimpleDateFormat("MMM d, yyyy");
				detailFormat = new SimpleDateFormat("MMMd");
				break;
			case intervalYear:
				mainFormat = new SimpleDateFormat("MMM, yyyy");
				detailFormat = new SimpleDateFormat("MMM");
				break;

			default:
				mainFormat = new SimpleDateFormat("MMM d, yyyy, HH:mm");
				detailFormat = new SimpleDateFormat("MMM d, HH:mm");
				break;
		}

		if (chartData != null) {
			// -1 means no point is focused. Otherwise the index points into aggregationData's
			// list, which matches chartData because buildChartData makes one point per item in the
			// same order.
			int currIndex = chart.getCurrentFocusIndex();
			if(currIndex != -1)
			{
				ThermoData item = aggregationData.getAggregationResult().get(currIndex);

				// For example, a max of 25.5 with tempUnit 1 becomes 77.9 and then 78.
				int highest = (int) new BigDecimal(inUnit(item.max())).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
				int lowest = (int) new BigDecimal(inUnit(item.min())).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();

				Date timeItem = new Date(item.time());

				dateText.setText(mainFormat.format(timeItem));
				detailHighestText.setText(String.valueOf(highest) + unitSymbol);
				detailLowestText.setText(String.valueOf(lowest) + unitSymbol);
				detailDateText.setText(detailFormat.format(new Date(item.time())));
				if(!detailsLayout.isShown())
					detailsLayout.setVisibility(View.VISIBLE);
			} else {
				dateText.setText("");
				detailsLayout.setVisibility(View.INVISIBLE);
			}

			// NaN comes from an empty list, shown as "--" rather than a number.
			if(highestAverage.isNaN())
				highestText.setText("--");
			else
				highestText.setText(String.valueOf((int) new BigDecimal(highestAverage).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue()) + unitSymbol);

			if(lowestAverage.isNaN())
				lowestText.setText("--");
			else
				lowestText.setText(String.valueOf((int) new BigDecimal(lowestAverage).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue()) + unitSymbol);
		}else {
			// Nothing has loaded yet, so placeholders are shown and the details are hidden.
			highestText.setText("--");
			lowestText.setText("--");
			detailsLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onFocusChanged(int index) {
		// Losing focus (-1) leaves the last shown details in place.
		if(index != -1) {
			updateDisplay();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Starts from the current interval so an unknown id leaves index unchanged and triggers no
		// reload; choosing the tab already shown does not reload either.
		int index = interval;

		switch (checkedId) {
			case R.id.rb_interval_hour:
				index = intervalHour;
				break;
			case R.id.rb_interval_week:
				index = intervalWeek;
				break;
			case R.id.rb_interval_month:
				index = intervalMonth;
				break;
			case R.id.rb_interval_year:
				index = intervalYear;
				break;

			default:
				break;
		}

		// Proceed to retrieve data
		if (interval != index)
			loadInterval(index);
	}

	/**
	 * Besides building the query, sets interval, intervalMillis and dateFormat on the fragment,
	 * which later code reads. An unknown index falls into the hourly case.
	 */
	private ThermoQuery buildQuery(int index) {
		ThermoQuery query = new ThermoQuery(this);

		GregorianCalendar now = new GregorianCalendar();
		GregorianCalendar startOfDay = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

		switch (index) {
			case intervalHour:
			default:
				interval = intervalHour;
				intervalMillis = hourMillis;
				dateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm");

				// The hourly range ends at the current hour, with minutes, seconds and
				// milliseconds cleared, and starts 24 hours earlier.
				query.intervalMillis = hourMillis;
				now.set(Calendar.HOUR, now.get(Calendar.HOUR));
				now.set(Calendar.MINUTE, 0);
				now.set(Calendar.SECOND, 0);
				now.set(Calendar.MILLISECOND, 0);

				// At 14:37 this gives endTime 14:00 today and startTime 14:00 the day before, 24
				// hourly buckets.
				query.endTime = now.getTimeInMillis();
				now.add(Calendar.HOUR, -24);
				query.startTime = now.getTimeInMillis();
				break;

			case intervalWeek:
				interval = intervalWeek;
				intervalMillis = dayMillis;
				dateFormat = new SimpleDateFormat("MMM d, yyyy");

				query.intervalMillis = dayMillis;
				// The window ends at midnight today and starts 6 days earlier, so it covers seven
				// day starts.
				query.endTime = startOfDay.getTimeInMillis();
				startOfDay.add(Calendar.DATE, -6);
				query.startTime = startOfDay.getTimeInMillis();
				break;

			case intervalMonth:
				interval = intervalMonth;
				intervalMillis = dayMillis;
				dateFormat = new SimpleDateFormat("MMM d, yyyy");

				query.intervalMillis = dayMillis;
				query.endTime = startOfDay.getTimeInMillis();
				// Going back 30 days from today's midnight gives 31 day starts.
				startOfDay.add(Calendar.DATE, -30);
				query.startTime = startOfDay.getTimeInMillis();
				break;

			case intervalYear:
				interval = intervalYear;
				intervalMillis = dayMillis;
				dateFormat = new SimpleDateFormat("MMM, yyyy");

				query.intervalMillis = dayMillis;
				// If today is the 15th, the window ends at midnight on the 1st of this month and
				// starts on the 1st of the same month a year earlier.
				startOfDay.set(Calendar.DAY_OF_MONTH, 1);

				query.endTime = startOfDay.getTimeInMillis();
				startOfDay.add(Calendar.MONTH, -12);
				query.startTime = startOfDay.getTimeInMillis();
				break;
		}

		// These fields are shared by every range and copied after the switch.
		query.uid = uid;
		query.gateway = gateway;
		query.srvType = srvType;
		query.charType = charType;
		query.ip = ip;
		query.port = port;

		SimpleDateFormat format = new SimpleDateFormat("MMMdd yyyy, HH:mm");
		NdLog.logDebug("Debug", "initParams(): " + format.format(new Date(query.startTime)) + " - " + format.format(new Date(query.endTime)));

		return query;
	}

	/**
	 * buildQuery runs first because it sets interval, which the cache key, buildChartData,
	 * updateDisplay and the task's showResult all read.
	 */
	final void loadInterval(int interval) {
		ThermoQuery thermoQuery = buildQuery(interval);
		ThermoAggregationData cached = aggregationCache.get(interval);
		if (cached != null) {
			aggregationData = cached;
			chartData = buildChartData(aggregationData);
			chart.setData(chartData, 0, -25, chartData.size(), 40);
			chart.refresh();

			updateDisplay();
		} else {
			// Check if panel IP is present
			if (hasIp)
				new ThermoDataLoadTask(this).execute(thermoQuery);
			else {
				// Without a panel address nothing can be fetched, so the user only gets a
				// connection-lost message.
				ToastHelper.showToast(activity, activity.getString(R.string.mqtt_connection_lost));
			}
		}
	}

	/**
	 * Returns an empty list for null data or a null list, and in that case leaves the averages
	 * from the previous load as they were.
	 */
	List<Pair<Double, Double>> buildChartData(ThermoAggregationData data) {
		NdLog.logDebug("Debug", "generateChartData()");

		List<Pair<Double, Double>> chartData = new ArrayList<Pair<Double, Double>>();

		if (data != null) {
			List<ThermoData> aggregationList = data.getAggregationResult();
			if (aggregationList != null) {
				for (int k = 0; k < aggregationList.size(); k++) {
					ThermoData tempAvg = aggregationList.get(k);
					double x;
					double y;

					if (interval == intervalYear) {
						Calendar refCal = Calendar.getInstance();
						Calendar nowCal = Calendar.getInstance();
						// For yearly data x counts months from the first item: going from November
						// to February of the next year gives (1)*12 + (1 - 10) = 3.
						refCal.setTimeInMillis(aggregationList.get(0).time());
						nowCal.setTimeInMillis(tempAvg.time());

						x = (nowCal.get(Calendar.YEAR) - refCal.get(Calendar.YEAR))
								* 12 + (nowCal.get(Calendar.MONTH) - refCal.get(Calendar.MONTH));
					} else
						x = ((tempAvg.time() - aggregationList.get(0).time())
								/ intervalMillis);

					// For example, an average of 20.4 in Fahrenheit is 68.72, rounded half up to
					// 69; other readings are only rounded.
					if(charType.equals("11") && tempUnit == 1)
					{
						y = new BigDecimal((tempAvg.avg() * 9.0 / 5.0) + 32.0)
								.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
					} else {
						y = new BigDecimal(tempAvg.avg()).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
					}

					chartData.add(new Pair<Double, Double>(x, y));
					NdLog.logDebug("Debug", "generateChartData():" + x + " , "
							+ y );
				}

				if (aggregationList.size() > 0) {
					// Collections.max and min choose items by ThermoData's natural ordering and
					// then take that item's average.
					highestAverage = inUnit(Collections.max(aggregationList).avg());
					lowestAverage = inUnit(Collections.min(aggregationList).avg());
				} else {
					highestAverage = Double.NaN;
					lowestAverage = Double.NaN;
				}
			}
		}

		return chartData;
	}

	/** A temperature in the chosen unit: °F as the points convert it when tempUnit is 1. */
	private double inUnit(double celsius) {
		return "11".equals(charType) && tempUnit == 1 ? celsius * 9.0 / 5.0 + 32.0 : celsius;
	}

	/**
	 * Merges items into one per calendar month: the average is the mean of the item averages, min
	 * is the lowest min and max is the highest max. Two items in one month with averages 20 and 22
	 * give 21. The result is dated the 1st of that month at midnight and sorted by time; null or
	 * empty input gives an empty list.
	 */
	List<ThermoData> aggregateByMonth(List<ThermoData> data) {
		Calendar monthCounter = Calendar.getInstance();
		List<ThermoData> newData = new ArrayList<ThermoData>();
		Calendar monthCal = Calendar.getInstance();

		if (data != null && data.size() > 0) {
			SparseArray<Double> monthlyMin = new SparseArray<Double>(12);
			SparseArray<Double> monthlyMax = new SparseArray<Double>(12);

			SparseArray<Double> monthlySum = new SparseArray<Double>(12);
			SparseIntArray monthlyCount = new SparseIntArray(12);
			SparseLongArray monthlyRef = new SparseLongArray(12);

			for (ThermoData thermoData : data) {

				monthCal.setTimeInMillis(thermoData.time());
				int currMonth = monthCal.get(Calendar.MONTH); // zero-based month
																// number

				double sum = monthlySum.get(currMonth, 0.0);
				sum += thermoData.avg();
				monthlySum.put(currMonth, sum);

				int total = monthlyCount.get(currMonth, 0);
				total += 1;
				monthlyCount.put(currMonth, total);

				// The MAX_VALUE start, like -MAX_VALUE for max below, ensures the month's first
				// item always sets the value.
				double min = monthlyMin.get(currMonth, Double.MAX_VALUE);
				if (thermoData.min() < min) {
					monthlyMin.put(currMonth, thermoData.min());
				}

				double max = monthlyMax.get(currMonth, -Double.MAX_VALUE);
				if (thermoData.max() > max) {
					monthlyMax.put(currMonth, thermoData.max());
				}

				// Keeps the last item's time for each month, which supplies the year of that
				// month's timestamp.
				monthlyRef.put(currMonth, thermoData.time());
			}

			// generate ThermoData with each month's data
			for (int i = 0; i < monthlyCount.size(); i++) {
				// Keys are months of the year, visited in ascending key order, and each key has a
				// sum, min, max and ref stored with it.
				int monthIndex = monthlyCount.keyAt(i);

				double monthAvg = monthlySum.get(monthIndex)
						/ monthlyCount.get(monthIndex);
				double monthMin = monthlyMin.get(monthIndex);
				double monthMax = monthlyMax.get(monthIndex);
				monthCounter.setTimeInMillis(monthlyRef.get(monthIndex));
				Calendar calendar = new GregorianCalendar(monthCounter
						.get(Calendar.YEAR), monthCounter.get(Calendar.MONTH),
						1);
				long timeStamp = calendar.getTimeInMillis();

				ThermoData monthlyAvg = new ThermoData();
				monthlyAvg.setAvg(monthAvg);
				monthlyAvg.setMax(monthMax);
				monthlyAvg.setMin(monthMin);
				monthlyAvg.setTime(timeStamp);

				newData.add(monthlyAvg);
			}

			// Buckets are keyed by month of year, so order them by timestamp for the chart.
			Collections.sort(newData, new Comparator<ThermoData>() {
				@Override
				public int compare(ThermoData a, ThermoData b) {
					return a.time() < b.time() ? -1 : (a.time() == b.time() ? 0 : 1);
				}
			});
		}

		return newData;
	}


}
