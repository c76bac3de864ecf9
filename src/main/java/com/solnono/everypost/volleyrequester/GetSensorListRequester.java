/*
 * Asks the server for the details of a list of sensors by id and turns the reply into
 * SensorDetails objects for an OnGetSensorResult. response_getSensor builds the POST body and
 * queues it under the tag given to the constructor. The Volley listeners later call the delegate,
 * so setDelegate must come first. parseSensors maps each JSON sensor to one SensorDetails and
 * fills absent fields with fixed defaults.
 */
package com.solnono.everypost.volleyrequester;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnGetSensorResult;
import com.solnono.everypost.utils.CustomRequest;
import com.solnono.everypost.utils.SensorDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSensorListRequester {
    /**
     * Used only as the queue tag in response_getSensor.
     */
    private String TAG = "";

    OnGetSensorResult delegate;

    public GetSensorListRequester(String TAG) {
        this.TAG = TAG;
    }

    public void setDelegate(OnGetSensorResult delegate) {
        this.delegate = delegate;
    }

    //getting sensor details from server
    public void response_getSensor(ArrayList<String> sensor_ids) {
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // The id list is nested once, so ids "a" and "b" are sent as [["a","b"]] rather than as a
        // flat array.
        data.add(sensor_ids);

        final JSONArray mJSONArray = new JSONArray(data);

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_GET_SENSORS, mJSONArray, new Response.Listener<JSONObject>() {

            //if response is sent
            @Override
            public void onResponse(JSONObject obj) {
                Log.d("GetSensorListRequester", obj.toString());

                //if response code is 0
                if (obj.optInt("code") == 0) {

                    // This branch is also reached when "code" is absent, because optInt without a
                    // default returns 0.
                    JSONArray sensorArray = obj.optJSONArray("sensors");

                    // An empty sensors array calls neither delegate method.
                    if (sensorArray.length() > 0) {
                        delegate.onGetSensorResult(parseSensors(sensorArray));
                    }
                } else //unsuccessful
                {
                    delegate.onGetSensorResultError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("GetSensorListRequester", " error: " + volleyError);
                // Logs the endpoint and the exact body sent, e.g. [["a","b"]], so a failure can be
                // matched with its request.
                Log.d("GetSensorListRequester", AppData.URL_GET_SENSORS+ "\t\t" + String.valueOf(mJSONArray));

                delegate.onGetSensorResultError();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, TAG);

    }

    /**
     * Builds one SensorDetails per array element, in array order. When a key is missing, strings
     * default to "", enabled to false and the integer fields to -1.
     */
    private ArrayList<SensorDetails> parseSensors(JSONArray sensors) {
        ArrayList<SensorDetails> result = new ArrayList<>();

        for (int i = 0; i < sensors.length(); i++) {
            SensorDetails sensorDetails = new SensorDetails();
            sensorDetails.setUuid(sensors.optJSONObject(i).optString("uuid", ""));
            sensorDetails.setName(sensors.optJSONObject(i).optString("name", ""));
            sensorDetails.setDisplay_name(sensors.optJSONObject(i).optString("display_name", ""));
            sensorDetails.setDescription(sensors.optJSONObject(i).optString("description", ""));
            sensorDetails.setEnabled(sensors.optJSONObject(i).optBoolean("enabled", false));
            sensorDetails.setMinimum_scale(sensors.optJSONObject(i).optInt("minimum_scale", -1));
            sensorDetails.setLocation_type(sensors.optJSONObject(i).optString("location_type", ""));
            sensorDetails.setLocation_in_out(sensors.optJSONObject(i).optString("location_in_out", ""));
            sensorDetails.setLocation_point_prefectures(sensors.optJSONObject(i).optString("location_point_prefectures", ""));
            sensorDetails.setLocation_point_city(sensors.optJSONObject(i).optString("location_point_city", ""));
            sensorDetails.setLocation_point_address(sensors.optJSONObject(i).optString("location_point_address", ""));
            sensorDetails.setLocation_detail(sensors.optJSONObject(i).optString("location_detail", ""));
            // Each sensor must carry "accuracy" and "range" objects, since they are read without
            // a check. A sensor without "recieve_window_time" reads as one with no times set.
            sensorDetails.setAccuracy_value(sensors.optJSONObject(i).optJSONObject("accuracy").optInt("value", -1));
            sensorDetails.setRange_max(sensors.optJSONObject(i).optJSONObject("range").optInt("max", -1));
            sensorDetails.setRange_min(sensors.optJSONObject(i).optJSONObject("range").optInt("min", -1));

            JSONObject window = sensors.optJSONObject(i).optJSONObject("recieve_window_time");
            // close_time is stored as the start time and open_time below as the stop time. A value
            // read as the text "null" is cleared to "" so it looks the same as a missing one.
            String startStop = window == null ? "" : window.optString("close_time", "");
            if (startStop.equals("null"))
                startStop = "";

            String stopStop = window == null ? "" : window.optString("open_time", "");
            if (stopStop.equals("null"))
                stopStop = "";

            sensorDetails.setStart_stopTime(startStop);
            sensorDetails.setStop_stopTime(stopStop);
            sensorDetails.setDefault_unit(sensors.optJSONObject(i).optString("default_unit", ""));
            result.add(sensorDetails);
        }


        // Never null; it is empty only for an empty input array, which the caller above never
        // passes.
        return result;
    }

}
