/*
 * Covers RegisterDeviceActivity as the launcher opens it after a login: fetching the push token
 * through RegistrationIntentService, registering a listed device or a new one, and naming a device
 * when the phone-state permission is denied. Tests store a signed-in session with signIn and
 * launch. Robolectric only records started services, so runStartedService runs the service by
 * hand. Each test then checks the session, the AppData statics and the backend's state.
 * assertHomeOpensWith gathers the checks that the two successful registration paths share.
 */
package com.solnono.everypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.solnono.everypost.activities.HomeActivity;
import com.solnono.everypost.activities.RegisterDeviceActivity;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.push_notification.RegistrationIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The push token and device registration, from the launcher after a login. */
public class RegisterDeviceTest extends AppHarness {

    @Test
    public void thePushTokenComesFromInstanceId() throws Exception {
        launchSignedIn();
        // The service must run before the token can be compared; runStartedService returns only
        // once device_token is non-empty.
        runStartedService();

        // The expected value is asked of InstanceID with the same google_app_id sender and "GCM"
        // scope, so the test holds only if the service stores exactly that token.
        assertEquals(InstanceID.getInstance(app).getToken(app.getString(R.string.google_app_id), "GCM", null),
                AppData.device_token);
    }

    @Test
    public void choosingAListedDeviceRegistersItAndOpensHome() throws Exception {
        // one sensor comes without its no-receive window; it reads as one with no times set
        backend.state().getJSONObject("devices").getJSONObject(DEVICE).getJSONArray("sensor_list")
                .getJSONObject(1).remove("recieve_window_time");
        RegisterDeviceActivity activity = launchSignedIn();
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.lv_registered_device);
        // The seed lists two devices for the account; waiting on the row count covers the
        // asynchronous list load.
        waitFor(() -> rows.getChildCount() == 2);
        // screenText searches the activity's views, so a device name from the seed must appear in
        // the list.
        assertTrue(screenText(activity).contains("Farm phone"));

        activity.findViewById(R.id.tv_alreadyRegistered).performClick();
        // Tapping tv_alreadyRegistered before a row is chosen shows select_device_request and
        // registers nothing.
        assertEquals(app.getString(R.string.select_device_request), ShadowToast.getTextOfLatestToast());

        // The token is fetched before the choice, so that a token exists to be sent with the
        // registration, which assertHomeOpensWith checks on the server.
        runStartedService();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are matched by their uuid text rather than by position, so the test does not
            // depend on the list's order.
            if (((TextView) rows.getChildAt(i).findViewById(R.id.tv_device_uuid)).getText().toString().equals(DEVICE)) {
                rows.getChildAt(i).performClick();
            }
        }
        activity.findViewById(R.id.tv_alreadyRegistered).performClick();

        assertHomeOpensWith(DEVICE);
        // update_device_info sent the phone's own sensors
        JSONArray sensors = backend.state().getJSONObject("devices").getJSONObject(DEVICE).getJSONArray("sensor_list");
        // Each sensor that the server holds is compared with the phone's own availability; the
        // sensor name is the assertion message, so a failure names the sensor that differs.
        for (int i = 0; i < sensors.length(); i++) {
            JSONObject sensor = sensors.getJSONObject(i);
            assertEquals(sensor.getString("name"), AppData.sensors.getAvailabilityOfSensor(sensor.getString("name")),
                    sensor.getBoolean("enabled"));
        }
    }

    @Test
    public void theNewDeviceButtonCreatesADeviceAndOpensHome() throws Exception {
        RegisterDeviceActivity activity = launchSignedIn();
        runStartedService();
        // The token service has already run, so the new device is created with a token to store.
        activity.findViewById(R.id.tv_new_register).performClick();

        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The created device's id is unknown in advance, so it is read from the session and then
        // looked up on the server.
        String created = new SessionManagement(app).getAppDeviceID();
        assertEquals("user-0001", backend.state().getJSONObject("devices").getJSONObject(created).getString("user"));
        assertHomeOpensWith(created);
    }

    @Test
    public void aDeviceCreatedBeforeThePhonePermissionIsAnsweredGetsThePhoneName() throws Exception {
        // With READ_PHONE_STATE denied and device_name cleared, the app has no device name yet
        // when the new device is created.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        AppData.device_name = null;
        signIn();
        // as FragmentLogin opens it for a new farm owner
        Robolectric.buildActivity(RegisterDeviceActivity.class,
                new Intent(app, RegisterDeviceActivity.class).putExtra("new", "true")).setup();
        // settle lets the creation request and its reply finish before the stored name is read.
        settle();

        // The expected name is Build.MANUFACTURER and Build.MODEL joined by a single space.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, backend.state().getJSONObject("devices")
                .getJSONObject(AppData.app_device_ID).getString("device_name"));
    }

    /** The session a good login leaves for the seed's first account. */
    private void signIn() {
        // Stores the same state that a good login for the seed's first account leaves: the
        // contract accepted, a login session with user id, mail and password, and the farm owner
        // id.
        SessionManagement session = new SessionManagement(app);
        session.setIfContractAccepted(true);
        session.createLogInSession("user-0001", "farmer@example.com", "password1");
        session.setOwnerID("farm-owner-0001");
    }

    /** After a good login the launcher opens RegisterDeviceActivity. */
    private RegisterDeviceActivity launchSignedIn() {
        signIn();
        return (RegisterDeviceActivity) launch();
    }

    /** Runs the service the activity started, as Android runs a started IntentService. */
    private void runStartedService() {
        // getNextStartedService takes the intent that the activity queued; startCommand with flags
        // 0 and start id 1 calls onStartCommand, which for an IntentService hands the intent to
        // its worker.
        Robolectric.buildService(RegistrationIntentService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        waitFor(() -> !AppData.device_token.isEmpty());
    }

    /** HomeActivity is asked for, with the device in the session and the push token kept on the server. */
    private void assertHomeOpensWith(String device) throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // checked only once.
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(device, new SessionManagement(app).getAppDeviceID());
        // The token on the device's server record must equal the one the app holds, so
        // registration must have sent it.
        assertEquals(AppData.device_token,
                backend.state().getJSONObject("devices").getJSONObject(device).getString("token"));
    }
}
