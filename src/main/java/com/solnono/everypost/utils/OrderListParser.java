/*
 * Turns a JSON array of orders from the API into order records kept in the shared
 * AppData.orderDataMap, keyed by each entry's "uuid". For a uuid already in the map, the existing
 * SensorData keeps its object and only its order details are overwritten; its schedule is
 * cancelled once the order is deleted or has finished collecting. For a new uuid, an OrderDetails
 * is built, wrapped in a new SensorData and stored. Its schedule then starts unless it is already
 * in one of those two states.
 */
package com.solnono.everypost.utils;

import android.content.Context;

import com.solnono.everypost.appdata.AppData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Holds no state of its own; parse is the only entry point and works directly on
 * AppData.orderDataMap.
 */
public class OrderListParser {


    /**
     * Parses API response and generates/updates order data
     * @throws ParseException if a date field cannot be parsed
     */
    public static void parse(Context cxt, JSONArray array) throws ParseException {

        /**
         * Date converter
         * API Response:    yyyy-MM-dd HH:mm:ss zzz (UTC)
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
        // The formatter is local to each call and set to UTC so that times are read on the API's
        // UTC clock rather than the device zone. A missing date field defaults to "", which parse
        // rejects with a ParseException. That ends the whole call, while orders handled earlier in
        // the array stay stored or updated.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Parse order list
        for(int i=0; i<array.length(); i++) {

            // Check if order exists already or new one
            String oId = array.optJSONObject(i).optString("uuid");

            // The map lookup decides between updating and creating. A uuid repeated in the same
            // array is created on its first occurrence and updated by each later one, so the last
            // entry's values win.
            if(AppData.orderDataMap.containsKey(oId)) {

                // Update order details
                SensorData updateOrderData = AppData.orderDataMap.get(oId);
                // The OrderDetails is changed in place, so anything already holding this
                // SensorData sees the new values. Fields absent from the JSON are reset to the
                // defaults given here (-1 for numbers, false for flags, "" for text) rather than
                // keeping their old values.
                updateOrderData.orderD.setOrderId(oId);
                updateOrderData.orderD.setRecipeName(array.optJSONObject(i).optString("recipe", ""));
                updateOrderData.orderD.setSubmissionStartDate(sdf.parse(array.optJSONObject(i).optString("application_period_start", "")));
                updateOrderData.orderD.setSubmissionEndDate(sdf.parse(array.optJSONObject(i).optString("application_period_end", "")));
                updateOrderData.orderD.setDataQueryStartDate(sdf.parse(array.optJSONObject(i).optString("collection_period_start", "")));
                updateOrderData.orderD.setDataQueryEndDate(sdf.parse(array.optJSONObject(i).optString("collection_period_end", "")));
                updateOrderData.orderD.setFarmStatus(array.optJSONObject(i).optString("farm_status", ""));
                updateOrderData.orderD.setRecipeStatus(array.optJSONObject(i).optString("recipe_status", ""));
                updateOrderData.orderD.setEventTrigger(array.optJSONObject(i).optString("event_trigger", ""));
                updateOrderData.orderD.setTimeInterval(array.optJSONObject(i).optInt("time_interval", -1));
                updateOrderData.orderD.setTimeUnit(array.optJSONObject(i).optString("time_unit", ""));
                updateOrderData.orderD.setTimePermissibleRange(array.optJSONObject(i).optInt("time_permissible_range", -1));
                updateOrderData.orderD.setTimePermissibleRangeUnit(array.optJSONObject(i).optString("time_permissible_range_unit", ""));
                updateOrderData.orderD.setUpdateDate(sdf.parse(array.optJSONObject(i).optString("updated_at", "")));
                // Unlike the other dates, deleted_at is stored as its raw string, so an absent
                // value gives "" here instead of a ParseException.
                updateOrderData.orderD.setDeleteDate(array.optJSONObject(i).optString("deleted_at", ""));
                updateOrderData.orderD.setMismatched(array.optJSONObject(i).optBoolean("mismatched", false));
                updateOrderData.orderD.setOrderDisabled(array.optJSONObject(i).optBoolean("order_disabled", false));
                updateOrderData.orderD.setPointSupplyEnabled(array.optJSONObject(i).optBoolean("point_supply_enabled", false));
                updateOrderData.orderD.setMaximumGainPoint(array.optJSONObject(i).optDouble("maxmum_gain_point", -1));
                updateOrderData.orderD.setMaximumPostCount(array.optJSONObject(i).optInt("maximum_posts", -1));

                // Update sensor list
                Map<String, String> sensorUIDs = new HashMap<String, String>();
                // The sensor list is rebuilt from scratch and replaces the old map. Each entry's
                // "uuid" becomes a key with value "0", so duplicate uuids collapse into one, and
                // an entry without a uuid is stored under " ".
                JSONArray sensorUIDsJSONArray = array.optJSONObject(i).optJSONArray("sensor_uuids");
                for (int j = 0; j < sensorUIDsJSONArray.length(); j++)
                    sensorUIDs.put(sensorUIDsJSONArray.optJSONObject(j).optString("uuid", " "), "0");
                updateOrderData.orderD.setSensorIdList(sensorUIDs);


                // Get state of order
                OrderDetails.OrderState state = updateOrderData.orderD.getSetState();

                // Only these two states act on the schedule here. An existing order that stays in
                // any other state keeps whatever schedule it already has, because this branch
                // never starts one.
                if (state == OrderDetails.OrderState.DeletedState || state == OrderDetails.OrderState.EndCollectingState) {
                    updateOrderData.orderD.cancelSchedule();
                }

            } else {

                // Create new order
                OrderDetails orderD = new OrderDetails(cxt);
                // Same JSON keys and defaults as the update branch. When a key is added or
                // renamed, both branches must change together or new and updated orders will
                // differ.
                orderD.setOrderId(oId);
                orderD.setRecipeName(array.optJSONObject(i).optString("recipe", ""));
                orderD.setSubmissionStartDate(sdf.parse(array.optJSONObject(i).optString("application_period_start", "")));
                orderD.setSubmissionEndDate(sdf.parse(array.optJSONObject(i).optString("application_period_end", "")));
                orderD.setDataQueryStartDate(sdf.parse(array.optJSONObject(i).optString("collection_period_start", "")));
                orderD.setDataQueryEndDate(sdf.parse(array.optJSONObject(i).optString("collection_period_end", "")));
                orderD.setFarmStatus(array.optJSONObject(i).optString("farm_status", ""));
                orderD.setRecipeStatus(array.optJSONObject(i).optString("recipe_status", ""));
                orderD.setEventTrigger(array.optJSONObject(i).optString("event_trigger", ""));
                orderD.setTimeInterval(array.optJSONObject(i).optInt("time_interval", -1));
                orderD.setTimeUnit(array.optJSONObject(i).optString("time_unit", ""));
                orderD.setTimePermissibleRange(array.optJSONObject(i).optInt("time_permissible_range", -1));
                orderD.setTimePermissibleRangeUnit(array.optJSONObject(i).optString("time_permissible_range_unit", ""));
                orderD.setUpdateDate(sdf.parse(array.optJSONObject(i).optString("updated_at", "")));
                orderD.setDeleteDate(array.optJSONObject(i).optString("deleted_at", ""));
                orderD.setMismatched(array.optJSONObject(i).optBoolean("mismatched", false));
                orderD.setOrderDisabled(array.optJSONObject(i).optBoolean("order_disabled", false));
                orderD.setPointSupplyEnabled(array.optJSONObject(i).optBoolean("point_supply_enabled", false));
                orderD.setMaximumGainPoint(array.optJSONObject(i).optDouble("maxmum_gain_point", -1));
                orderD.setMaximumPostCount(array.optJSONObject(i).optInt("maximum_posts", -1));

                // Get sensor list
                Map<String, String> sensorUIDs = new HashMap<String, String>();
                JSONArray sensorUIDsJSONArray = array.optJSONObject(i).optJSONArray("sensor_uuids");
                for (int j = 0; j < sensorUIDsJSONArray.length(); j++)
                    sensorUIDs.put(sensorUIDsJSONArray.optJSONObject(j).optString("uuid", " "), "0");
                orderD.setSensorIdList(sensorUIDs);

                // Enable creation of sensors on schedule
                orderD.isFirstTime = true;

                // The state is read only after every field, the sensor list and isFirstTime are
                // set, so it is taken from this entry's own data.
                OrderDetails.OrderState state = orderD.getSetState();

                // Create SensorData and add to AppData Map
                SensorData SensorD = new SensorData(cxt, orderD);
                // The SensorData is put in the map before the schedule starts. startSchedule is
                // then reached through that map entry, which holds this same orderD.
                AppData.orderDataMap.put(oId, SensorD);

                // Unless state: DeletedState or EndCollectingState
                if(state != OrderDetails.OrderState.DeletedState && state != OrderDetails.OrderState.EndCollectingState) {
                    // Start the schedule to create sensors and gather data
                    AppData.orderDataMap.get(oId).orderD.startSchedule();
                }

            }

        }

    }

}
