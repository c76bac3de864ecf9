/*
 * Records which sensors and capabilities the device has and maps sensor names, taken from string
 * resources, to those results. setAllSensors must run first. It stores the context, sets a flag
 * for GPS from the LocationManager's provider list and one for each SensorManager type that has a
 * default sensor, and keeps those Sensor objects. getAvailabilityOfSensor lowercases the requested
 * name, compares it with each lowercased resource string and returns the matching flag; the
 * direction, Wi-Fi and advert answers are worked out at call time. getSensorBySensor uses the same
 * names to return the Sensor objects themselves.
 */
package com.solnono.everypost.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppData;

import java.util.ArrayList;

public class AvailableSensors {


    /**
     * Availability flags start false; setAllSensors sets the GPS flag and the flags for each
     * SensorManager type.
     */
    private boolean GPS             =false;
    private boolean ACCELOMETER     =false;
    private boolean GRAVITY         =false;
    private boolean GYROSCOPE       =false;
    private boolean STEP_DETECTOR   =false;
    private boolean TEMPERATURE     =false;
    private boolean HUMIDITY        =false;
    private boolean LIGHT           =false;
    private boolean PRESSURE        =false;
    private boolean MAGNETIC_FIELD  =false;
    private boolean HEART_BEAT      =false;
    private boolean PROXIMITY       =false;
    private boolean WIFI            =false;
    private boolean ADVERT          =false;


    /**
     * Default sensors from SensorManager, null when the device lacks that type; getSensorBySensor
     * hands them out as they are.
     */
    private android.hardware.Sensor accel ;
    private android.hardware.Sensor grav ;
    private android.hardware.Sensor step_det;
    private android.hardware.Sensor gyro;
    private android.hardware.Sensor temp;
    private android.hardware.Sensor hum ;
    private android.hardware.Sensor light;
    private android.hardware.Sensor pressure ;
    private android.hardware.Sensor mag_f ;
    private android.hardware.Sensor heart_b ;
    private android.hardware.Sensor prox;


    /**
     * Stays null until setAllSensors runs; getAvailabilityOfSensor then returns false, and
     * getSensorBySensor throws NullPointerException because it calls getString on it.
     */
    private Context context;
public void setAllSensors(Context mContext){

        // Each call queries the system services again and overwrites the flags and handles.
        context=mContext;

    /* Location Manager */
    LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    /* Sensor Manager */
    SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);



