/*
 * Success carries no data; only the error callback receives a JSON payload.
 */
package com.solnono.everypost.interfaces;

import org.json.JSONObject;

public interface OnUpdateOrderResult
{
    public void onOrderUpdateResult();
    public void onOrderUpdateResultError(JSONObject errorResult);
}
