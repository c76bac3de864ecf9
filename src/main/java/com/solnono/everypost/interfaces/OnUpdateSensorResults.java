package com.solnono.everypost.interfaces;

import org.json.JSONObject;

/**
 * The Interface OnUpdateSensorResults.
 */
public interface OnUpdateSensorResults {

    /**
     * On Update Sensor Results
     *
     * @param json_result
     */
    public void onUpdateSensorResults(JSONObject json_result);

    /**
     * On Update Sensor Results Error
     */
    public void onUpdateSensorResultsError();
}
