package com.solnono.everypost.interfaces;

import org.json.JSONObject;

/**
 * The Interface OnGetOwnerResult.
 */
public interface OnGetOwnerResult {
    /**
     * On Get Owner Result.
     *
     * @param json_result the json_result
     */
    public void onGetOwnerResult(JSONObject json_result);

    /**
     * On Get Owner Result Error.
     */
    public void onGetOwnerResultError();
}
