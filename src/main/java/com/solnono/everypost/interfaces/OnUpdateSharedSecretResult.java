package com.solnono.everypost.interfaces;

import org.json.JSONObject;

/**
 * The interface On update shared secret result.
 */
public interface OnUpdateSharedSecretResult
{
    /**
     * On update shared secret result.
     *
     * @param json_result the json_result
     */
    public void onUpdateSharedSecretResult(JSONObject json_result);

    /**
     * On update shared secret result error.
     */
    public void onUpdateSharedSecretResultError();
}
