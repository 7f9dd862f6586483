/*
 * Dialog button handler that reads the text field and, when it is non-empty, starts a new
 * CheckUrlAccessTask with that text as its single argument.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;
import android.widget.EditText;

class DevSaveDialogClickListener implements DialogInterface.OnClickListener {
    final SettingsDevActivity activity;
    private final EditText text;

    DevSaveDialogClickListener(SettingsDevActivity settingsdevactivity, EditText edittext) {
        activity = settingsdevactivity;
        text = edittext;
    }

    public void onClick(DialogInterface dialoginterface, int which) {
        String url = text.getText().toString();
        // An empty field starts no task and shows no message, so no progress dialog appears.
        if (url != null && url.length() > 0)
            (new CheckUrlAccessTask(activity, activity.context))
                    .execute(new String[] { url });
    }
}