    //GPS :
        GPS = mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);

    //ACC :

    ACCELOMETER = (mSensorManager
            .getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) != null) ? true : false;

    //GRAVITY :

    GRAVITY = (mSensorManager
            .getDefaultSensor(android.hardware.Sensor.TYPE_GRAVITY) != null) ? true : false;

    //GYROSCOPE
    GYROSCOPE = (mSensorManager
            .getDefaultSensor(android.hardware.Sensor.TYPE_GYROSCOPE) != null) ? true : false;


        //STEP     SDK19
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

        // TYPE_STEP_DETECTOR exists from API 19 (KitKat), so older releases skip the query and
        // report false.
        STEP_DETECTOR =  (mSensorManager
                .getDefaultSensor(android.hardware.Sensor.TYPE_STEP_DETECTOR) != null) ? true : false;
    }else{
        STEP_DETECTOR =  false;
    }

    //TEMPERATURE
    TEMPERATURE = (mSensorManager
            .getDefaultSensor(android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE) != null) ? true : false;

    //HUMIDITY
        HUMIDITY = (mSensorManager
            .getDefaultSensor(android.hardware.Sensor.TYPE_RELATIVE_HUMIDITY) != null) ? true : false;

    //LIGHT
      LIGHT = (mSensorManager
            .getDefaultSensor(android.hardware.Sensor.TYPE_LIGHT) != null) ? true : false;

    //PRESSURE
        PRESSURE = (mSensorManager
            .getDefaultSensor(android.hardware.Sensor.TYPE_PRESSURE) != null) ? true : false;

    //MAGNETIC FIELD
      MAGNETIC_FIELD = (mSensorManager
            .getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD) != null) ? true : false;


    //HEART RATE                                 //SDK20
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
        // TYPE_HEART_RATE exists from API 20 (KITKAT_WATCH); below that the flag is false.
        HEART_BEAT = (mSensorManager
                .getDefaultSensor(android.hardware.Sensor.TYPE_HEART_RATE) != null) ? true : false;
    }else{
        HEART_BEAT =  false;
    }


    //PROXIMITY
        PROXIMITY = (mSensorManager
            .getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY) != null) ? true : false;

        // A second pass fetches the same default sensors again to keep the handles, so each flag
        // above equals whether its handle is non-null.
        accel = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
        grav = mSensorManager
                .getDefaultSensor(android.hardware.Sensor.TYPE_GRAVITY);
        gyro = mSensorManager
                .getDefaultSensor(android.hardware.Sensor.TYPE_GYROSCOPE);


        //STEP     SDK19
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Below API 19 step_det keeps its null default, and a step lookup in getSensorBySensor
            // returns a list holding null.
            step_det =  (mSensorManager
                    .getDefaultSensor(android.hardware.Sensor.TYPE_STEP_DETECTOR));
        }else{
            // This branch only sets again a flag the first pass already set to false.
            STEP_DETECTOR =  false;
        }

        temp =  (mSensorManager
                .getDefaultSensor(android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE));
     hum =  (mSensorManager
                .getDefaultSensor(android.hardware.Sensor.TYPE_RELATIVE_HUMIDITY));

     light =  (mSensorManager
                .getDefaultSensor(android.hardware.Sensor.TYPE_LIGHT));

     pressure =  (mSensorManager
                .getDefaultSensor(android.hardware.Sensor.TYPE_PRESSURE));

      mag_f =  (mSensorManager
                .getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD));


        //HEART RATE                                 //SDK20
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
           // Below API 20 heart_b stays null, just as step_det does.
           heart_b =  (mSensorManager
                    .getDefaultSensor(android.hardware.Sensor.TYPE_HEART_RATE));
        }else{
           HEART_BEAT =  false;
        }

    //PROXIMITY
        prox=  (mSensorManager
                .getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY));

    }
    /**
     * Both sides are lowercased, so a name that differs from the resource text only in letter case
     * still matches; unknown names give false.
     */
    public boolean getAvailabilityOfSensor(String sensor) {

        boolean temp = false;


        // A null or empty name, or a missing context, leaves temp false.
        if(sensor == null || sensor.equals("") || context == null){

        }else {
            sensor = sensor.toLowerCase();
            if (sensor.equals(context.getString(R.string.GPS).toLowerCase())) {
                temp = GPS;
            } else if (sensor.equals(context.getString(R.string.ACCEL).toLowerCase())) {
                temp = ACCELOMETER;
            } else if (sensor.equals(context.getString(R.string.GRAVITY).toLowerCase())) {
                temp = GRAVITY;
            } else if (sensor.equals(context.getString(R.string.GYROSCOPE).toLowerCase())) {
                temp = GYROSCOPE;
            } else if (sensor.equals(context.getString(R.string.STEP).toLowerCase())) {
                temp = STEP_DETECTOR;
            } else if (sensor.equals(context.getString(R.string.TEMP).toLowerCase())) {
                temp = TEMPERATURE;
            } else if (sensor.equals(context.getString(R.string.HUMIDITY).toLowerCase())) {
                temp = HUMIDITY;
            } else if (sensor.equals(context.getString(R.string.LIGHT).toLowerCase())) {
                temp = LIGHT;
            } else if (sensor.equals(context.getString(R.string.PRESSURE).toLowerCase())) {
                temp = PRESSURE;
            } else if (sensor.equals(context.getString(R.string.MAGNET).toLowerCase())) {
                temp = MAGNETIC_FIELD;
            } else if (sensor.equals(context.getString(R.string.HEART).toLowerCase())) {
                temp = HEART_BEAT;
            } else if (sensor.equals(context.getString(R.string.PROX).toLowerCase())) {
                temp = PROXIMITY;
            } else if (sensor.equals(context.getString(R.string.DIRECTION).toLowerCase())) {
                // Direction needs both the accelerometer and the magnetic field sensor, the same
                // pair getSensorBySensor returns for it.
                temp = (ACCELOMETER && MAGNETIC_FIELD);
            } else if (sensor.equals(context.getString(R.string.WIFI).toLowerCase())) {
                // Wi-Fi counts as available whenever the system returns a WifiManager, whether or
                // not Wi-Fi is switched on.
                if (context.getSystemService(Context.WIFI_SERVICE) != null) {
                    WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (mWifiManager != null) {
                            temp = true;
                    }
                }
            } else if (sensor.equals(context.getString(R.string.ADVERT).toLowerCase())) {
                // True once AppData.advertisingID holds any non-empty text.
                if (AppData.advertisingID.equals("")) temp = false;
                else
                temp = true;
            }
        }
        return temp;
    }

    /**
     * Returns a list because direction needs two sensors. An unknown name, or GPS, gives an empty
     * list, and a null name throws at toLowerCase.
     */
    public ArrayList<Sensor> getSensorBySensor(String sensor){

        ArrayList<Sensor> sens = new ArrayList<Sensor>();



            sensor = sensor.toLowerCase();
             if (sensor.equals(context.getString(R.string.ACCEL).toLowerCase())) {
                sens.add(accel);
            } else if (sensor.equals(context.getString(R.string.GRAVITY).toLowerCase())) {
                 sens.add(grav);
            } else if (sensor.equals(context.getString(R.string.GYROSCOPE).toLowerCase())) {
                 sens.add(gyro);
            } else if (sensor.equals(context.getString(R.string.STEP).toLowerCase())) {
                 sens.add(step_det);
            } else if (sensor.equals(context.getString(R.string.TEMP).toLowerCase())) {
                 sens.add(temp);
            } else if (sensor.equals(context.getString(R.string.HUMIDITY).toLowerCase())) {
                 sens.add(hum);
            } else if (sensor.equals(context.getString(R.string.LIGHT).toLowerCase())) {
                 sens.add(light);
            } else if (sensor.equals(context.getString(R.string.PRESSURE).toLowerCase())) {
                 sens.add(pressure);
            } else if (sensor.equals(context.getString(R.string.MAGNET).toLowerCase())) {
                 sens.add(mag_f);
            } else if (sensor.equals(context.getString(R.string.HEART).toLowerCase())) {
                 sens.add(heart_b);
            } else if (sensor.equals(context.getString(R.string.PROX).toLowerCase())) {
                 sens.add(prox);
            } else if (sensor.equals(context.getString(R.string.DIRECTION).toLowerCase())) {
                // Direction yields the accelerometer first and then the magnetic field sensor.
                sens.add(accel);
                sens.add(mag_f);
            }
        return sens;
    }

}
