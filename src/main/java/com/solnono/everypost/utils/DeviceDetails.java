/*
 * Plain data holder for one device: a numeric code, a uuid, device and class names, a version
 * string, an enabled flag, and a list of MySensor entries. String fields start empty, and the code
 * and flag start at 0 and false.
 */
package com.solnono.everypost.utils;

import java.util.ArrayList;

public class DeviceDetails {


    private int code ;
    private String device_uuid="";
    private String device_name="";
    private String device_class_name="";
    private String driver_class_name="";
    private String version="";

    private boolean device_enabled;

    /**
     * Starts empty and grows only through setObj_My_sensor.
     */
    ArrayList<MySensor> obj_My_sensor = new ArrayList<MySensor>();

    /**
     * Returns the live list, so changes made by the caller show up in this object.
     */
    public ArrayList<MySensor> getObj_My_sensor() {
        return obj_My_sensor;
    }

    /**
     * Appends instead of replacing, so calling it twice with the same sensor stores it twice.
     */
    public void setObj_My_sensor(MySensor obj) {

        this.obj_My_sensor.add(obj);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDevice_uuid() {
        return device_uuid;
    }

    public void setDevice_uuid(String device_uuid) {
        this.device_uuid = device_uuid;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public boolean isDevice_enabled() {
        return device_enabled;
    }

    public void setDevice_enabled(boolean device_enabled) {
        this.device_enabled = device_enabled;
    }

    public String getDriver_class_name() {
        return driver_class_name;
    }

    public void setDriver_class_name(String driver_class_name) {
        this.driver_class_name = driver_class_name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    public String getDevice_class_name() {
        return device_class_name;
    }

    public void setDevice_class_name(String device_class_name) {
        this.device_class_name = device_class_name;
    }


}
