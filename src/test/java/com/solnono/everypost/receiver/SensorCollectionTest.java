/*
 * Tests the sensor-collection cycle through Robolectric shadows and the backend's JSON state.
 * startOrders adds fake accelerometer and light sensors, signs in, launches home and waits until
 * ORDER is known and has a pending alarm. fire() finds an order's live alarm by its
 * "Schedule_OrderID" extra, fires it through the AlarmManager shadow and settles. The tests feed
 * sensor events and GPS fixes through the shadows and read the results from backend.state(): the
 * "harvests" array holds every stored post and already has three before any test sends. The home
 * field is set by startOrders, so each test calls it, directly or through
 * startWifiOrderWithThreeSensors, before using the location or Wi-Fi shadows.
 */
package com.solnono.everypost.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;

import com.solnono.everypost.AppHarness;
import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnGetPostCount;
import com.solnono.everypost.volleyrequester.GetPostCountRequester;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Sensor collection: each order's alarm reaches SensorReceiver, and SensorData sends. */
public class SensorCollectionTest extends AppHarness {

    /**
     * Key of the order in backend.state()'s "orders" object, and the value alarmOf matches against
     * the alarm intent's "Schedule_OrderID" extra.
     */
    private static final String ORDER = "order-collect-1";

    /**
     * Assigned by startOrders; the LocationManager and WifiManager shadows are reached through it,
     * so it is null until a test has called that helper.
     */
    private Activity home;

    @Test
    public void collectingOrderSendsOneHarvestAndSetsTheNextAlarm() throws Exception {
        // one-second send times, so that the alarm comes due within the test
        backend.state().getJSONObject("orders").getJSONObject(ORDER).put("time_interval", 1).put("time_unit", "s");
        startOrders();
        // the first run only sets up; the next one reads and sends
        fire(ORDER);
        ScheduledAlarm due = alarmOf(ORDER);
        // The loop compares triggerAtTime with the wall clock, so with a 1-second interval it
        // sleeps in 20 ms steps for about a second before the second fire.
        while (System.currentTimeMillis() <= due.triggerAtTime) {
            Thread.sleep(20);
        }
        fire(ORDER);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.5);
        fix.setLongitude(138.25);
        fix.setAltitude(15);
        // two fixes within the query minute, before the readings: the harvest takes one
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        giveReadings();
        // The state starts with three harvests, so a length of 4 means exactly one new post was
        // stored.
        waitFor(() -> harvests().length() == 4);

        JSONArray harvest = harvests().getJSONObject(3).getJSONArray("harvest");
        assertEquals(3, harvest.length());
        StringBuilder sent = new StringBuilder();
        for (int i = 0; i < harvest.length(); i++) {
            JSONObject data = harvest.getJSONObject(i).getJSONObject("data");
            // The timestamp changes on every run, so only its yyyy/MM/dd HH:mm:ss shape is checked
            // before it is removed from the comparison.
            assertTrue(data.getString("at").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            data.remove("at");
            // Each line is the sensor uuid followed by its data JSON; replacing "\/" with "/"
            // undoes org.json's escaping so the unit "m/s^2" compares literally.
            sent.append(harvest.getJSONObject(i).getString("sensor_uuid")).append(data.toString().replace("\\/", "/")).append('\n');
        }
        // contains() is used because the order of the three entries within the harvest is not
        // asserted.
        assertTrue(sent.toString(), sent.toString().contains("sensor-0001-accel{\"values\":[0.5,0.25,9.75],\"unit\":\"m/s^2\",\"memo\":\"\"}\n"));
        assertTrue(sent.toString(), sent.toString().contains("sensor-0001-light{\"value\":820,\"unit\":\"lx\",\"memo\":\"\"}\n"));
        assertTrue(sent.toString(), sent.toString().contains("sensor-0001-gps{\"location\":[34.5,138.25],\"elevation\":15,\"unit\":\"degree\",\"datum\":\"WGS84\",\"memo\":\"\"}\n"));
        // The test expects the order to have a pending alarm again once the send is done.
        waitFor(() -> alarmOf(ORDER) != null);

        // A one-element array lets the anonymous delegate write the result; -1 marks "no reply
        // yet", which the waitFor below polls on.
        final int[] posts = {-1};
        GetPostCountRequester requester = new GetPostCountRequester(home);
        requester.setDelegate(new OnGetPostCount() {
            @Override
            public void onGetPostCountResult(LinkedHashMap<String, Integer> perDay) {
                // Sums the per-day counts, so the total does not depend on how many days the
                // stored harvests span.
                posts[0] = perDay.values().stream().mapToInt(Integer::intValue).sum();
            }

            @Override
            public void onGetPostCountError() {
            }
        });
        requester.response_getPostCount("user-0001", "password1", ORDER);
        waitFor(() -> posts[0] >= 0);
        // Four: the three harvests the state starts with plus the one sent in this test.
        assertEquals(4, posts[0]);
    }

