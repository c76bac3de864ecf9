/*
 * Holds process-wide state in static fields: device and owner details, order data keyed by order
 * ID, sensor states, and the backend endpoint URLs built from one base URL. Callers read and write
 * these fields directly. Two helpers build a progress dialog the user cannot cancel and report
 * whether the device has a connected network.
 */
package com.solnono.everypost.appdata;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solnono.everypost.R;
import com.solnono.everypost.utils.AvailableSensors;
import com.solnono.everypost.utils.OwnerFields;
import com.solnono.everypost.utils.SensorData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppData
{
    /**
     * The two request codes differ, so permission results for device ID and for location can be
     * told apart.
     */
    public final static int MY_PERMISSIONS_REQUEST_READ_DEVICE_ID = 395;
    public final static int MY_PERMISSIONS_REQUEST_LOCATION = 396;

    // device attributes
    public static String advertisingID = "";
    public static boolean gpsPermissionAsked = false;
    public static AvailableSensors sensors = new AvailableSensors();

    // Order bundle data map
    //      key: Order ID, value: SensorData of the order
    public static LinkedHashMap<String, SensorData> orderDataMap = new LinkedHashMap<>();
    // sensor information:   key: SensorID, value: Sensor active state
    public static Map<String, String> sensorStateMap = new HashMap<String, String>();

    // Last query time
    public static long queryTimeMillis = 0;
    
    // user details
    public static String device_ID = "";
    public static String device_Model = "";
    public static String device_Manufacturer = "";
    public static String device_name = "";
    public static String farm_name = "";
    public static String device_token = "";

    public static String ownerID = "";
    public static int realOwnerID = -1;
    public static String app_device_ID = "";

    // fields
    public static ArrayList<OwnerFields> ownerDetails = null;

    // The backend; the system property everypost.base_url points it elsewhere (tests, local runs).
    public static String BASE_URL = System.getProperty("everypost.base_url", "https://api.postservice.example:8001/");

    /**
     * Each endpoint string is joined to BASE_URL once, when the class initializes. Assigning
     * BASE_URL later leaves these strings unchanged, so the system property must be set before
     * AppData is first used.
     */
    public static String URL_LOGIN = BASE_URL+"auth_user";
    public static String URL_GET_OWNER = BASE_URL+"get_owner";
    public static String URL_GET_OWNER_ID = BASE_URL+"get_owner_id";
    public static String URL_UPDATE_OWNER = BASE_URL+"update_owner";
    public static String URL_GET_FARM_OWNER_WITH_PROFILE = BASE_URL+"get_farm_owner";
    public static String URL_GET_DEVICE_WITH_PROFILE = BASE_URL+"get_device";
    public static String URL_ADD_DEVICE_TOKEN = BASE_URL+"add_device_token";
    public static String URL_CREATE_DEVICE_WITH_PROFILE = BASE_URL+"create_device";
    public static String URL_CREATE_FARM_OWNER_WITH_PROFILE = BASE_URL+"create_farm_owner";

    public static String URL_UPDATE_DEVICE_INFO = BASE_URL+"update_device_info";
    public static String URL_GET_DEVICE_INFO = BASE_URL+"get_device_info";

    // user settings
    public static String URL_GET_USER = BASE_URL+"get_user";
    public static String URL_UPDATE_USER = BASE_URL+"update_user";

    // notification settings
    public static String URL_GET_NOTIFICATION_SETTING = BASE_URL+"get_notification_setting";
    /**
     * The path is sent exactly as spelled here, so it must match the server's route character for
     * character.
     */
    public static String URL_ON_UPDATE_NOTIFICATION_SETTING = BASE_URL + "upadate_notification_setting";

    // sensor settings
    public static String URL_GET_SENSORS = BASE_URL+"get_sensors";
    public static String URL_UPDATE_SENSOR = BASE_URL+"update_sensor";

    // auto rececive status
    public static String URL_GET_AUTO_CONFIRM = BASE_URL+"get_auto_accept_order_setting";
    public static String URL_UPDATE_AUTO_CONFIRM = BASE_URL+"update_auto_accept_order_setting";

    // orders
    public static String URL_GET_ORDER_LIST = BASE_URL + "get_order_list_with_entry";
    public static String URL_GET_ORDER = BASE_URL + "get_order";
    public static String URL_GET_PREFECTURES = BASE_URL + "get_prefectures";
    public static String URL_UPDATE_ORDER_SHARED_SECRET = BASE_URL + "update_order_shared_secret";
    public static String URL_UPDATE_ORDER = BASE_URL + "update_order";
    public static String URL_DELETE_ORDER = BASE_URL+"delete_order";

    /**
     * Messages are sent to this endpoint, which like the others carries whatever base URL was in
     * force at class initialization.
     */
    public static String URL_SEND_MESSAGE = BASE_URL+"put_message";

    // get post count of an order

    public static String URL_GET_POSTCOUNT = BASE_URL+"get_real_requests";

    public static ProgressDialog getPDialog(Context con)
    {
        // The back button cannot cancel the dialog, so the caller must show it and dismiss it
        // itself.
        ProgressDialog pDialog = new ProgressDialog(con);
        pDialog.setMessage(con.getString(R.string.please_wait_message));
        pDialog.setCancelable(false);

        return pDialog;
    }

    /* Check Internet Connection */
    public static boolean internetOnline(Context c)
    {
        // A null context reports offline instead of throwing.
        if (c != null)
        {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, and that also counts as
            // offline.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            // check if there is internet connectivity
            return (networkInfo != null && networkInfo.isConnected());
        }

        return false;
    }
}
