/*
 * Sends a user's automatic order-approval settings, seven boolean flags, to the server together
 * with the user's uuid and password. The constructor captures every value and setDelegate installs
 * the OnUpdateAutomaticOrderApprovalSettingResult. response_updateAutoAcceptOrderSetting then
 * posts the values and forwards the raw JSON reply, or a failure, to the delegate. The reply's
 * code is not checked here, so the delegate has to read it.
 */
package com.solnono.everypost.volleyrequester;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnUpdateAutomaticOrderApprovalSettingResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateAutoAcceptOrderApprovalSettingRequester {
    private String uuid, password;
    /**
     * Each flag starts false, but the constructor overwrites all seven, so these initialisers
     * never reach the request.
     */
    private boolean commercial_use_status = false;
    private boolean non_commercial_use_status = false;
    private boolean third_party_use = false;
    private boolean undefined_third_party = false;
    private boolean non_third_party_use = false;
    private boolean reward_points = false;
    private boolean non_reward_points = false;

    private Context context;

    OnUpdateAutomaticOrderApprovalSettingResult delegate;

    public UpdateAutoAcceptOrderApprovalSettingRequester(Context context, String uuid, String password, boolean commercial_use_status, boolean non_commercial_use_status,
                                                         boolean third_party_use, boolean undefined_third_party, boolean non_third_party_use,
                                                         boolean reward_points,
                                                         boolean non_reward_points) {
        this.context = context;
        this.uuid = uuid;
        this.password = password;

        this.commercial_use_status = commercial_use_status;
        this.non_commercial_use_status = non_commercial_use_status;
        this.third_party_use = third_party_use;
        this.undefined_third_party = undefined_third_party;
        this.non_third_party_use = non_third_party_use;
        this.reward_points = reward_points;
        this.non_reward_points = non_reward_points;
    }

    public void setDelegate(OnUpdateAutomaticOrderApprovalSettingResult delegate) {
        this.delegate = delegate;
    }

    public void response_updateAutoAcceptOrderSetting() {

        // The body is a flat nine-element array with no keys: uuid, password, then the flags as
        // commercial, non-commercial, third party, undefined third party, non third party, reward
        // points and non reward points. Only position identifies a value, so reordering these puts
        // changes which flag each slot carries.
        JSONArray mJSONArray = new JSONArray();
        mJSONArray.put(uuid);
        mJSONArray.put(password);
        mJSONArray.put(commercial_use_status);
        mJSONArray.put(non_commercial_use_status);
        mJSONArray.put(third_party_use);
        mJSONArray.put(undefined_third_party);
        mJSONArray.put(non_third_party_use);
        mJSONArray.put(reward_points);
        mJSONArray.put(non_reward_points);

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_UPDATE_AUTO_CONFIRM,
                mJSONArray, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("UpdAutoAccOrderApprReq", response.toString());
                delegate.onUpdateAutomaticOrderApprovalSettingResult(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The delegate is told before the error is logged. No retry policy is set, so this
                // request keeps Volley's default.
                delegate.onUpdateAutomaticOrderApprovalSettingsResultError();

                Log.d("UpdAutoAccOrderApprReq", " error: " + volleyError);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Queued under the plain string tag "update auto accept order".
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "update auto accept order");
    }
}
