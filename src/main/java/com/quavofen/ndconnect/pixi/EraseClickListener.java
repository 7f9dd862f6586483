/*
 * Deletes the accessory's stored associations of event types "22" and "25" with its first
 * associated device, then redraws the fragment.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

class EraseClickListener implements View.OnClickListener {
    final PixiAccessoryFragment f;

    EraseClickListener(PixiAccessoryFragment fragment) {
        this.f = fragment;
    }

    @Override
    public void onClick(View view) {
        // Does nothing until refresh has loaded the accessory and found at least one association.
        if (f.deviceInfo != null && f.associatedDevices.size() > 0) {
            f.deviceDatabase.deleteAssociatedEvent(f.deviceInfo.uuid, f.associatedDevices.get(0).associatedDevice, "22");
            f.deviceDatabase.deleteAssociatedEvent(f.deviceInfo.uuid, f.associatedDevices.get(0).associatedDevice, "25");

            f.refresh();
        }
    }
}
