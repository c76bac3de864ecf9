package com.solnono.everypost.interfaces;

import org.json.JSONObject;

/**
 * The Interface OnGetUserResult.
 */
public interface OnGetUserResult {
    /**
     * On Get User Result.
     *
     * @param json_result the json_result
     */
    public void onGetUserResult(JSONObject json_result);

    /**
     * On Get User Result Error.
     */
    public void onGetUserResultError();
}
