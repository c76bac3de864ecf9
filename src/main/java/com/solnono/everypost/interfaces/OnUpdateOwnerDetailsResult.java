package com.solnono.everypost.interfaces;

import org.json.JSONObject;

/**
 * The Interface OnUpdateOwnerDetailsResult.
 */
public interface OnUpdateOwnerDetailsResult {
    /**
     * On Update Owner Details Result
     * @param json_result
     */
    public void onUpdateOwnerDetailsResult(JSONObject json_result);

    /**
     * On Update Owner Details Result Error
     */
    public void onUpdateOwnerDetailsResultError();
}
