/*
 * Updates one sensor's on/off state, its location details and its receiving time window on the
 * server. The constructor stores twelve values. response_getUpdateSensor writes them into a JSON
 * array at fixed positions and queues a POST through AppController. The delegate receives the raw
 * reply on success, or a no-argument error call on a network failure, so setDelegate must be
 * called before the request completes.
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
import com.solnono.everypost.interfaces.OnUpdateSensorResults;
import com.solnono.everypost.utils.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateSensorRequester {

    OnUpdateSensorResults delegate;

    /**
     * Rebuilt on each send, so it always reflects only the values given to the constructor.
     */
    private JSONArray owner_itemList;
    private Context context;
    private String sensor_id;
    private String user_id;
    private String password;

    private boolean sensor_status;
    /**
     * These empty-string defaults are always overwritten by the constructor with whatever the
     * caller passes, including null.
     */
    private String location_type = "";
    private String location_point_prefectures = "";
    private String location_point_city = "";
    private String location_point_address = "";
    private String location_in_out = "";
    private String location_detail = "";
    private String recieve_window_time_close_time = "";
    private String recieve_window_time_open_time = "";




    public void setDelegate(OnUpdateSensorResults delegate) {
        this.delegate = delegate;
    }

    public UpdateSensorRequester(Context context, String user_id, String password,
                                 String sensor_id, boolean sensor_status,
                                 String location_type, String location_point_prefectures,
                                 String location_point_city, String location_point_address,
                                 String location_in_out, String location_detail, String recieve_window_time_close_time,
                                 String recieve_window_time_open_time){
        this.context = context;
        this.sensor_id = sensor_id;
        this.user_id = user_id;
        this.password = password;
        this.sensor_status = sensor_status;
        this.location_type = location_type;
        this.location_point_prefectures = location_point_prefectures;
        this.location_point_city = location_point_city;
        this.location_point_address = location_point_address;
        this.location_in_out = location_in_out;
        this.location_detail = location_detail;
        this.recieve_window_time_close_time = recieve_window_time_close_time;
        this.recieve_window_time_open_time = recieve_window_time_open_time;

    }

    public void response_getUpdateSensor() {


        // The server reads the body by index: 0 user id, 1 password, 2 sensor id, 3 status, 4
        // location type, 5 prefecture, 6 city, 7 address, 8 in/out, 9 detail, 10 close time, 11
        // open time. Inserting or reordering a put shifts every later field.
        owner_itemList = new JSONArray();
        owner_itemList.put(user_id);
        owner_itemList.put(password);
        owner_itemList.put(sensor_id);
        // Put as a boolean, so it serializes as JSON true or false rather than as a string.
        owner_itemList.put(sensor_status);
        owner_itemList.put(location_type);
        owner_itemList.put(location_point_prefectures);
        owner_itemList.put(location_point_city);
        owner_itemList.put(location_point_address);
        owner_itemList.put(location_in_out);
        owner_itemList.put(location_detail);
        // The close time comes before the open time, both here and in the constructor's parameter
        // list, so callers must pass them in that order.
        owner_itemList.put(recieve_window_time_close_time);
        owner_itemList.put(recieve_window_time_open_time);



        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_UPDATE_SENSOR,
                owner_itemList,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {

                        Log.d("UpdateSensorRequester", obj.toString());
                        // The reply is forwarded without checking any result code; deciding
                        // success is left to the delegate.
                        delegate.onUpdateSensorResults(obj);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The VolleyError is not passed on; only the log line below records the cause.
                delegate.onUpdateSensorResultsError();
                Log.d("UpdateSensorRequester", " error: " + volleyError);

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
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "update sensor");

    }
}
