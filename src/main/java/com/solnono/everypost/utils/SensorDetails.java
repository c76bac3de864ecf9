/*
 * A mutable holder for one sensor's properties, where every field has a plain getter and setter
 * with no checks. Text fields start as "" and int fields as -1, so a value that was never set
 * reads as one of these rather than null.
 */
package com.solnono.everypost.utils;

public class SensorDetails {

    /**
     * Empty until setUuid is called; nothing here checks its format or uniqueness.
     */
    private String uuid = "";
    private String name = "";
    private String class_name = "";
    private String display_name = "";
    private String description = "";
    /**
     * Starts false, so a sensor counts as disabled until setEnabled(true) is called.
     */
    private boolean enabled = false;
    /**
     * The location fields are free text; none is checked against the others or against a fixed
     * list of values.
     */
    private String location_type = "";
    private String location_point_prefectures = "";
    private String location_point_city = "";
    private String location_point_address = "";
    private String location_in_out = "";
    private String location_detail = "";
    private String accuracy_type = "";
    /**
     * -1 marks an int that has not been set. Setters accept any int, including -1 itself, so a
     * real -1 cannot be told apart from an unset value.
     */
    private int accuracy_value = -1;
    private int minimum_scale = -1;
    /**
     * range_min and range_max are stored separately, and no order between them is enforced;
     * setting a minimum above the maximum is accepted as is.
     */
    private int range_min = -1;
    private int range_max = -1;
    private String default_unit = "";
    /**
     * Both stop-time values are kept as strings; no parsing or format check happens when they are
     * set.
     */
    private String start_stopTime = "";
    private String stop_stopTime = "";

    public String getUuid() {
        return uuid;
    }

    /**
     * Each setter stores the reference it is given, null included, which then replaces the ""
     * default.
     */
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

    public String getLocation_type() {
        return location_type;
    }

    public void setLocation_type(String location_type) {
        this.location_type = location_type;
    }

    public String getLocation_point_prefectures() {
        return location_point_prefectures;
    }

    public void setLocation_point_prefectures(String location_point_prefectures) {
        this.location_point_prefectures = location_point_prefectures;
    }

    public String getLocation_point_city() {
        return location_point_city;
    }

    public void setLocation_point_city(String location_point_city) {
        this.location_point_city = location_point_city;
    }

    public String getLocation_point_address() {
        return location_point_address;
    }

    public void setLocation_point_address(String location_point_address) {
        this.location_point_address = location_point_address;
    }

    public String getLocation_in_out() {
        return location_in_out;
    }

    public void setLocation_in_out(String location_in_out) {
        this.location_in_out = location_in_out;
    }

    public String getLocation_detail() {
        return location_detail;
    }

    public void setLocation_detail(String location_detail) {
        this.location_detail = location_detail;
    }

    public String getAccuracy_type() {
        return accuracy_type;
    }

    public void setAccuracy_type(String accuracy_type) {
        this.accuracy_type = accuracy_type;
    }

    public int getAccuracy_value() {
        return accuracy_value;
    }

    public void setAccuracy_value(int accuracy_value) {
        this.accuracy_value = accuracy_value;
    }

    public int getMinimum_scale() {
        return minimum_scale;
    }

    public void setMinimum_scale(int minimum_scale) {
        this.minimum_scale = minimum_scale;
    }

    public int getRange_min() {
        return range_min;
    }

    public void setRange_min(int range_min) {
        this.range_min = range_min;
    }

    public int getRange_max() {
        return range_max;
    }

    public void setRange_max(int range_max) {
        this.range_max = range_max;
    }

    public String getDefault_unit() {
        return default_unit;
    }

    public void setDefault_unit(String default_unit) {
        this.default_unit = default_unit;
    }

    public String getStart_stopTime() {
        return start_stopTime;
    }

    /**
     * The parameter named start is stored into start_stopTime and is not compared with
     * stop_stopTime.
     */
    public void setStart_stopTime(String start) {
        this.start_stopTime = start;
    }

    public String getStop_stopTime() {
        return stop_stopTime;
    }

    /**
     * The parameter named stop is stored into stop_stopTime with no check against the start value.
     */
    public void setStop_stopTime(String stop) {
        this.stop_stopTime = stop;
    }
}
