/*
 * Fetches one aggregation in the background while a cancelable spinner dialog shows. The result is
 * handed back to ChartFragment, whose fields it writes directly. A failure is recorded in one of
 * three flags, which choose the dialog that showResult opens, and each dialog's listener later
 * calls back into the fragment.
 */
package com.quavofen.ndconnect.pixi;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.command.AccessoryEventCommands;
import com.quavofen.ndconnect.jsonparser.ThermoDataJsonParser.ThermoAggregationData;
import com.quavofen.ndconnect.jsonparser.ThermoDataJsonParser.ThermoData;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;
import java.util.List;

class ThermoDataLoadTask extends AsyncTask<ThermoQuery, Object, ThermoAggregationData> {

	final ChartFragment fragment;

	// GET THING AGGREGATION
	private ThermoAggregationData result = null;
	/**
	 * Set only in doInBackground and read in showResult after the result comes back null.
	 */
	private boolean networkError = false;
	private boolean serviceError = false;
	private boolean parseError = false;

	private AccessoryEventCommands apiClient;
	private final ProgressDialog progressDialog;

	/**
	 * Needs fragment.activity to be set, since the dialog is built here before execution.
	 */
	public ThermoDataLoadTask(ChartFragment fragment) {
		this.apiClient = new AccessoryEventCommands();
		this.fragment = fragment;

		// initialize progress dialog
		progressDialog = new ProgressDialog(fragment.activity,
				ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(fragment.getString(R.string.loading));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		// Cancelling the dialog, for example with the back key, cancels the task.
		progressDialog.setOnCancelListener(new LoadCancelListener(this));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!progressDialog.isShowing())
			progressDialog.show();
	}

	@Override
	protected ThermoAggregationData doInBackground
			(ThermoQuery... thermoQueries) {

		NetworkClient client = new NetworkClient(fragment.activity);

		// With no query the result stays null and no flag is set, which leads to the plain error
		// message.
		if (thermoQueries!= null && thermoQueries.length > 0) {
			ThermoQuery thermoQuery = thermoQueries[0];
			try {
				result = apiClient.getThermoAggregation(client,
						thermoQuery.gateway,
						thermoQuery.ip,
						thermoQuery.port,
						thermoQuery.uid,
						thermoQuery.srvType,
						thermoQuery.charType,
						thermoQuery.startTime,
						thermoQuery.endTime,
						thermoQuery.intervalMillis);
			} catch (com.google.gson.JsonSyntaxException e1) {
				// A malformed response counts as a parse error and offers a yes/no retry.
				parseError = true;
				e1.printStackTrace();
			} catch (IOException e1) {
				networkError = true;
				e1.printStackTrace();
			} catch (UnauthorizedException e1) {
				serviceError = true;
				e1.printStackTrace();
			}
		}

		// Null after any caught exception.
		return result;
	}

	@Override
	protected void onPostExecute(
			ThermoAggregationData aggregationResult) {
		showResult(aggregationResult);
	}

	protected void showResult(ThermoAggregationData result) {
		progressDialog.dismiss();

		// A cancelled load backs out of the screen instead of showing partial data.
		if (isCancelled()) {
			fragment.activity.onBackPressed();
		} else if (result != null) {
			fragment.aggregationData = result;

			// yearly data is shown per month
			if (fragment.interval == 3) {
				List<ThermoData> monthlyData = fragment.aggregateByMonth(result.getAggregationResult());
				// For the yearly range, daily items are replaced by monthly ones before caching,
				// so a cache hit already holds monthly data.
				fragment.aggregationData.setThermoData(monthlyData);
			}

			// The cache key is the fragment's interval at completion time.
			fragment.aggregationCache.put(fragment.interval, fragment.aggregationData);

			// add data points to the chart
			fragment.chartData = fragment.buildChartData(fragment.aggregationData);
			fragment.chart.setData(fragment.chartData, 0, -25, fragment.chartData.size(), 40);
			fragment.chart.refresh();

			// update display information
			fragment.updateDisplay();

		} else {

			// Flags are checked in a fixed order: network error, then unauthorized, then parse
			// error; an unauthorized request ends silently with no dialog.
			if (networkError) {
				// display retry/cancel option dialog
				DialogUtils.showChoiceDialog(
						fragment.activity,
						fragment.activity.getString(R.string.error),
						fragment.activity.getString(R.string.error_fetch_pixi_data),
						fragment.activity.getString(R.string.retry),
						fragment.activity.getString(R.string.no), new RetryDialogListener(this));
			} else if (serviceError) {
				// no dialog for an unauthorized request
			} else if (parseError) {
				// show dual choice dialog
				DialogUtils.showChoiceDialog(
						fragment.activity,
						fragment.activity.getString(R.string.error),
						fragment.activity.getString(R.string.error_fetch_pixi_data),
						fragment.activity.getString(R.string.yes),
						fragment.activity.getString(R.string.no), new RetryYesNoListener(this));
			} else {
				// A null result with no flag set gets a one-button message whose listener falls
				// back to hourly or leaves.
				DialogUtils.showMessageDialog(
						fragment.activity,
						fragment.activity.getString(R.string.error),
						fragment.activity.getString(R.string.error_fetch_pixi_data),
						new FallbackDialogListener(this));
			}
		}
	}

}
