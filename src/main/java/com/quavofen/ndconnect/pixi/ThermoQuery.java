/*
 * A plain holder for chart loading: callers set each field after construction, and only the target
 * fragment is fixed.
 */
package com.quavofen.ndconnect.pixi;

/**
 * One chart request: the accessory (uid) on its hub (gateway, at ip:port), the characteristic
 * (srvType/charType) and the time range split into intervals of intervalMillis.
 */
class ThermoQuery {

    /**
     * The chart that receives this query's results.
     */
    final ChartFragment fragment;
    long intervalMillis;
    long startTime;
    long endTime;
    String uid;
    String gateway;
    String srvType;
    String charType;
    String ip;
    String port;

    ThermoQuery(ChartFragment fragment) {
        this.fragment = fragment;
    }
}