    @Test
    public void incompleteHarvestIsSentWithWhatItHasAfterTheMinute() throws Exception {
        startOrders();
        fire(ORDER);
        // Reference time for the bounds below: the forced send must arrive no earlier than 60 s
        // and no later than 90 s after it.
        long fired = System.currentTimeMillis();
        fire(ORDER);
        giveReadings();
        settle();
        // no fix: the harvest lacks its GPS entry and waits for SensorData's one-minute Timer
        assertEquals(3, harvests().length());
        // Each pass gives the harness a waitFor round and then sleeps 100 ms, failing as soon as
        // 90 s pass without a fourth harvest.
        while (harvests().length() == 3) {
            assertTrue("no forced send", System.currentTimeMillis() < fired + 90000);
            waitFor(() -> true);
            Thread.sleep(100);
        }
        assertTrue(System.currentTimeMillis() >= fired + 60000);
        JSONArray harvest = harvests().getJSONObject(3).getJSONArray("harvest");
        // Two entries, one each for the accelerometer and light readings given above.
        assertEquals(2, harvest.length());
        assertTrue(harvest.toString(), harvest.toString().contains("sensor-0001-accel") && harvest.toString().contains("sensor-0001-light"));
        waitFor(() -> alarmOf(ORDER) != null);
    }

    @Test
    public void wifiOrderRunsItsCycleAndKeepsItsSchedule() throws Exception {
        startWifiOrderWithThreeSensors();
        fire("order-collect-2");
        // Only checks that a pending alarm for order-collect-2 still exists after one fire.
        assertNotNull(alarmOf("order-collect-2"));
    }

    @Test
    public void directionIsSentFromTrueNorthWhereTheFixIs() throws Exception {
        backend.state().getJSONObject("orders").getJSONObject(ORDER).put("sensor_uuids",
                new JSONArray().put(new JSONObject().put("uuid", "sensor-0001-direction")));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // startOrders adds only the accelerometer and light sensors, and this test also sends
        // magnetic-field events, so a magnetometer is added here.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        startOrders();
        fire(ORDER);
        fire(ORDER);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.5);
        fix.setLongitude(138.25);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // the phone lies flat, its top towards magnetic north
        waitFor(() -> shadowOf(sensors).getListeners().size() > 0);
        // Gravity along +z means the screen faces up. The field's horizontal part lies along +y,
        // the top edge, so the magnetic azimuth is 0. The sent value should then equal the
        // declination alone.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0f, 0f, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {0f, 22f, -40f}).build());
        waitFor(() -> harvests().length() == 4);

