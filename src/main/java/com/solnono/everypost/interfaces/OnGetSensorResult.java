package com.solnono.everypost.interfaces;

import com.solnono.everypost.utils.SensorDetails;

import java.util.ArrayList;

/**
 * The Interface OnGetSensorResult.
 */
public interface OnGetSensorResult {
    /**
     * On Get Sensor Result.
     */
    public void onGetSensorResult(ArrayList<SensorDetails> sensorDetailsList);

    /**
     * On Get Sensor Result Error.
     */
    public void onGetSensorResultError();
}
