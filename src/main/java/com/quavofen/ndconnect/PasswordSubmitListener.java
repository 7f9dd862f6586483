/*
 * Checks the password typed into AssociateActivity, then acts on it according to how the device is
 * reached. When needsPassword is false, the two entries must match and be at least 8 characters,
 * and an empty entry is always rejected. A locally reachable device then gets setPassword or
 * submitCredentials with the user id. A BLE device gets the progress dialog and a new
 * BleCallbackHandler for its address.
 */
package com.quavofen.ndconnect;

import android.view.View;

import com.quavofen.ndconnect.util.DialogUtils;

class PasswordSubmitListener implements View.OnClickListener {
    final AssociateActivity activity;

    PasswordSubmitListener(AssociateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        if (!activity.needsPassword) {
            if (!activity.passwordInput.getText().toString().equals(activity.confirmPasswordInput.getText().toString())) {
                DialogUtils.showAlert(activity.context, "", activity.getString(R.string.password_mismatch), null);
                return;
            }
            if (activity.passwordInput.getText().toString().length() < 8) {
                DialogUtils.showAlert(activity.context, "", activity.getString(R.string.password_limit), null);
                return;
            }
        }
        // When needsPassword is false, two empty entries match but then fail the length check with
        // the limit alert. This empty alert is therefore reached only when needsPassword is true.
        if (activity.passwordInput.getText().toString().length() == 0) {
            DialogUtils.showAlert(activity.context, "", activity.getString(R.string.password_empty), null);
            return;
        } else {
            activity.password = activity.passwordInput.getText().toString();
        }

        if (activity.storage.isLocalReachable()) {
            if (!activity.needsPassword){
                activity.setPassword(activity.password);
            } else {
                activity.submitCredentials(NextDriveApplication.userId, activity.password);
            }
        } else if (activity.storage.isBle()) {
            activity.progressDialog.show();
            activity.gattHelper = new BleCallbackHandler();
            activity.gattHelper.address = activity.storage.bleAddress;
            activity.showMessage(activity.gattHelper.address);
        }
    }

}
