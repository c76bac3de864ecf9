package com.solnono.everypost.interfaces;

import org.json.JSONObject;

public interface OnUpdateUserResult {

    /**
     * On Update User Result
     *
     * @param json_result
     */
    public void onUpdateUserResult(JSONObject json_result);

    /**
     * On Update User Result Error
     */
    public void onUpdateUserResultError();
}
