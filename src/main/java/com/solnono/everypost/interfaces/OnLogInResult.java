package com.solnono.everypost.interfaces;

import org.json.JSONObject;

/**
 * The Interface OnLogInResult.
 */
public interface OnLogInResult
{
    /**
     * On Finish log in.
     *
     * @param json_result the json_result
     */
    public void processFinish(JSONObject json_result);

    /**
     * On Error log in.
     */
    public void processError();
}
