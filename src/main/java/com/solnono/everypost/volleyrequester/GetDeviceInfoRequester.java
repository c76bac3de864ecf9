/*
 * Fetches one device's details and its sensor list, using the uuid, password and app device id.
 * The reply becomes a DeviceDetails with one MySensor per entry of sensor_list, which is passed to
 * the delegate. The result is also kept in the static deviceDetails and sensorArray fields, so
 * other code can read the last fetched device after the callback. A later reply overwrites them.
 * Sensor display names and descriptions go through SensorParser with the stored context before
 * being stored. setDelegate must be called before the reply arrives.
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
import com.solnono.everypost.interfaces.OnGetDeviceInfoResult;
import com.solnono.everypost.utils.CustomRequest;
import com.solnono.everypost.utils.DeviceDetails;
import com.solnono.everypost.utils.MySensor;
import com.solnono.everypost.utils.SensorParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceInfoRequester {


    private List<String> owner_itemList;

    private String uuid;
    private String password;
    private String app_device_id;


    /**
     * Static, so it holds the most recent device across all instances. It stays null until the
     * first reply and is replaced by a new object on each reply.
     */
    public static DeviceDetails deviceDetails;
    /**
     * Holds the sensor_list of the last reply that had one. If a reply lacks it, getJSONArray
     * throws before the assignment and the previous array stays.
     */
    public static JSONArray sensorArray;

    private Context context;

    OnGetDeviceInfoResult delegate ;

    public void setDelegate(OnGetDeviceInfoResult delegate) {
        this.delegate = delegate;
    }


    public GetDeviceInfoRequester(Context context, String uuid, String password,String app_device_id) {
        this.context = context;
        this.uuid = uuid;
        this.password = password;
        this.app_device_id = app_device_id;
    }

    // Sending user data to server request
    public void response_getDeviceInfo() {

        owner_itemList = new ArrayList<String>();

        owner_itemList.add(uuid);
        owner_itemList.add(password);
        // Body order is fixed: uuid, password, app_device_id.
        owner_itemList.add(app_device_id);

        JSONArray mJSONArray = new JSONArray(owner_itemList);

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_GET_DEVICE_INFO, mJSONArray,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        Log.d("GetDeviceInfoRequester" , obj.toString());

                        deviceDetails = new DeviceDetails();
                        // A missing code reads as 1. The code is only stored, not checked, so
                        // replies with a non-zero code still reach the delegate as a
                        // DeviceDetails.
                        deviceDetails.setCode(obj.optInt("code", 1));
                        deviceDetails.setDevice_uuid(obj.optString("uuid"));
                        deviceDetails.setDevice_name(obj.optString("device_name"));
                        deviceDetails.setDevice_enabled(obj.optBoolean("device_enabled"));
                        deviceDetails.setDevice_class_name(obj.optString("device_class_name"));
                        deviceDetails.setDriver_class_name(obj.optString("driver_class_name"));
                        deviceDetails.setVersion(obj.optString("version"));

                        try {
                            // Throws when sensor_list is missing or not an array. The catch below
                            // then skips every sensor, while the device fields set above are kept.
                            sensorArray = obj.getJSONArray("sensor_list");

                            // getJSONObject throws on a non-object entry. That ends the loop, and
                            // later entries are never read.
                            for (int i = 0; i < sensorArray.length(); i++) {

                                MySensor mySensor  = new MySensor();

                                JSONObject sensor_object = sensorArray.getJSONObject(i);

                                mySensor.setUuid(sensor_object.optString("uuid", ""));
                                mySensor.setName(sensor_object.optString("name", ""));
                                mySensor.setClass_name(sensor_object.optString("class_name", ""));
                                // The raw display_name is passed through SensorParser together
                                // with the context before it is stored. A missing value goes in as
                                // "".
                                mySensor.setDisplay_name(SensorParser.getTranslatedName(context,sensor_object.optString("display_name", "")));
                                mySensor.setDescription(SensorParser.getTranslatedDescription(context,sensor_object.optString("description", "")));
                                mySensor.setDefaultUnit(sensor_object.optString("default_unit", ""));
                                // A missing enabled flag reads as false, so the sensor is treated
                                // as off.
                                mySensor.setEnabled(sensor_object.optBoolean("enabled", false));

                                mySensor.setLocation_type(sensor_object.optString("location_type", ""));
                                mySensor.setLocation_point_prefectures(sensor_object.optString("location_point_prefectures", "") );
                                mySensor.setLocation_point_city(sensor_object.optString("location_point_city", ""));
                                mySensor.setLocation_point_address(sensor_object.optString("location_point_address", ""));
                                mySensor.setLocation_in_out(sensor_object.optString("location_in_out", ""));
                                mySensor.setLocation_detail(sensor_object.optString("location_detail", ""));

                                // close_time goes into the start value and open_time into the stop
                                // value. org.json's optString turns a JSON null into the text
                                // "null", so that text is mapped to "". A sensor without the window
                                // object reads as one with no times set.
                                JSONObject window = sensor_object.optJSONObject("recieve_window_time");
                                String startStopTime = window == null ? "" : window.optString("close_time", "");
                                if (startStopTime.equals("null")){
                                    startStopTime = "";
                                }
                                String stopStopTime = window == null ? "" : window.optString("open_time", "");
                                if (stopStopTime.equals("null")){
                                    stopStopTime = "";
                                }
                                mySensor.setStart_stopTime(startStopTime);
                                mySensor.setStop_stopTime(stopStopTime);

                                // Called once per entry, in list order.
                                deviceDetails.setObj_My_sensor(mySensor);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Reached whether or not sensor parsing failed. The delegate can therefore
                        // get a DeviceDetails with only some of its sensors, or with none.
                        delegate.onGetDeviceInfoResult(deviceDetails);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("GetDeviceInfoRequester", " error: " + volleyError);

                // Only the no-argument error callback runs. The static fields keep the values from
                // the last successful reply.
                delegate.onGetDeviceInfoResultError();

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
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, R.id.get_device_info);

    }


}
