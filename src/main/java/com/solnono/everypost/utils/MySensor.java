/*
 * A plain holder for one sensor's descriptive and location text plus an enabled flag, filled and
 * read only through matching getter and setter pairs. No method validates, parses or combines the
 * values, so each getter returns exactly what its setter last stored.
 */
package com.solnono.everypost.utils;

public class MySensor {

    /**
     * Every string field starts as "" rather than null, so its getter returns a non-null value
     * unless a setter was given null.
     */
    private String uuid = "";
    private String name = "";
    private String class_name = "";
    private String display_name = "";
    private String description = "";
    /**
     * The location details are five separate strings rather than one structured address, and
     * nothing here checks or joins them.
     */
    private String location_type = "";
    private String location_point_prefectures = "";
    private String location_point_city = "";
    private String location_point_address = "";
    private String location_in_out = "";
    private String location_detail = "";
    /**
     * Both stop-time values are kept as raw strings; this class never parses or compares them, so
     * any format is stored as given.
     */
    private String start_stopTime = "";
    private String stop_stopTime = "";
    /**
     * Defaults to false until setEnabled is called.
     */
    private boolean enabled;
    private String defaultUnit = "";

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClass_name() {
        return class_name;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDefaultUnit() {
        return defaultUnit;
    }

    public void setDefaultUnit(String unit) {
        this.defaultUnit = unit;
    }

    public String getLocation_type() {
        return location_type;
    }

    public void setLocation_type(String location_type) {
        this.location_type = location_type;
    }

    public void setLocation_point_prefectures(String prefectures) {
        this.location_point_prefectures = prefectures;
    }

    public String getLocation_point_prefectures() {
        return location_point_prefectures;
    }

    public void setLocation_point_city(String city) {
        this.location_point_city = city;
    }

    public String getLocation_point_city() {
        return location_point_city;
    }

    public void setLocation_point_address(String address) {
        this.location_point_address = address;
    }

    public String getLocation_point_address() {
        return location_point_address;
    }

    public void setLocation_in_out(String in_out) {
        this.location_in_out = in_out;
    }

    public String getLocation_in_out() {
        return location_in_out;
    }

    public void setLocation_detail(String loc_det) {
        this.location_detail = loc_det;
    }

    public String getLocation_detail() {
        return location_detail;
    }

    public void setStart_stopTime(String time) {
        this.start_stopTime = time;
    }

    public String getStart_stopTime() {
        return start_stopTime;
    }

    public void setStop_stopTime(String time) {
        this.stop_stopTime = time;
    }

    public String getStop_stopTime() {
        return stop_stopTime;
    }
}
