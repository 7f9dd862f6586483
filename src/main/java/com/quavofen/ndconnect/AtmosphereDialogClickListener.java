/*
 * Handles the confirm button of the standard pressure dialog. It parses the typed text, stores the
 * value on the activity and in the default shared preferences under "STANDARD_ATM", then calls
 * onSelectionCleared.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.widget.EditText;

import com.quavofen.ndconnect.util.ToastHelper;

class AtmosphereDialogClickListener implements DialogInterface.OnClickListener
{   final AtmosphereSensorActivity activity;
    private final EditText input;

    AtmosphereDialogClickListener(AtmosphereSensorActivity father, EditText ed)
    {
        activity = father;
        input = ed;
    }

    @Override
    public void onClick(DialogInterface dialog,
                        int which)
    {
        Editable val = input.getText();
        // Text of three or fewer characters is rejected before any parsing. For example "990" is
        // refused and "1013.25" passes, while "abcd" passes this check but fails parsing.
        if (val != null && val.length() > 3)
        {
            try
            {
                // The field is assigned only after parsing succeeds, so on bad input the previous
                // value stays and nothing is saved.
                activity.standardPressure = Float.parseFloat(val.toString());
            }
            catch (NumberFormatException e)
            {
                ToastHelper.showToast(activity.context,
                        "Invalid input value !");
                return;
            }
            // At the same time, also for long term save
            final SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(activity.context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putFloat("STANDARD_ATM",
                    activity.standardPressure);
            editor.commit();
            activity.onSelectionCleared();
        }
        else
        {
            ToastHelper.showToast(activity.context,
                    "Invalid input value !");
        }
    }
} // AtmosphereDialogClickListener
