package com.solnono.everypost.interfaces;

import org.json.JSONObject;

/**
 * The on create device with profile result.
 */
public interface OnCreateDeviceWithProfileResult
{
    /**
     * On create device with profile result.
     *
     * @param json_result the json result
     */
    public void onCreateDeviceWithProfileResult(JSONObject json_result);

    /**
     * On create device with profile result error.
     */
    public void onCreateDeviceWithProfileResultError();
}
