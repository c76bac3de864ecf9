/*
 * Gathers one reading from each sensor an order asks for into a JSON batch and uploads it through
 * SendMessageRequester. updateSensorData starts a cycle: it clears the batch, notes the
 * advertising-ID and Wi-Fi sensors, starts a Wi-Fi scan and calls checkHardwareSensor, which
 * connects GPS, registers hardware listeners that unregister after a reading and arms a 60-second
 * forced send. The listeners, the GPS callbacks and sendMessage append entries, skipping any whose
 * key already appears in the serialized batch. sendMessage uploads once the batch size equals the
 * order's sensor-ID count or when the timeout forces it. The send callbacks clear the in-flight
 * flag and call startSchedule on OrderDetails for the next cycle, and cancelSchedule stops the
 * timer and removes the listeners.
 */
package com.solnono.everypost.utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnDirectionResult;
import com.solnono.everypost.interfaces.OnLocationResult;
import com.solnono.everypost.interfaces.OnMessageSendResult;
import com.solnono.everypost.volleyrequester.SendMessageRequester;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own upload delegate and as the listener for both GPS objects, so all results flow
 * back into the shared harvest fields below.
 */
public class SensorData implements OnMessageSendResult, OnLocationResult, OnDirectionResult {
    private Context context;
    /**
     * The order whose schedule, state and sensor-ID list drive each cycle; startSchedule and
     * cancelSchedule delegate to it.
     */
    public OrderDetails orderD;
    /**
     * Starts empty and is public. This class reads it and removes entries from it, dropping a GPS
     * sensor whose provider is off and the Wi-Fi sensor when no scan results or location are
     * available.
     */
    public ArrayList<SensorDetails> sensors;
    private SensorEventListener sensorEventListener;
    private SensorManager sensorManager;
    private SensorEventListener stepListener;
    private SensorManager stepManager;
    private GPS normalGPS;
    private Timer timeOut;
    private SessionManagement session;
    /**
     * Set when an upload starts and cleared only by messageSentSuccess or messageSendFailure, so a
     * second upload cannot start while one is in flight.
     */
    private boolean sendingData = false;
    private WifiScanReceiver wifiReciever;
    /**
     * Stays empty until checkHardwareSensor sees a GPS sensor. While it is empty, onLocationResult
     * adds no GPS entry.
     */
    private String normalGPSUUID = "";
    /**
     * Cumulative step total for the order. It is loaded from the session in createSensors and
     * saved back only after a successful upload.
     */
    private int orderStepCount = 0;
    /**
     * The current batch. It is replaced in updateSensorData and after a successful upload but not
     * after a failure. Duplicates are avoided by a substring check on its serialized form.
     */
    private JSONArray harvestingData;
    /**
     * Public flag read by checkHardwareSensor. While it is true, a cycle registers only the step
     * listener and takes no readings. This class only reads it.
     */
    public boolean isFirstTime = true;
    /**
     * Copied from AppData each cycle. It marks the start of the 60-second window in which
     * onLocationResult accepts a GPS fix, and zero disables that window.
     */
    private long queryTimeMillis;
    //Direction up sensor relative variables
    private String orientationSensorId = "";
    private String orientationSensorName = "";
    /**
     * Latest accelerometer and magnetometer vectors with their freshness flags.
     * addOrientationToHarvest needs both flags set and clears them after use.
     */
    private float[] mAccel = new float[3];
    private boolean mAccelUpdated = false;
    private float[] mGeomagnetic = new float[3];
    private boolean mGeomagUpdated = false;
    /**
     * Shared by both GPS callbacks. The Wi-Fi entry and the true-north correction read it, and
     * addOrientationToHarvest and messageSentSuccess reset it to null.
     */
    private Location gpsLocation;
    private boolean gpsLocUpdated = false;
    /**
     * A 3x3 rotation matrix is filled by getRotationMatrix. getOrientation writes only the first
     * three slots of mMatrixValues, and slot 0 is the azimuth in radians.
     */
    private float[] mMatrixR = new float[9];
    private float[] mMatrixValues = new float[9];
    /**
     * hasGPSData records whether the in-flight batch held a GPS entry. On success it becomes
     * gpsDataSend, which stops onLocationResult from adding another GPS fix.
     */
    private boolean hasGPSData = false;
    private boolean gpsDataSend = false;
    private GPS directionGPS;
    private SensorManager directionManager;
    private SensorEventListener directionListener;
    // Advertising sensor ID relative variables
    private String advertisingID_sensor_name = "";
    /**
     * These names are set once an enabled sensor with that name is seen in updateSensorData and
     * are not cleared there. A non-empty name makes sendMessage try to build that entry.
     */
    private String advertisingID_sensor_uuid = "";
    //WIFI list sensor relative variables
    private String wifi_list_sensor_name = "";
    private String wifi_list_sensor_uuid = "";
    /**
     * Maps each order sensor to whether AppData reports it as available. It is rebuilt in
     * checkHardwareSensor, and a single false value stops readings for the whole cycle.
     */
    private Map<SensorDetails, Boolean> necessarySensors;
    /**
     * Maps a hardware sensor to {uuid, name} for the generic listener. Events from sensors not in
     * this map are ignored, and GPS and direction sensors are never added to it.
     */
    private Map<Sensor ,String[]> sensorMap;

