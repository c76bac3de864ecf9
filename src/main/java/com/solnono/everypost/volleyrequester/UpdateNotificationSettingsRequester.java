/*
 * Sends the user's notification on/off choices to the server as a single POST and reports the
 * reply through a callback. The constructor captures the credentials, device id and six flags, and
 * response_updateNotificationSetting packs them into a JSON array and queues it through
 * AppController. setDelegate must be called before the reply arrives, since both the success and
 * the error listener call the delegate directly.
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
import com.solnono.everypost.interfaces.OnUpdateNotificationSettingsResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNotificationSettingsRequester {
    /**
     * Receives exactly one callback per request: the raw reply object on success, or a no-argument
     * error call on a network failure.
     */
    OnUpdateNotificationSettingsResult delegate;

    private List<String> owner_itemList;
    private String uuid;
    private String password;
    private String app_deviceId;
    /**
     * These false defaults never reach the server, because the constructor overwrites all six
     * flags.
     */
    private boolean new_order_status = false;
    private boolean auto_accept_order_status = false;
    private boolean start_collect_data_status = false;
    private boolean receive_review_result_status = false;
    private boolean end_collect_data_status = false;
    private boolean fixed_point_status = false;

    private Context context;

    public void setDelegate(OnUpdateNotificationSettingsResult delegate) {
        this.delegate = delegate;
    }

    public UpdateNotificationSettingsRequester(Context context, String uuid, String password, String app_deviceId,
                                               boolean new_order_status, boolean auto_accept_order_status, boolean start_collect_data_status,
                                               boolean receive_review_result_status, boolean end_collect_data_status, boolean fixed_point_status) {
        this.context = context;
        this.uuid = uuid;
        this.password = password;
        this.app_deviceId = app_deviceId;
        this.new_order_status = new_order_status;
        this.auto_accept_order_status = auto_accept_order_status;
        this.start_collect_data_status = start_collect_data_status;
        this.receive_review_result_status = receive_review_result_status;
        this.end_collect_data_status = end_collect_data_status;
        this.fixed_point_status = fixed_point_status;
    }

    public void response_updateNotificationSetting() {

        // Holds the flags under the server's key names; because JSONObject keys are unordered, the
        // sequence of puts below does not affect the body.
        JSONObject obj = new JSONObject();
        try {
            obj.put("auto_accept_order", auto_accept_order_status);
            obj.put("end_collect_data", end_collect_data_status);
            obj.put("fixed_point", fixed_point_status);
            obj.put("new_order", new_order_status);
            obj.put("receive_review_result", receive_review_result_status);
            obj.put("start_collect_data", start_collect_data_status);


        } catch (JSONException e) {
            // The exception is only printed, so the request is still sent with whatever keys were
            // added before the failure.
            e.printStackTrace();
        }

        // Rebuilt on every call so repeated sends do not accumulate entries; the server reads
        // these values by position: 0 uuid, 1 password, 2 device id.
        owner_itemList = new ArrayList<String>();
        owner_itemList.add(uuid);
        owner_itemList.add(password);
        owner_itemList.add(app_deviceId);

        JSONArray mJSONArray = new JSONArray(owner_itemList);
        // Appends the settings object as element 3, giving for example
        // ["u1","pw","dev9",{"new_order":true,"fixed_point":false,...}].
        mJSONArray.put(obj);
        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_ON_UPDATE_NOTIFICATION_SETTING,
                mJSONArray,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("UpdateNotifySetReq", response.toString());
                        // The reply is passed on without inspecting any result code, so the
                        // delegate has to decide success from the body itself.
                        delegate.onUpdateNotificationSettingsResult(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error callback takes no argument, so the VolleyError detail survives only in
                // the log line that follows.
                delegate.onUpdateNotificationSettingsResultError();
                Log.d("UpdateNotifySetReq", " error: " + volleyError);
            }
        }
        ) {


            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");

                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "update notification settings");

    }
}
