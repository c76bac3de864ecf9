/*
 * Keeps the login session and order and sensor values in a private SharedPreferences file, and
 * sends the user to the right screen based on what is stored. Each setter opens a fresh editor in
 * the shared editor field and writes it back, mostly with apply, which is asynchronous, but with
 * commit for the order list and for logout. checkLogin reads the login flag and stored IDs to
 * choose between the register, device-registration and home activities. Per-order and per-sensor
 * values are stored under a key prefix followed by the ID, which is how removeAllOrderData finds
 * them by substring.
 */
package com.solnono.everypost.appdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solnono.everypost.activities.HomeActivity;
import com.solnono.everypost.activities.RegisterDeviceActivity;
import com.solnono.everypost.login.activity.RegisterActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SessionManagement
{
    // Shared Preferences reference
    SharedPreferences pref;

    // Editor reference for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_NAME = "EveryPostPref_tmp";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";

    // Login and user IDs (make variable public to access from outside)
    public static final String KEY_LOGIN_ID = "login_id";
    public static final String KEY_UID = "user_id";
    public static final String KEY_OWNER_ID = "owner_id";

    // Order lists (Strings)
    public static final String KEY_ORDERLIST = "Order_List";
    /**
     * Holds the last update time as a 14-digit yyyyMMddHHmmss string.
     */
    public static final String KEY_LAST_ORDER_UPDATE = "last_order_update";

    // Password (make variable public to access from outside)
    public static final String KEY_PSWD = "pswd";

    // Register APP device ID make variable public to access from outside)
    public static final String KEY_APP_DEVICE_ID = "app_device_id";

    /* Sensor status (List of Key rings) */
    public static final String KEY_SENSORS = "sensors";
    /**
     * These are prefixes: the full key is the prefix followed by a sensor or order ID, for example
     * "steps_" + id.
     */
    public static final String KEY_SENSOR_NAME = "sensor_name_";
    public static final String KEY_SENSOR = "sensor_";
    public static final String KEY_STEP = "steps_";
    public static final String KEY_ORDER_POSTCOUNT = "post_count_";

    public static final String KEY_CONTRACT_ACCEPTED = "contract_accepted";
    
    // Constructor
    public SessionManagement(Context context)
    {
        this._context = context;
        // Every instance opens the same named file, so values written through one instance are
        // seen by the others in the process.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
    }

    public boolean getIfContractAccepted()
    {
        return pref.getBoolean(KEY_CONTRACT_ACCEPTED, false);
    }

    public void setIfContractAccepted(boolean state)
    {
        editor = pref.edit();
        editor.putBoolean(KEY_CONTRACT_ACCEPTED, state);
        editor.apply();
    }

    /* Save login session */
    public void createLogInSession(String user_id, String loginId, String password)
    {
        editor = pref.edit();

        // Setting IS_LOGIN makes isLoggedIn, and so checkLogin, treat the user as logged in; the
        // owner ID is stored separately by setOwnerID.
        editor.putBoolean(IS_LOGIN, true);

        editor.putString(KEY_UID, user_id);
        editor.putString(KEY_LOGIN_ID, loginId);
        editor.putString(KEY_PSWD, password);

        editor.apply();
    }

    public void setUserID(String id)
    {
        editor = pref.edit();
        editor.putString(KEY_UID, id);

        editor.apply();
    }

    public void setOwnerID(String id)
    {
        editor = pref.edit();
        editor.putString(KEY_OWNER_ID, id);
        editor.apply();
    }

    public void setOrders(String value)
    {
        editor = pref.edit();
        editor.putString(KEY_ORDERLIST, value);

        // commit writes synchronously, so the order list is stored when this returns, unlike the
        // apply calls elsewhere.
        editor.commit();
    }

    public void setLastOrderListUpdate(Date value)
    {
        // Precision is to the second only: milliseconds are dropped, so a value read back through
        // getLastOrderUpdate can be up to a second earlier than the one saved.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

        editor = pref.edit();
        editor.putString(KEY_LAST_ORDER_UPDATE, formatter.format(value));
        editor.apply();
    }

    // application device
    public void setAppDeviceID(String id)
    {
        editor = pref.edit();
        editor.putString(KEY_APP_DEVICE_ID, id);

        editor.apply();
    }

    /**
     * Check login method will check user login status
     * If false it will redirect user to login page
     * Else it redirects to device registration or the home screen
     */
    public void checkLogin()
    {
        // Check login status
        if (!this.isLoggedIn())
        {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, RegisterActivity.class);

            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK lets startActivity work when _context is not an Activity; CLEAR_TOP closes
            // the activities above an existing instance of the target in the task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Staring Login Activity
            _context.startActivity(i);
        }else{

            // A logged-in user still goes back to registration unless both the user ID and the
            // owner ID are stored; only then does the app device ID decide between device
            // registration and home.
            if (getUserID() != null && getOwnerID() != null  && getOwnerID() != null)
            {
                // check for the device registration
                if (getAppDeviceID() == null)
                {
                    // goto device registration page
                    Intent i = new Intent(_context, RegisterDeviceActivity.class);

                    // Closing all the Activities
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Starting device registration Activity
                    _context.startActivity(i);
                }else{
                    // Otherwise redirect to Home Screen
                    Intent i = new Intent(_context, HomeActivity.class);

                    // Closing all the Activities
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Starting Home Activity
                    _context.startActivity(i);
                }
            }else{
                Intent i = new Intent(_context, RegisterActivity.class);

                // Closing all the Activities
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Staring Login Activity
                _context.startActivity(i);
            }
        }
    }

    /**
     * Get stored session data
     */
    public HashMap<String, String> getUserDetails()
    {
        HashMap<String, String> user = new HashMap<>();
        // Missing entries are put as null values rather than left out, so the map always has these
        // three keys.
        user.put(KEY_PSWD, pref.getString(KEY_PSWD, null));
        user.put(KEY_LOGIN_ID, pref.getString(KEY_LOGIN_ID, null));
        user.put(KEY_UID, pref.getString(KEY_UID, null));

        return user;
    }

    public String getUserID()
    {
        return pref.getString(KEY_UID, null);
    }

    public String getOwnerID()
    {
        return pref.getString(KEY_OWNER_ID, null);
    }

    public String getOrders()
    {
        return pref.getString(KEY_ORDERLIST, "");
    }

    public Date getLastOrderUpdate()
    {
        // Stays null when nothing was saved, and also when the stored text fails to parse, after
        // the stack trace is printed.
        Date lastUpdate = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

        try
        {
            String tmp = pref.getString(KEY_LAST_ORDER_UPDATE, null);

            if (tmp == null)
                return lastUpdate;

            lastUpdate = formatter.parse(tmp);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        return lastUpdate;
    }

    public String getAppDeviceID()
    {
        return pref.getString(KEY_APP_DEVICE_ID, null);
    }

    /**
     * Clear session details
     */
    public void logoutUser()
    {
        // Clearing all data from Shared Preferences
        editor = pref.edit();
        // clear removes every key in this file, including contract acceptance and sensor data, not
        // only the login values; _context must be an Activity, because it is cast to call finish.
        editor.clear();
        // commit completes the clear before the login screen starts, so that screen cannot read
        // the old session.
        editor.commit();

        // After logout redirect user to Loing Activity
        Intent i = new Intent(_context, RegisterActivity.class);

        // Staring Login Activity
        _context.startActivity(i);

        ((Activity)_context).finish();
    }

    /**
     * Quick check for login
     **/
    // Get Login State
    public boolean isLoggedIn()
    {
        // Reads only the flag set by createLogInSession; the stored IDs are checked separately in
        // checkLogin.
        return pref.getBoolean(IS_LOGIN, false);
    }

    ///////// Sensor state (by sensor ID)

    private void saveSensorIDs(Set<String> v)
    {
        editor = pref.edit();
        editor.putStringSet(KEY_SENSORS, v);
        editor.apply();
    }

    /*  Map<String, String> = <Sensor ID, value> */
    public void saveSensorStatus(Map<String, String> SensorStatus)
    {
        editor = pref.edit();

        Set<String> keys = SensorStatus.keySet();
        // The ID set is written first, and getSensorStatus and getSensorName list sensors only
        // from this set. saveSensorIDs replaces the editor field, so the values below go into that
        // newer editor and are written by the apply at the end.
        saveSensorIDs(keys);

        for (String k: keys)
        {
            // Each state goes under "sensor_" + ID; IDs saved earlier but missing from this map
            // keep their old state entries.
            editor.putString(KEY_SENSOR + k, SensorStatus.get(k));
        }

        editor.apply();
    }


    private String getEachSensorState(String UUID)
    {
        // An ID with no stored state reads as an empty string.
        return pref.getString(KEY_SENSOR + UUID, "");
    }

    public Map<String, String> getSensorStatus()
    {
        Map<String, String> sens = new HashMap<>();

        Set<String> sensors = pref.getStringSet(KEY_SENSORS, null);

        if (sensors != null)
        {
            for (String s : sensors)
            {
                sens.put(s, getEachSensorState(s));
            }
        }

        return sens;
    }

    public void saveSensorName(Map<String, String> SensorName)
    {
        editor = pref.edit();

        Set<String> keys = SensorName.keySet();

        for (String k: keys)
        {
            editor.putString(KEY_SENSOR_NAME + k, SensorName.get(k));
        }

        editor.apply();
    }

    public Map<String, String> getSensorName()
    {
        Map<String, String> sens = new HashMap<>();
        // Names are returned only for IDs in the set saved by saveSensorStatus; a name saved under
        // any other ID is not listed, and a listed ID with no name maps to null.
        Set<String> sensors = pref.getStringSet(KEY_SENSORS, null);

        if (sensors != null)
        {
            for (String s : sensors)
            {
                sens.put(s, pref.getString(KEY_SENSOR_NAME + s, null));
            }
        }

        return sens;
    }

    // ------------  order steps
    public void saveOrderStepCount(String id, int steps)
    {
        editor = pref.edit();
        editor.putInt(KEY_STEP + id, steps);
        editor.apply();
    }

    public int getOrderStepCount(String id)
    {
        // Defaults to 0 for an order with no stored count.
        return pref.getInt(KEY_STEP+id, 0);
    }

    public void deleteOrderStepCount(String id)
    {
        editor = pref.edit();
        editor.remove(KEY_STEP + id);
        editor.apply();
    }

    // --------- post count
    public void saveOrderPostCount(String id, String v)
    {
        editor = pref.edit();
        editor.putString(KEY_ORDER_POSTCOUNT + id, v);
        editor.apply();
    }

    public String getOrderPostCount(String id)
    {
        // Defaults to an empty string when no count is stored.
        return pref.getString(KEY_ORDER_POSTCOUNT+id, "");
    }

    public void removeOrderPostCount(String id)
    {
        editor = pref.edit();
        editor.remove(KEY_ORDER_POSTCOUNT + id);
        editor.apply();
    }

    // order related data....
    public void removeAllOrderData()
    {
        editor = pref.edit();

        Set<String> keys = pref.getAll().keySet();

        for (String s: keys)
        {
            // Matching is by substring, not prefix: "sensor_" also matches every "sensor_name_"
            // key. Keys such as login_id, owner_id, app_device_id, contract_accepted, IsLoggedIn
            // and last_order_update match none of these strings and are kept.
            if (   s.contains(KEY_ORDER_POSTCOUNT) ||
                    s.contains(KEY_STEP) ||
                    s.contains(KEY_SENSOR_NAME) ||
                    s.contains(KEY_SENSORS) ||
                    s.contains(KEY_SENSOR) ||
                    s.contains(KEY_ORDERLIST))
            {
                editor.remove(s);
            }
        }

        editor.apply();
    }
}
