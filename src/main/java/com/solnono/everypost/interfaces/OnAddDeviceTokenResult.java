/*
 * Two callbacks: the add-device-token reply as JSON, or an argument-free error.
 */
package com.solnono.everypost.interfaces;

import org.json.JSONObject;

public interface OnAddDeviceTokenResult
{
    public void onAddDeviceTokenResult(JSONObject json_result);
    public void onAddDeviceTokenResultError();
}
