/*
 * Receives the point index NxLineChart newly focuses after a touch.
 */
package com.quavofen.ndconnect.widgets;

public interface ChartEventListener {
    public void onFocusChanged(int index);

}
