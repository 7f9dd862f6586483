/*
 * Shows the latest temperature and humidity readings of a sensor device with the time they were
 * last set, and forwards taps on either reading to the hosting activity. The activity gets these
 * callbacks only if it implements ThermalFragmentCallback, and it is told the selection was
 * cleared once it is created. setTemperature, setHumidity and setDeviceState touch views created
 * in onCreateView, so they must not be called before it has run.
 */
package com.quavofen.ndconnect.pixi;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.TemperatureSettings;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ThermalFragment extends Fragment 
		implements View.OnClickListener {
	
	private ThermalFragmentCallback listener = null;
	private Activity activity = null;
	
	private LinearLayout llTemperature;
	private LinearLayout llHumidity;
	
	private TextView tvUpdate;
	private TextView tvTemperature;
	private TextView tvHumidity;
	
	private String deviceUid;
	private String deviceLabel;
	
	private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss a");
	/**
	 * Read once in onCreate, so a later settings change is seen only when the fragment is created
	 * again.
	 */
	private int unit = 0;
	private boolean enabled = false;
	

	public static ThermalFragment newInstance() {
		ThermalFragment fragment = new ThermalFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		if(activity instanceof ThermalFragmentCallback){
			listener = (ThermalFragmentCallback)activity;
		}
		unit = TemperatureSettings.getTemperatureUnit(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_thermal, null);
		llTemperature = (LinearLayout) rootView.findViewById(R.id.ll_temperature);
		llHumidity = (LinearLayout) rootView.findViewById(R.id.ll_humidity);
		llTemperature.setOnClickListener(this);
		llHumidity.setOnClickListener(this);
		
		tvTemperature = (TextView) rootView.findViewById(R.id.textview_temprature);
		tvHumidity = (TextView) rootView.findViewById(R.id.textview_humidity);
		tvUpdate = (TextView) rootView.findViewById(R.id.textview_update);
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(listener != null) 
			listener.onSelectionCleared();
	}
	
	public void setTemperature(double value) {
		String celUnit = new StringBuilder(Character.toString('\u00b0'))
		.append("C").toString();
		
		// Rounded half-up to one decimal before any conversion, so Fahrenheit comes from the
		// rounded Celsius figure: 21.25 becomes 21.3, then 21.3 × 9 / 5 + 32 = 70.34, shown as
		// 70.3°F.
		double temperature = new BigDecimal(value)
				.setScale(1, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		
		// 1 selects Fahrenheit
		if(unit == 1) {
			celUnit = new StringBuilder(Character.toString('\u00b0'))
			.append("F").toString();
			temperature = temperature * 9.0 /5.0 + 32;
		}
		
        // %.1f uses the default locale, so the decimal separator may be a comma.
        String val = String.format( "%.1f", temperature).toString();
        tvTemperature.setText(new StringBuilder(val).append(celUnit).toString());
		refreshUpdateTime();
	}
	
	public void setHumidity(double value) {
		double humudity = new BigDecimal(value)
				.setScale(1, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		// %% writes a literal percent sign; for example 44.96 rounds to 45.0 and shows as "45.0
		// %".
		String val = String.format("%.1f %%", humudity);
        tvHumidity.setText(val);
        
		refreshUpdateTime();
	}
	
	/**
	 * getString needs the fragment to be attached to its activity when this runs.
	 */
	private void refreshUpdateTime() {	// Show the most recent update time
		long now = System.currentTimeMillis();
		tvUpdate.setText(new StringBuilder(getString(R.string.update))
		.append(": ")
		.append(timeFormat.format(new Date(now)))
		.toString());
	}
	
	/**
	 * Only the two value views reflect the enabled state; the tappable layouts keep their click
	 * listeners either way.
	 */
	public void setDeviceState(boolean enable, String uid, String label) {
		enabled = enable;
		deviceUid = uid;
		deviceLabel = label;
		
		tvTemperature.setEnabled(enabled);
		tvHumidity.setEnabled(enabled);
	}
	
	@Override
	public void onClick(View view) {
		// Dispatches on the clicked layout's id to the matching callback; taps are dropped when
		// there is no listener.
		switch(view.getId()) {
		case R.id.ll_temperature:
			if(listener != null) 
				listener.onTemperatureClicked();
			break;
		case R.id.ll_humidity:
			if(listener != null) 
				listener.onHumidityClicked();
			break;
		}
	}
}
