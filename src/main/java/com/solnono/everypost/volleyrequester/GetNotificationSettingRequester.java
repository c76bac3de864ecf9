/*
 * Posts the uuid, password and app device id as a three-element JSON array to the
 * notification-setting endpoint and passes the reply object, unparsed, to the delegate. The
 * constructor captures the values. response_getNotificationSetting builds a CustomRequest with a
 * JSON content-type header and queues it through AppController under the get_notification_settings
 * id. Both listeners call the delegate directly, so setDelegate must come before the reply.
 */
package com.solnono.everypost.volleyrequester;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnGetNotificationSettingsResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNotificationSettingRequester {

    /**
     * Rebuilt on each request, in the order uuid, password, app_deviceId, so a second call does
     * not add to the first call's items.
     */
    private List<String> owner_itemList;

    private String uuid;
    private String password;
    private String app_deviceId;

    private Context context;

    OnGetNotificationSettingsResult delegate ;

    public void setDelegate(OnGetNotificationSettingsResult delegate) {
        this.delegate = delegate;
    }

    public GetNotificationSettingRequester(Context context, String uuid,String password,String app_deviceId) {
        this.context = context;
        this.uuid = uuid;
        this.password = password;
        this.app_deviceId = app_deviceId;
    }

    // Sending user data to server request
    public void response_getNotificationSetting() {

        owner_itemList = new ArrayList<String>();

        owner_itemList.add(uuid);
        owner_itemList.add(password);
        owner_itemList.add(app_deviceId);

        // Gives a bare array such as ["u1","p1","d1"].
        JSONArray mJSONArray = new JSONArray(owner_itemList);

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_GET_NOTIFICATION_SETTING, mJSONArray,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("GetNotificSettingReq" , response.toString());

                        // Forwarded whatever code the reply holds.
                        delegate.onGetNotificationSettingsResult(response);


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("GetNotificSettingReq", " error: " + volleyError);

                // The error itself only goes to the log, and the delegate gets no details.
                delegate.onGetNotificationSettingsResultError();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Content-Type", "application/json");

                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, R.id.get_notification_settings);
    }
}