        JSONObject data = harvests().getJSONObject(3).getJSONArray("harvest").getJSONObject(0).getJSONObject("data");
        // Arguments are latitude, longitude, altitude in metres and time in milliseconds. The
        // altitude is 0 because this fix sets none.
        float declination = new GeomagneticField(34.5f, 138.25f, 0f, System.currentTimeMillis()).getDeclination();
        assertTrue(declination < -5); // magnetic north lies west of true north there
        assertEquals("true", data.getString("north"));
        // With a magnetic azimuth of 0, the true heading equals the declination. The tolerance is
        // 0.001 degree.
        assertEquals(declination, data.getDouble("value"), 0.001);
    }

    @Test
    public void orderWithAnUnknownTimeUnitGetsNoNextAlarm() throws Exception {
        backend.state().getJSONObject("orders").getJSONObject(ORDER).put("time_unit", "week");
        startOrders();
        fire(ORDER); // the first run schedules the next send, but "week" names no interval
        assertNull(alarmOf(ORDER));
        // order-collect-2 keeps its alarm, so the missing one comes from ORDER's time unit and not
        // from scheduling failing in general.
        assertNotNull(alarmOf("order-collect-2"));
    }

    @Test
    public void wifiOrderWithGpsOffKeepsItsOtherSensorsAndCancellingReleasesThem() throws Exception {
        startWifiOrderWithThreeSensors();
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        fire("order-collect-2"); // asks to turn GPS on
        fire("order-collect-2"); // GPS still off: only the GPS sensor is dropped
        // The test expects exactly one sensor listener and one Wi-Fi scan receiver to remain
        // registered while GPS is off.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        assertEquals(1, scanReceivers());

        // the server refuses the account while location is not allowed: every order's schedule is cancelled
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // BackendServer's user() compares this stored password, so every request the app sends
        // with the old one now gets code -2.
        backend.state().getJSONObject("users").getJSONObject("user-0001").put("password", "changed");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(home.findViewById(R.id.refreshOrderListLayout), "mListener")).onRefresh();
        settle();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(0, scanReceivers());
    }

    @Test
    public void gpsOffAsksOnceAndTheButtonOpensTheLocationSettings() {
        startOrders();
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Dialogs shown earlier stay in ShadowDialog's list, so the assertion counts only the
        // dialogs added by the two fires below.
        int shown = ShadowDialog.getShownDialogs().size();
        fire(ORDER);
        fire("order-wait-1"); // a waiting order checks GPS too
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work run before the started activity is read.
        waitFor(() -> true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void ordersNotCollectingSendNothingAndOnlyEndedOrDeletedOnesStop() throws Exception {
        startOrders();
        assertNull(alarmOf("order-ended-1"));
        // Each order is fired twice, so a second run of a waiting or suspended order must also
        // leave an alarm pending.
        for (String order : new String[] {"order-wait-1", "order-suspend-1", "order-wait-1", "order-suspend-1"}) {
            fire(order);
            assertNotNull(order, alarmOf(order));
        }
        // No location listener is registered, so neither order started reading GPS.
        assertTrue(shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        // Marks the order deleted directly in the state, the way delete_order would, so the next
        // fire must drop its alarm.
        backend.state().getJSONObject("orders").getJSONObject("order-suspend-1").put("deleted_at", "2026-01-01 00:00:00 UTC");
        fire("order-suspend-1");
        assertNull(alarmOf("order-suspend-1"));
        // Still only the three harvests the state starts with: none of these orders sent anything.
        assertEquals(3, harvests().length());
    }

    /** A third sensor on the Wi-Fi order: its clean-up then removes the first of three while walking them. */
    private void startWifiOrderWithThreeSensors() throws Exception {
        // Appends the accelerometer to order-collect-2's sensor list, which gives it the three
        // sensors named in the helper's doc.
        backend.state().getJSONObject("orders").getJSONObject("order-collect-2").getJSONArray("sensor_uuids")
                .put(new JSONObject().put("uuid", "sensor-0001-accel"));
        startOrders();
        // Sets empty Wi-Fi scan results. This must come after startOrders because the WifiManager
        // is looked up through home.
        shadowOf((WifiManager) home.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
    }

    /** Signs in as the registered device and lets the order list schedule the seed's orders. */
    private void startOrders() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Only these two sensors exist in the shadow SensorManager unless a test adds more, as the
        // direction test does.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        signInRegisteredDevice();
        home = launch();
        // Both conditions are awaited so that the first fire(ORDER) finds an alarm;
        // AppData.orderDataMap is read statically.
        waitFor(() -> AppData.orderDataMap.containsKey(ORDER) && alarmOf(ORDER) != null);
    }

    /** Accelerometer and light readings, once the order's cycle listens for them. */
    private void giveReadings() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Events sent while no listener is registered reach nobody, so this waits for the cycle to
        // register one first.
        waitFor(() -> shadowOf(sensors).getListeners().size() > 0);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0.5f, 0.25f, 9.75f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[] {820f}).build());
    }

    /** Fires the order's alarm as Android would, and lets its cycle run. */
    private void fire(String order) {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarmOf(order));
        settle();
    }

    /** The order's pending alarm, or null. */
    private ScheduledAlarm alarmOf(String order) {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms whose PendingIntent is cancelled are skipped, so a stopped order reads as
            // null. When several alarms match, the first live one in the list is used.
            if (!shadowOf(alarm.operation).isCanceled()
                    && order.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("Schedule_OrderID"))) {
                return alarm;
            }
        }
        return null;
    }

    /** Receivers registered for Wi-Fi scan results. */
    private long scanReceivers() {
        // Counts receivers across the whole application whose filter includes the scan-results
        // action.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).count();
    }

    private static JSONArray harvests() {
        // optJSONArray gives null if the state has no "harvests" array.
        return backend.state().optJSONArray("harvests");
    }
}