    /**
     * GPS objects are created before the listeners. createSensors reads the saved step count
     * through the order ID, so orderDetails must not be null here.
     */
    public SensorData (Context context, OrderDetails orderDetails) {
        this.context = context;
        orderD = orderDetails;
        session = new SessionManagement(context);
        sensors = new ArrayList<>();
        necessarySensors = new HashMap<>();
        sensorMap = new HashMap<>();
        createLocation();
        createSensors();
    }

    public void startSchedule() {
        orderD.startSchedule();
    }

    /**
     * Starts a collection cycle. The order is first marked as having all sensors enabled and is
     * then marked false if any sensor is disabled. For an available Wi-Fi sensor, any receiver
     * from an earlier cycle is unregistered before a new one replaces it, so only one stays
     * registered. Then checkHardwareSensor registers the hardware work.
     */
    public void updateSensorData(){
        orderD.setAllOrderSensorsEnabled(true);
        queryTimeMillis = AppData.queryTimeMillis;
        harvestingData = new JSONArray();
        for (SensorDetails sens: sensors) {
            if (!sens.isEnabled()) {
                orderD.setAllOrderSensorsEnabled(false);
            }
            if (sens.getName().toLowerCase().equals(context.getString(R.string.ADVERT).toLowerCase()) &&
                    sens.isEnabled()){
                advertisingID_sensor_name = sens.getName();
                advertisingID_sensor_uuid = sens.getUuid();
            }
            if (sens.getName().toLowerCase().equals(context.getString(R.string.WIFI).toLowerCase()) &&
                    sens.isEnabled() && AppData.sensors.getAvailabilityOfSensor(sens.getName())) {
                wifi_list_sensor_name = sens.getName();
                wifi_list_sensor_uuid = sens.getUuid();
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiReciever != null) { context.unregisterReceiver(wifiReciever); }
                wifiReciever = new WifiScanReceiver();
                wifi.startScan();
                context.registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
        }
        checkHardwareSensor();
    }

