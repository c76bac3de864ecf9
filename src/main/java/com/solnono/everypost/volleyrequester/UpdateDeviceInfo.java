/*
 * Posts a device's registration details for a session to the server and reports the outcome to an
 * OnUpdateDeviceInfo as a single integer code. A server reply passes on its own "code", or 1 when
 * it is absent, and a network or server error passes 2, so the delegate gets one callback either
 * way. setDelegate must be called before update.
 */
package com.solnono.everypost.volleyrequester;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnUpdateDeviceInfo;
import com.solnono.everypost.utils.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateDeviceInfo {
    private Context context;

    OnUpdateDeviceInfo delegate;

    public UpdateDeviceInfo(Context context) {
        this.context = context;
    }

    public void setDelegate(OnUpdateDeviceInfo delegate) {
        this.delegate = delegate;
    }


    public void update(String session_uuid, String session_pswd, String app_device_id, String deviceName, boolean checked, JSONArray jsonArray) {

        // A six-element positional body: session uuid, session password, device id, device name
        // and the checked flag, with jsonArray nested as the last element.
        JSONArray mJSONArray = new JSONArray();
        mJSONArray.put(session_uuid);
        mJSONArray.put(session_pswd);
        mJSONArray.put(app_device_id);
        mJSONArray.put(deviceName);
        mJSONArray.put(checked);
        mJSONArray.put(jsonArray);

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_UPDATE_DEVICE_INFO,
                mJSONArray, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("UpdDeviceInfoReq", response.toString());
                // For example, {"code":0} passes 0 and a reply without code passes 1.
                delegate.onUpdateDeviceInfo(response.optInt("code", 1));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // 2 reports a network or server error to the delegate
                delegate.onUpdateDeviceInfo(2);
                Log.d("UpdDeviceInfoReq", " error: " + volleyError);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // A 10000 ms timeout with 1 retry. With the default backoff multiplier of 1 the retry
        // waits 20000 ms, so a failure is reported after about 30 s in all.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "update device info");

    }
}
