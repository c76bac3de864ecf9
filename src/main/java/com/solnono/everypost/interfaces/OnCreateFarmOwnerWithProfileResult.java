package com.solnono.everypost.interfaces;

import org.json.JSONObject;

/**
 * The Interface OnCreateFarmOwnerWithProfileResult.
 */
public interface OnCreateFarmOwnerWithProfileResult
{
    /**
     * Create Farm Owner With Profile Result.
     *
     * @param json_result the json_result
     */
    public void onCreateFarmOwnerWithProfileResult(JSONObject json_result);

    /**
     * On Create Farm Owner With Profile Result Error.
     */
    public void onCreateFarmOwnerWithProfileResultError();
}
