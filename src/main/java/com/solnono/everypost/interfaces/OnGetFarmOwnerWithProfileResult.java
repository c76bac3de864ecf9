package com.solnono.everypost.interfaces;

import org.json.JSONObject;

/**
 * The Interface OnGetFarmOwnerWithProfileResult.
 */
public interface OnGetFarmOwnerWithProfileResult
{
    /**
     * Get Farm Owner With Profile Result.
     *
     * @param json_result the json_result
     */
    public void onGetFarmOwnerWithProfileResult(JSONObject json_result);

    /**
     * On Get Farm Owner With Profile Result Error.
     */
    public void onGetFarmOwnerWithProfileResultError();
}