    /**
     * onReceive does nothing. Scan results are pulled later in sendMessage through getScanResults,
     * and this object exists so the registration can be removed.
     */
    private class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
        }
    }

    /**
     * Builds the three listeners once per instance. checkHardwareSensor registers them for each
     * cycle.
     */
    private void createSensors() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        orderStepCount = session.getOrderStepCount(orderD.getOrderId());
        stepManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        directionManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Each event copies the first three values into the matching buffer, then unregisters only
        // that sensor. The result is one accelerometer and one magnetometer sample per cycle,
        // combined by addOrientationToHarvest.
        directionListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
                        mGeomagUpdated = true;
                        break;
                    case Sensor.TYPE_ACCELEROMETER:
                        System.arraycopy(event.values, 0, mAccel, 0, 3);
                        mAccelUpdated = true;
                        break;
                }
                directionManager.unregisterListener(this, event.sensor);
                addOrientationToHarvest();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // This listener stays registered across cycles and only counts steps. The total is
        // reported from orderStepCount in checkHardwareSensor.
        stepListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_STEP_DETECTOR:
                        // Compound assignment casts the float sum back to int. A step detector
                        // event of 1.0 adds one step.
                        orderStepCount += event.values[0];
                        // The count resets to 0 when it reaches Integer.MAX_VALUE - 1, which keeps
                        // it from overflowing.
                        if (orderStepCount == Integer.MAX_VALUE - 1) {orderStepCount = 0;}
                        break;
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // Turns the first reading of each mapped sensor into one batch entry of the form
        // {sensor_uuid, sensor_name, data}. It then unregisters that sensor and lets sendMessage
        // decide whether the batch is complete.
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // The array holds {uuid, name}, and the header uses index 0 as the UUID.
                if (sensorMap.get(event.sensor) != null) {
                    JSONObject data = createSensorHeader(sensorMap.get(event.sensor)[0], sensorMap.get(event.sensor)[1]);
                    JSONObject dataObj = new JSONObject();
                    JSONArray val = new JSONArray();
                    try { dataObj.put("at", getNewTimeStamp()); } catch (JSONException e) { e.printStackTrace(); }
                    switch (event.sensor.getType()) {
                        case Sensor.TYPE_ACCELEROMETER:
                            try {
                                val.put(event.values[0]);
                                val.put(event.values[1]);
                                val.put(event.values[2]);
                                dataObj.put("values", val);
                                dataObj.put("unit", "m/s^2");
                                dataObj.put("memo", "");
                                data.put("data", dataObj);
                            } catch (JSONException e) { e.printStackTrace(); }
                            // The sensor is unregistered on both branches, so each sensor gives at
                            // most one reading per cycle. The UUID check keeps a reading that
                            // arrives late from adding a second entry.
                            if (!harvestingData.toString().contains(sensorMap.get(event.sensor)[0])) {
                                harvestingData.put(data);
                                sensorManager.unregisterListener(this, event.sensor);
                            } else {
                                sensorManager.unregisterListener(this, event.sensor);
                            }
                            break;
                        case Sensor.TYPE_MAGNETIC_FIELD:
                            try {
                                val.put(event.values[0]);
                                val.put(event.values[1]);
                                val.put(event.values[2]);
                                dataObj.put("values", val);
                                dataObj.put("unit", "microtesla");
                                dataObj.put("memo", "");
                                data.put("data", dataObj);
                            } catch (JSONException e) { e.printStackTrace(); }
                            if (!harvestingData.toString().contains(sensorMap.get(event.sensor)[0])) {
                                harvestingData.put(data);
                                sensorManager.unregisterListener(this, event.sensor);
                            } else {
                                sensorManager.unregisterListener(this, event.sensor);
                            }
                            break;
                        case Sensor.TYPE_GYROSCOPE:
                            try {
                                // Converts rad/s to deg/s, for example 1.0 rad/s becomes about
                                // 57.3 deg/s.
                                val.put(event.values[0] * 180.0 / Math.PI);
                                val.put(event.values[1] * 180.0 / Math.PI);
                                val.put(event.values[2] * 180.0 / Math.PI);
                                dataObj.put("values", val);
                                dataObj.put("unit", "deg/s");
                                dataObj.put("memo", "");
                                data.put("data", dataObj);
                            } catch (JSONException e) { e.printStackTrace(); }
                            if (!harvestingData.toString().contains(sensorMap.get(event.sensor)[0])) {
                                harvestingData.put(data);
                                sensorManager.unregisterListener(this, event.sensor);
                            } else {
                                sensorManager.unregisterListener(this, event.sensor);
                            }
                            break;
                        case Sensor.TYPE_LIGHT:
                            try {
                                dataObj.put("value", event.values[0]);
                                dataObj.put("unit", "lx");
                                dataObj.put("memo", "");
                                data.put("data", dataObj);
                            } catch (JSONException e) { e.printStackTrace(); }
                            if (!harvestingData.toString().contains(sensorMap.get(event.sensor)[0])) {
                                harvestingData.put(data);
                                sensorManager.unregisterListener(this, event.sensor);
                            } else {
                                sensorManager.unregisterListener(this, event.sensor);
                            }
                            break;
                        case Sensor.TYPE_PRESSURE:
                            try {
                                dataObj.put("value", event.values[0]);
                                dataObj.put("unit", "hPa");
                                dataObj.put("memo", "");
                                data.put("data", dataObj);
                            } catch (JSONException e) { e.printStackTrace(); }
                            if (!harvestingData.toString().contains(sensorMap.get(event.sensor)[0])) {
                                harvestingData.put(data);
                                sensorManager.unregisterListener(this, event.sensor);
                            } else {
                                sensorManager.unregisterListener(this, event.sensor);
                            }
                            break;
                        case Sensor.TYPE_PROXIMITY:
                            try {
                                // A distance below the sensor's maximum range is reported as "on".
                                // For example, 0 cm with a 5 cm range gives "on", and a reading
                                // equal to the range gives "off".
                                dataObj.put("value", (event.values[0] < event.sensor.getMaximumRange()) ? "on" : "off");
                                dataObj.put("memo", "");
                                data.put("data", dataObj);
                            } catch (JSONException e) { e.printStackTrace(); }
                            if (!harvestingData.toString().contains(sensorMap.get(event.sensor)[0])) {
                                harvestingData.put(data);
                                sensorManager.unregisterListener(this, event.sensor);
                            } else {
                                sensorManager.unregisterListener(this, event.sensor);
                            }
                            break;
                        case Sensor.TYPE_GRAVITY:
                            try {
                                val.put(event.values[0]);
                                val.put(event.values[1]);
                                val.put(event.values[2]);
                                dataObj.put("values", val);
                                dataObj.put("unit", "m/s^2");
                                dataObj.put("memo", "");
                                data.put("data", dataObj);
                            } catch (JSONException e) { e.printStackTrace(); }
                            if (!harvestingData.toString().contains(sensorMap.get(event.sensor)[0])) {
                                harvestingData.put(data);
                                sensorManager.unregisterListener(this, event.sensor);
                            } else {
                                sensorManager.unregisterListener(this, event.sensor);
                            }
                            break;
                        case Sensor.TYPE_RELATIVE_HUMIDITY:
                            try {
                                dataObj.put("value", event.values[0]);
                                dataObj.put("unit", "%RH");
                                dataObj.put("memo", "");
                                data.put("data", dataObj);
                            } catch (JSONException e) { e.printStackTrace(); }
                            if (!harvestingData.toString().contains(sensorMap.get(event.sensor)[0])) {
                                harvestingData.put(data);
                                sensorManager.unregisterListener(this, event.sensor);
                            } else {
                                sensorManager.unregisterListener(this, event.sensor);
                            }
                            break;
                        case Sensor.TYPE_AMBIENT_TEMPERATURE:
                            try {
                                dataObj.put("value", event.values[0]);
                                dataObj.put("unit", "degree_Celsius");
                                dataObj.put("memo", "");
                                data.put("data", dataObj);
                            } catch (JSONException e) { e.printStackTrace(); }
                            if (!harvestingData.toString().contains(sensorMap.get(event.sensor)[0])) {
                                harvestingData.put(data);
                                sensorManager.unregisterListener(this, event.sensor);
                            } else {
                                sensorManager.unregisterListener(this, event.sensor);
                            }
                            break;
                        case Sensor.TYPE_HEART_RATE:
                            // Only high-accuracy heart-rate readings are kept. Any other reading
                            // returns before sendMessage without unregistering, so the sensor
                            // keeps delivering until a high-accuracy value arrives or the
                            // 30-second timer in checkHardwareSensor removes it.
                            if (event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                                try {
                                    dataObj.put("value", event.values[0]);
                                    dataObj.put("unit", "bpm");
                                    dataObj.put("memo", "");
                                    data.put("data", dataObj);
                                } catch (JSONException e) { e.printStackTrace(); }
                                if (!harvestingData.toString().contains(sensorMap.get(event.sensor)[0])) {
                                    harvestingData.put(data);
                                    sensorManager.unregisterListener(this, event.sensor);
                                } else {
                                    sensorManager.unregisterListener(this, event.sensor);
                                }
                            } else {
                                return;
                            }
                            break;
                    }
                    // This runs after every mapped reading, including duplicates, so the batch is
                    // checked for completeness each time.
                    sendMessage(false);
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    /**
     * The two GPS objects receive this instance in different argument positions, one for each
     * listener role. onLocationResult and onDirectionResult both write gpsLocation.
     */
    private void createLocation() {
        normalGPS = new GPS(context, this, null);
        directionGPS = new GPS(context, null, this);
    }

    /**
     * First adds the advertising-ID and Wi-Fi entries if they are ready, then uploads. Without
     * forceSend it uploads only when the batch size equals the order's sensor-ID count. With
     * forceSend, from the timeout, it uploads any non-empty batch, or reschedules when the batch
     * is empty.
     */
    private void sendMessage(boolean forceSend) {

        //ADID
        if (!advertisingID_sensor_name.equals("") && !AppData.advertisingID.equals("") &&
                !harvestingData.toString().contains(AppData.advertisingID)) {
            // The check above compares against the advertising ID value itself, not the sensor
            // UUID.
            JSONObject data = createSensorHeader(advertisingID_sensor_uuid, advertisingID_sensor_name);
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("at", getNewTimeStamp());
                dataObj.put("value", AppData.advertisingID);
                dataObj.put("memo", "");
                data.put("data", dataObj);
            } catch (JSONException e) { e.printStackTrace(); }
            harvestingData.put(data);
        }

        //WIFI
        if (!wifi_list_sensor_name.equals("") && !harvestingData.toString().contains(wifi_list_sensor_uuid)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> wifiList = wifiManager.getScanResults();
            // The Wi-Fi entry needs both scan results and a known location, because it carries
            // latitude, longitude and elevation.
            if (wifiList.size() > 0 && gpsLocation != null) {
                JSONObject data = createSensorHeader(wifi_list_sensor_uuid, wifi_list_sensor_name);
                JSONObject dataObj = new JSONObject();
                JSONArray wifiData = new JSONArray();
                for (ScanResult result : wifiList) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("SSID", result.SSID);
                        obj.put("RSSI", result.level);
                        obj.put("capabilities", result.capabilities);
                    } catch (JSONException e) { e.printStackTrace(); }
                    wifiData.put(obj);
                }
                JSONArray loc = new JSONArray();
                try {
                    loc.put(gpsLocation.getLatitude());
                    loc.put(gpsLocation.getLongitude());
                    dataObj.put("at", getNewTimeStamp());
                    dataObj.put("location", loc);
                    dataObj.put("elevation", gpsLocation.getAltitude());
                    dataObj.put("value", wifiData);
                    dataObj.put("unit", "dBm");
                    dataObj.put("memo", "");
                    data.put("data", dataObj);
                } catch (JSONException e) { e.printStackTrace(); }
                harvestingData.put(data);
                // The receiver is registered in updateSensorData and removed once the WIFI entry
                // is in the harvest, or else at the next cycle or on cancelSchedule.
                context.unregisterReceiver(wifiReciever);
                wifiReciever = null;
            } else {
                // With no results or no location, the Wi-Fi sensor is removed from both the list
                // and the availability map. Every later cycle then runs without it.
                for (Iterator<SensorDetails> it = sensors.iterator(); it.hasNext(); ) {
                    SensorDetails s = it.next();
                    if (s.getName().toLowerCase().equals(context.getString(R.string.WIFI).toLowerCase())) {
                        necessarySensors.remove(s); it.remove();
                    }
                }
            }
        }

        if (!forceSend) {
            // For example, with three sensor IDs on the order, the upload starts when the third
            // entry is appended, provided no upload is already in flight.
            if (harvestingData.length() == orderD.getSensorIdList().size() && !sendingData) {
                SendMessageRequester request = new SendMessageRequester(context);
                request.setDelegate(this);
                request.response_sendData(orderD.getOrderId(), harvestingData);
                sendingData = true;
                // This is a plain substring test for "gps" anywhere in the serialized batch.
                hasGPSData = harvestingData.toString().contains("gps");
            }
        } else {
            if (harvestingData.length() > 0 && !sendingData) {
                SendMessageRequester request = new SendMessageRequester(context);
                request.setDelegate(this);
                request.response_sendData(orderD.getOrderId(), harvestingData);
                sendingData = true;
                hasGPSData = harvestingData.toString().contains("gps");
            } else {
                // A forced send with nothing collected starts the next cycle directly, because no
                // upload callback will arrive to do it.
                startSchedule();
            }
        }
    }

    /**
     * Stops the order schedule and any pending forced send, then removes all listeners and
     * receivers.
     */
    public void cancelSchedule() {
        orderD.cancelSchedule();
        if (timeOut != null) { timeOut.cancel(); }
        unregisterAllSensors();
    }

    /**
     * Removes the sensor listeners and the Wi-Fi scan receiver, then returns without disconnecting
     * GPS when neither location permission is granted.
     */
    private void unregisterAllSensors() {
        if (sensorManager != null && sensorEventListener != null) { sensorManager.unregisterListener(sensorEventListener); }
        if (directionManager != null && directionListener != null) { directionManager.unregisterListener(directionListener); }
        if (stepManager != null && stepListener != null) { stepManager.unregisterListener(stepListener); }
        if (wifiReciever != null) { context.unregisterReceiver(wifiReciever); wifiReciever = null; }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat
                .checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            normalGPS.disconnect();
            directionGPS.disconnect();
        }
    }

    /**
     * Rebuilds the per-cycle state and decides the cycle's work. If every sensor is available and
     * the order state allows it, GPS and direction connect. Only in CollectingStateAllow are the
     * hardware listeners registered and the 60-second forced send armed. Otherwise GPS
     * disconnects, step counting stops and the next cycle is scheduled.
     */
    private void checkHardwareSensor() {
        necessarySensors.clear();
        sensorMap.clear();
        // Resetting these flags lets this cycle accept a new GPS fix and a new true-north
        // correction.
        gpsDataSend = false;
        gpsLocUpdated = false;
        AppData.sensors.setAllSensors(context);
        for (SensorDetails sens: sensors) {
            necessarySensors.put(sens, AppData.sensors.getAvailabilityOfSensor(sens.getName()));
        }
        OrderDetails.OrderState state = orderD.getSetState();
        if (!necessarySensors.containsValue(false) && (state == OrderDetails.OrderState.CollectingStateAllow ||
                state == OrderDetails.OrderState.ApplicationStateAllow ||
                state == OrderDetails.OrderState.WaitingState)) {
            // This early call adds the advertising-ID and Wi-Fi entries that are ready before any
            // hardware reading arrives.
            sendMessage(false);
            // Iterator so that sensors can be dropped from the map while looping
            Iterator<SensorDetails> iterator = necessarySensors.keySet().iterator();
            while (iterator.hasNext()) {
                SensorDetails sens = iterator.next();
                // GPS is also connected when a WIFI sensor is present, because the WIFI entry is
                // built only once a location is known. The direction sensor keeps its own branch.
                if (sens.getName().toLowerCase().equals(context.getString(R.string.GPS).toLowerCase()) ||
                        (!wifi_list_sensor_name.equals("") &&
                        !sens.getName().toLowerCase().equals(context.getString(R.string.DIRECTION).toLowerCase()))) {
                    if (sens.getName().toLowerCase().equals(context.getString(R.string.GPS).toLowerCase())) {
                        normalGPSUUID = sens.getUuid();
                    }
                    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // The first check shows the enable-GPS dialog only if the provider is off.
                    // Later checks instead drop the GPS sensor while its provider is off, so the
                    // batch does not wait for a fix that cannot come.
                    if (!AppData.gpsPermissionAsked) {
                        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            GPSAlertDialog dialog = new GPSAlertDialog(context);
                            dialog.getDialogBuilder().show();
                        }
                        AppData.gpsPermissionAsked = true;
                    } else {
                        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                                sens.getName().toLowerCase().equals(context.getString(R.string.GPS).toLowerCase())) {
                            iterator.remove();
                            sensors.remove(sens);
                        }
                    }
                    // Connect is called even when the GPS sensor was just removed, which still
                    // supplies locations for the Wi-Fi entry.
                    normalGPS.connect();
                } else {
                    if (sens.getName().toLowerCase().equals(context.getString(R.string.DIRECTION).toLowerCase())) {
                        orientationSensorId = sens.getUuid();
                        orientationSensorName = sens.getName();
                        // directionGPS supplies the location used for the true-north correction in
                        // addOrientationToHarvest.
                        directionGPS.connect();
                    }
                }
            }
        }
        // Readings are taken only in CollectingStateAllow. The other allowed states above only
        // connect GPS.
        if (!necessarySensors.containsValue(false) && orderD.getSetState() == OrderDetails.OrderState.CollectingStateAllow) {
            for (SensorDetails sens : necessarySensors.keySet()) {
                // Advertising-ID and Wi-Fi entries come from sendMessage, not from hardware
                // listeners.
                if (!sens.getName().toLowerCase().equals(context.getString(R.string.ADVERT).toLowerCase()) &&
                        !sens.getName().toLowerCase().equals(context.getString(R.string.WIFI).toLowerCase())) {
                    Sensor s = null;
                    if (!sens.getName().toLowerCase().equals(context.getString(R.string.GPS).toLowerCase())) {
                        // Only the first hardware sensor returned for the name is used.
                        s = AppData.sensors.getSensorBySensor(sens.getName()).get(0);
                    }
                    if (!sens.getName().toLowerCase().equals(context.getString(R.string.GPS).toLowerCase()) &&
                            !sens.getName().toLowerCase().equals(context.getString(R.string.DIRECTION).toLowerCase())) {
                        sensorMap.put(s, new String[]{sens.getUuid(), sens.getName()});
                    }
                    if (sens.getName().toLowerCase().equals(context.getString(R.string.DIRECTION).toLowerCase()) &&
                            !isFirstTime) {
                        // Direction registers every hardware sensor returned for its name on the
                        // direction listener, which needs both an accelerometer and a magnetometer
                        // sample.
                        for (Sensor hwSensor : AppData.sensors.getSensorBySensor(orientationSensorName)) {
                            directionManager.registerListener(directionListener, hwSensor, SensorManager.SENSOR_DELAY_NORMAL);
                        }
                    } else {
                        if (s != null && s.getType() == Sensor.TYPE_STEP_DETECTOR) {
                            if (isFirstTime) {
                                // The sampling period is in microseconds here, so 100000 means 0.1
                                // s.
                                sensorManager.registerListener(stepListener, AppData.sensors.getSensorBySensor(sens.getName()).get(0),
                                        100000);
                            } else {
                                // After the first run, the step entry reports the cumulative order
                                // total and not the steps taken in this cycle.
                                JSONObject data = createSensorHeader(sens.getUuid(), sens.getName());
                                JSONObject dataObj = new JSONObject();
                                try {
                                    dataObj.put("at", getNewTimeStamp());
                                    dataObj.put("value", orderStepCount);
                                    dataObj.put("unit", "step");
                                    dataObj.put("memo", "");
                                    data.put("data", dataObj);
                                } catch (JSONException e) {e.printStackTrace();}
                                if (!harvestingData.toString().contains(sens.getUuid())) {
                                    harvestingData.put(data);
                                }
                                sendMessage(false);
                            }
                        } else {
                            if (s != null && s.getType() == Sensor.TYPE_HEART_RATE && !isFirstTime) {
                                sensorManager.registerListener(sensorEventListener,
                                        AppData.sensors.getSensorBySensor(sens.getName()).get(0),
                                        SensorManager.SENSOR_DELAY_NORMAL);
                                // Heart rate gets 30 seconds to reach high accuracy before its
                                // listener is removed. A missing value then leaves the batch
                                // short, and the 60-second timeout sends whatever was collected.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        sensorManager.unregisterListener(sensorEventListener,
                                                AppData.sensors.getSensorBySensor(sens.getName()).get(0));
                                        timer.cancel();
                                    }
                                }, 30 * 1000);
                            } else {
                                if (s != null && s.getType() == Sensor.TYPE_PROXIMITY && !isFirstTime) {
                                    // A period of 2000000 microseconds asks for a proximity
                                    // reading about every 2 s.
                                    sensorManager.registerListener(sensorEventListener,
                                            AppData.sensors.getSensorBySensor(sens.getName()).get(0),
                                            2000000);
                                } else {
                                    if (!isFirstTime) {
                                        sensorManager.registerListener(sensorEventListener, s, SensorManager.SENSOR_DELAY_NORMAL);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The forced send fires 60 seconds after the cycle starts. That matches the GPS
            // acceptance window in onLocationResult, so a partial batch is still uploaded.
            if (!isFirstTime) {
                timeOut = new Timer();
                timeOut.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The send runs on the main thread, where the readings arrive.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                sendMessage(true);
                            }
                        });
                    }
                }, 1000 * 60);
            }
        } else {
            // When a sensor is unavailable or the state forbids collection, no readings are taken
            // and the cycle is rescheduled at once.
            disconnectGPS();
            if (stepManager != null) {
                stepManager.unregisterListener(stepListener);
            }
            startSchedule();
        }
        // Marks the order, not this instance, as past its first run, and schedules the next cycle.
        if (isFirstTime) {
            orderD.isFirstTime = false;
            startSchedule();
        }
    }

    public void disconnectGPS() {
        normalGPS.disconnect();
        directionGPS.disconnect();
    }

    /**
     * Only sensors in the last availability map are used, so this reflects the previous
     * checkHardwareSensor run.
     */
    public void connectGPS() {
        if (orderD.getSetState() == OrderDetails.OrderState.CollectingStateAllow) {
            for (SensorDetails sens: necessarySensors.keySet()) {
                if (sens.getName().toLowerCase().equals(context.getString(R.string.GPS).toLowerCase())) {
                    normalGPS.connect();
                }
                if (sens.getName().toLowerCase().equals(context.getString(R.string.DIRECTION).toLowerCase())) {
                    directionGPS.connect();
                }
            }
        }
    }

    /**
     * Combines the latest accelerometer and magnetometer vectors into an azimuth. It adds the
     * entry when both are fresh and a rotation matrix can be built, and otherwise leaves the flags
     * set and adds nothing.
     */
    private void addOrientationToHarvest() {
        if (mAccelUpdated && mGeomagUpdated) {
            boolean success = SensorManager.getRotationMatrix(mMatrixR, null, mAccel, mGeomagnetic);
            if (success) {
                SensorManager.getOrientation(mMatrixR, mMatrixValues);
                // The azimuth comes from radians in the range −π to π, so the degrees lie between
                // −180 and 180.
                double azimuth = Math.toDegrees(mMatrixValues[0]);
                boolean trueNorth = false;
                if (gpsLocUpdated) {
                    GeomagneticField geomagneticField = new GeomagneticField(
                            (float) gpsLocation.getLatitude(), (float) gpsLocation.getLongitude(),
                            (float) gpsLocation.getAltitude(), System.currentTimeMillis());
                    // Declination converts magnetic to true heading. For example, a magnetic
                    // azimuth of 10° with a declination of −7° gives 3°, reported with north
                    // "true".
                    azimuth += geomagneticField.getDeclination();
                    trueNorth = true;
                }
                mAccelUpdated = false;
                mGeomagUpdated = false;
                // Clearing the shared location means the next true-north correction and the next
                // Wi-Fi entry both wait for a fresh GPS callback.
                gpsLocation = null;
                gpsLocUpdated = false;
                JSONObject data = createSensorHeader(orientationSensorId, orientationSensorName);
                JSONObject dataObj = new JSONObject();
                try {
                    dataObj.put("at", getNewTimeStamp());
                    dataObj.put("value", azimuth);
                    dataObj.put("north", trueNorth ? "true" : "magnetic");
                    dataObj.put("unit", "degree");
                    dataObj.put("memo", "");
                    data.put("data", dataObj);
                } catch (JSONException e) { e.printStackTrace(); }
                if (!harvestingData.toString().contains(orientationSensorId)) {
                    harvestingData.put(data);
                }
                sendMessage(false);
            }
        }
    }

    /**
     * Every batch entry starts with this {sensor_uuid, sensor_name} pair. The duplicate checks
     * search the serialized batch for that UUID.
     */
    private JSONObject createSensorHeader(String uuid, String name) {
        JSONObject data = new JSONObject();
        try {
            data.put("sensor_uuid", uuid);
            data.put("sensor_name", name);
        } catch (JSONException e) { e.printStackTrace(); }
        return data;
    }

    /**
     * Timestamps are in UTC with no zone suffix, for example "2020/01/31 23:59:59". A fresh
     * formatter is made per call because SimpleDateFormat is not thread-safe.
     */
    private String getNewTimeStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal =  Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return sdf.format(cal.getTime());
    }

    /**
     * After an upload succeeds, the step total is saved and the batch is emptied. gpsDataSend is
     * set from hasGPSData so no further GPS fix is added in this window, and sendingData is
     * cleared.
     */
    @Override
    public void messageSentSuccess(String id) {
        session.saveOrderStepCount(orderD.getOrderId(), orderStepCount);
        harvestingData = new JSONArray();
        gpsLocation = null;
        if (timeOut != null) { timeOut.cancel(); }
        startSchedule();
        gpsDataSend = hasGPSData;
        sendingData = false;
    }

    /**
     * The batch is kept after a failure. gpsDataSend is reset so a GPS fix can still be added
     * within the window, and the next cycle is scheduled.
     */
    @Override
    public void messageSendFailure(String id) {
        Log.d("Failed sending msg", "Order ID: " + id);
        if (timeOut != null) { timeOut.cancel(); }
        startSchedule();
        gpsDataSend = false;
        sendingData = false;
    }

    /**
     * Every non-null fix updates the shared location. A GPS entry is added only inside the query
     * window and only if none was already sent.
     */
    @Override
    public void onLocationResult(Location location) {
        if (location != null) {
            gpsLocation = location;
            // For example, if queryTimeMillis is T, a fix at T plus 30 s is accepted and a fix at
            // T plus 61 s is ignored.
            if (harvestingData != null && System.currentTimeMillis() > queryTimeMillis &&
                    System.currentTimeMillis() < queryTimeMillis + 1000*60 && !gpsDataSend &&
                    !normalGPSUUID.equals("") && queryTimeMillis != 0) {
                JSONObject data = createSensorHeader(normalGPSUUID, context.getString(R.string.GPS));
                JSONObject dataObj = new JSONObject();
                JSONArray loc = new JSONArray();
                try {
                    loc.put(location.getLatitude());
                    loc.put(location.getLongitude());
                    dataObj.put("location", loc);
                    dataObj.put("elevation", location.getAltitude());
                    dataObj.put("unit", "degree");
                    dataObj.put("datum", "WGS84");
                    dataObj.put("memo", "");
                    dataObj.put("at", getNewTimeStamp());
                    data.put("data", dataObj);
                } catch (JSONException e) { e.printStackTrace(); }
                // The UUID check means at most one GPS entry appears per batch, even if several
                // fixes arrive within the window.
                if (!harvestingData.toString().contains(normalGPSUUID)) {
                    harvestingData.put(data);
                }
                sendMessage(false);
            }
        }
    }

    /**
     * Stores the fix for the direction reading. A null location clears gpsLocation but leaves
     * gpsLocUpdated unchanged.
     */
    @Override
    public void onDirectionResult(Location location) {
        gpsLocation = location;
        if (location != null) { gpsLocUpdated = true; }
    }
}
