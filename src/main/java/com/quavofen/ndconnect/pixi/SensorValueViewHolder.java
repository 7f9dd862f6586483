/*
 * Fills a list row with one temperature or humidity event. bind parses a JSON message as
 * ThermoEventData, shows the value with a unit that follows the user's temperature setting, and
 * builds a trigger description from the limit kind and its bounds; a message that is not JSON is
 * shown as plain text instead. Event type "11" gets temperature styling and every other type gets
 * humidity styling. setHeaderVisible and setTimestamp drive a date header, and a row tap goes to
 * NotificationAdapter.listener with the adapter position.
 */
package com.quavofen.ndconnect.pixi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.TemperatureSettings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorValueViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener {
    private TextView headerView;
    private TextView dateTimeView;
    private TextView messageView;
    private TextView valueView;
    private TextView symbolView;
    private TextView conditionView;
    private TextView eventTypeView;
    private RelativeLayout detailLayout;

    /**
     * Uses the default locale; e.g. 14:05 shows as 02:05 PM in an English locale.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("E , MMM d");
    /**
     * Shared by bind and setTimestamp, each of which sets its time before formatting.
     */
    private Calendar calendar = Calendar.getInstance();

    public SensorValueViewHolder(View itemView) {
        super(itemView);

        headerView = (TextView) itemView.findViewById(R.id.textHeader);
        messageView = (TextView) itemView.findViewById(R.id.textviewMessage);
        dateTimeView = (TextView) itemView.findViewById(R.id.textDateTime);
        valueView = (TextView) itemView.findViewById(R.id.textviewValue);
        symbolView = (TextView) itemView.findViewById(R.id.textviewSymbol);
        conditionView = (TextView) itemView.findViewById(R.id.textviewCondition);
        eventTypeView = (TextView) itemView.findViewById(R.id.textEventType);
        detailLayout = (RelativeLayout) itemView.findViewById(R.id.ll_detail_info);
        itemView.setOnClickListener(this);
    }

    public void bind(Context context, EventItem event) {
        // Holds the bounds in display units; each bind adds at most two entries.
        List<Integer> list = new ArrayList<Integer>(2);
        String unit = "";
        // 1 selects Fahrenheit, and any other value keeps Celsius.
        int temperatureUnit = com.quavofen.ndconnect.util.TemperatureSettings.getTemperatureUnit(context);
        DecimalFormat df = new DecimalFormat("0.0");
        calendar.setTimeInMillis(event.timestamp);
        dateTimeView.setText(timeFormat.format(calendar.getTime()));

        NdLog.logDebug("Debug", event.uuid + ": " + event.message);
        // isJsonValue accepts both objects and arrays, so a JSON array also takes this branch.
        if (isJsonValue(event.message)) {

            new com.google.gson.Gson();
            ThermoEventData thermoEventData = new ThermoEventData();
            try {
                // A parse failure is only printed, and the getters below then read whatever
                // ThermoEventData holds.
                thermoEventData.fromJson(event.message);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if ("11".equalsIgnoreCase(event.type)) {
                // Temperature
                double value = thermoEventData.getValue();
                if (temperatureUnit == 1) {
                    // Fahrenheit
                    unit = Character.toString((char) 0x00B0) + "F";
                    // e.g. 25.0 becomes 25 * 9 / 5 + 32 = 77.0, which df shows with one decimal as
                    // "77.0".
                    value = (value * 9.0 / 5.0) + 32.0;
                } else {
                    // Celcius
                    unit = Character.toString((char) 0x00B0) + "C";
                }

                valueView.setText(df.format(value));
                symbolView.setText(unit);
                detailLayout.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
            } else if ("10".equalsIgnoreCase(event.type)) {
                // Humidity
                unit = "%";
                // Humidity is cut to an integer, e.g. 55.8 shows as 55.
                valueView.setText(String.valueOf(thermoEventData.getValue().intValue()));
                symbolView.setText("%");
                detailLayout.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
            }

            // Cleared first so a recycled row shows a condition only when a matching bound set is
            // found below.
            conditionView.setText("");
            if ("outside".equalsIgnoreCase(thermoEventData.getTriggerLimit())) {
                // Outside bound
                if (thermoEventData.getTriggerBounds() != null) {
                    // An outside limit needs exactly two bounds; any other count leaves the
                    // condition empty.
                    if ( thermoEventData.getTriggerBounds().size() == 2) {
                        if (temperatureUnit == 1 && "11".equalsIgnoreCase(event.type)) {
                            // Fahrenheit
                            for (int item : thermoEventData.getTriggerBounds()) {
                                // Each bound is converted and then truncated toward zero, e.g. 30
                                // gives (int) 86.0 = 86 and 21 gives (int) 69.8 = 69.
                                list.add((int) (item * 9.0 / 5.0 + 32.0));
                            }
                        }
                        else {
                            list.addAll(thermoEventData.getTriggerBounds());
                        }

                        // For types other than "10" and "11" the unit is empty, so the bounds
                        // appear without one.
                        String outside = String.format(context.getString(R.string.trigger_limit_outside), list.get(0) + unit, list.get(1) + unit);
                        String trigger = String.format(context.getString(R.string.trigger_limit), outside);
                        conditionView.setText(trigger);
                    }
                }
            } else if ("greater".equalsIgnoreCase(thermoEventData.getTriggerLimit())) {
                // Greater bound
                if (thermoEventData.getTriggerBounds() != null) {
                    // A greater limit needs exactly one bound.
                    if (thermoEventData.getTriggerBounds().size() == 1) {
                        if (temperatureUnit == 1 && "11".equalsIgnoreCase(event.type)) {
                            // Fahrenheit
                            list.add((int) (thermoEventData.getTriggerBounds().get(0) * 9.0 / 5.0 + 32.0));
                        } else {
                            list.addAll(thermoEventData.getTriggerBounds());
                        }

                        String greater = String.format(context.getString(R.string.trigger_limit_greater), list.get(0) + unit);
                        String trigger = String.format(context.getString(R.string.trigger_limit), greater);
                        conditionView.setText(trigger);
                    }
                }
            }
        }
        else {
            // The detail block gives way to the raw text.
            messageView.setText(event.message);
            messageView.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
        }

        // Unlike the checks above this comparison is case-sensitive, and every type other than
        // "11" is labeled humidity.
        if ("11".equals(event.type)) {
            eventTypeView.setText(R.string.temperature);
            eventTypeView.setBackgroundResource(R.drawable.bg_round_rect_red);
        }
        else {
            eventTypeView.setText(R.string.humidity);
            eventTypeView.setBackgroundResource(R.drawable.bg_round_rect_blue);
        }
    }

    public void setHeaderVisible(boolean visible) {
        if (visible) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
    }

    public void setTimestamp(long timestamp) {
        calendar.setTimeInMillis(timestamp);
        headerView.setText(dateFormat.format(calendar.getTime()));
    }

    @Override
    public void onClick(View view) {
        // The listener is a static field shared by all holders; taps are dropped while it is null.
        if (NotificationAdapter.listener != null) {
            NotificationAdapter.listener.onItemClick(getAdapterPosition());
        }
    }

    /**
     * True when the string parses as a JSON object or, failing that, as a JSON array; the parsed
     * results are thrown away.
     */
    private boolean isJsonValue(String value) {
        try {
            JSONObject jsonObject = new JSONObject(value);
        } catch (JSONException ex) {
            try {
                JSONArray jsonArray = new JSONArray(value);
            } catch (JSONException e) {
                return false;
            }
        }
        return true;
    }
}
