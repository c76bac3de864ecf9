/*
 * Exercises HomeActivity's settings end to end against the backend's state: the settings menu and
 * its web pages, device and sensor settings, the account, notification and auto-approval switches,
 * the owner profile opened from the options menu, and logout. Most tests start from openSettings
 * and drive views through the home field. tap and back move between screens, and tap waits until
 * home_container holds a different fragment. The user, device and gps helpers read the server's
 * records straight from backend.state(). waitForServer polls until the state matches and the app
 * has handled its replies, so assertions do not race the asynchronous requests. Tests that need a
 * reply to land after navigation hold the backend's monitor while they tap.
 */
package com.solnono.everypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solnono.everypost.activities.HomeActivity;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.fragments.OrderListFragment;
import com.solnono.everypost.fragments.SensorDetailsFragment;
import com.solnono.everypost.login.activity.RegisterActivity;
import com.solnono.everypost.module_settings.child_fragment.AccountFragment;
import com.solnono.everypost.module_settings.child_fragment.AutoapprovalFragment;
import com.solnono.everypost.module_settings.child_fragment.DeviceFragment;
import com.solnono.everypost.module_settings.child_fragment.NotificationFragment;
import com.solnono.everypost.module_settings.child_fragment.OwnerFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** The settings screens, opened from SettingsFragment in HomeActivity. */
public class SettingsTest extends AppHarness {

    /**
     * The activity under test, set by openSettings or by the logout test; every view helper below
     * searches it.
     */
    private HomeActivity home;

    /** The registered device's home, its orders loaded, with the settings menu shown. */
    private void openSettings() {
        signInRegisteredDevice();
        home = (HomeActivity) launch();
        // Waiting for order-collect-1 in orderDataMap means the home screen's initial order load
        // has been answered before settings is opened.
        waitFor(() -> AppData.orderDataMap.containsKey("order-collect-1"));
        home.findViewById(R.id.btn_settings).performClick();
        // version_tv exists only in the settings menu's view, so its presence marks the menu as
        // shown.
        waitFor(() -> home.findViewById(R.id.version_tv) != null);
    }

    private Fragment shown() {
        // Every settings screen is swapped into home_container, so the fragment there is the one
        // on screen.
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    /** Taps a view of the shown screen and returns the screen it leads to. */
    private Fragment tap(int id) {
        return tap(home.findViewById(id));
    }

    private Fragment tap(View view) {
        Fragment before = shown();
        view.performClick();
        // The wait ends only when home_container holds a different fragment instance, so this
        // helper suits only taps that change the screen.
        waitFor(() -> shown() != before);
        return shown();
    }

    private void back() {
        home.onBackPressed();
        waitFor(() -> true);
    }

    private String page(Fragment shown) {
        // Web pages are told apart only by the URL the WebView's shadow recorded.
        return shadowOf((WebView) shown.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) home.findViewById(id)).setText(text);
    }

    private boolean checked(int id) {
        return ((CompoundButton) home.findViewById(id)).isChecked();
    }

    /** Answers yes to the confirmation the last tap brought up. */
    private void confirm() {
        // getLatestAlertDialog gives the most recent alert dialog, so this must directly follow
        // the tap that asks; the isShowing check refuses one already dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Sets a no-receive window end in its time picker dialog. */
    private void pickTime(int id, int hour, int minute) {
        home.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The time picker dialog is not an AlertDialog, so it is taken from ShadowDialog.
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        // Hour and minute are set as 24-hour clock values; the later checks treat them as local
        // time, and the dialog's ok button commits them.
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.findViewById(R.id.timePicker_ok).performClick();
    }

    private JSONObject user() throws Exception {
        return backend.state().getJSONObject("users").getJSONObject("user-0001");
    }

    private JSONObject device() throws Exception {
        return backend.state().getJSONObject("devices").getJSONObject(DEVICE);
    }

    private JSONObject gps() throws Exception {
        // The first entry of sensor_list is the sensor whose row the tests find by the tag
        // "sensor-0001-gps".
        return device().getJSONArray("sensor_list").getJSONObject(0);
    }

    /** Waits until the server's state passes the check and the app has handled its replies. */
    private interface Check {
        boolean holds() throws Exception;
    }

    private static void waitForServer(Check check) {
        waitFor(() -> {
            try {
                // repliesHandled is checked as well, so the app has finished processing the answer
                // and not only the server's write.
                return check.holds() && repliesHandled();
            } catch (Exception e) {
                // The condition passed to waitFor cannot throw checked exceptions, so JSON lookup
                // errors are rethrown as AssertionError and fail the test.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void settingsMenuOpensItsScreensAndPages() throws Exception {
        openSettings();
        // The menu shows the version as "Version 1.0".
        assertEquals("Version 1.0", text(R.id.version_tv));

        int[] screens = {R.id.device_settings_btn, R.id.account_settings_btn,
                R.id.notification_settings_btn, R.id.automatic_settings_tbn};
        Class<?>[] opened = {DeviceFragment.class, AccountFragment.class,
                NotificationFragment.class, AutoapprovalFragment.class};
        // screens and opened are parallel arrays: each button must open the fragment class at the
        // same index.
        for (int i = 0; i < screens.length; i++) {
            assertTrue(opened[i].isInstance(tap(screens[i])));
            back();
        }

        int[] pages = {R.id.about_solnono_btn, R.id.terms_of_service_btn, R.id.privacy_policy_btn,
                R.id.inquiry_button, R.id.faq_btn};
        int[] urls = {R.string.about_solnono_url, R.string.terms_of_service_url,
                R.string.privacy_policy_url, R.string.contact_us_url, R.string.faq_url};
        // pages and urls pair the same way; each page is checked by the URL it loaded, then back
        // returns to the menu.
        for (int i = 0; i < pages.length; i++) {
            assertEquals(home.getString(urls[i]), page(tap(pages[i])));
            back();
        }

        // owner_settings_url is a format string filled with the owner id 101 that the seed holds.
        String ownerPage = home.getString(R.string.owner_settings_url, 101);
        assertEquals(ownerPage, page(tap(R.id.owner_settings_btn)));
        back();
        // a second tap reuses the fetched id without asking again
        user().getJSONObject("owner").put("id", 999);
        assertEquals(ownerPage, page(tap(R.id.owner_settings_btn)));
    }

    @Test
    public void ownerIdArrivingAfterTheMenuWasLeftIsKept() throws Exception {
        openSettings();
        // holding the backend's lock keeps its answer back until the user has left the menu
        synchronized (backend) {
            home.findViewById(R.id.owner_settings_btn).performClick();
            home.findViewById(R.id.btn_orders).performClick();
            waitFor(() -> shown() instanceof OrderListFragment);
        }
        // The lock is released, so the held answer now arrives; settle lets the app handle it.
        settle();
        // The owner id is still stored although the settings menu is gone, and the screen stays on
        // the order list instead of opening the owner page.
        assertEquals(101, AppData.realOwnerID);
        assertTrue(shown() instanceof OrderListFragment);
    }

    @Test
    public void deviceSettingsLoadAndSave() throws Exception {
        openSettings();
        tap(R.id.device_settings_btn);
        // The device screen fills asynchronously; the uid text matching DEVICE marks the load as
        // done.
        waitFor(() -> text(R.id.tv_device_uid).equals(DEVICE));
        assertEquals("smartphone", text(R.id.tv_device_class));
        assertEquals("Farm phone", text(R.id.tv_device_name));
        assertTrue(checked(R.id.radio_active));
        View sensors = home.findViewById(R.id.lv_sensor_list);
        // The seeded device lists 15 sensors, and each gets one row.
        assertEquals(15, ((ViewGroup) sensors).getChildCount());

        home.findViewById(R.id.radio_inactive).performClick();
        // Only turning the device inactive asks for confirmation; switching back to active below
        // saves without a dialog.
        confirm();
        waitForServer(() -> !device().getBoolean("device_enabled"));
        home.findViewById(R.id.radio_active).performClick();
        waitForServer(() -> device().getBoolean("device_enabled"));

        // gps is used by running orders: turning it off asks first
        CompoundButton gpsSwitch = sensors.findViewWithTag("sensor-0001-gps")
                .findViewById(R.id.sw_public_permission);
        // Rows are found by their view tag; the GPS switch must start checked and enabled because
        // the device is active.
        assertTrue(gpsSwitch.isChecked() && gpsSwitch.isEnabled());
        gpsSwitch.performClick();
        confirm();
        waitForServer(() -> !gps().getBoolean("enabled"));
        gpsSwitch.performClick();
        waitForServer(() -> gps().getBoolean("enabled"));

        // The advanced configuration button opens the advanced_config_url page in a web view.
        assertEquals(home.getString(R.string.advanced_config_url), page(tap(R.id.btn_advance_configuration)));
        back();
        // Back rebuilds the device screen, so the row is looked up again instead of reusing the
        // earlier view.
        waitFor(() -> home.findViewById(R.id.lv_sensor_list).findViewWithTag("sensor-0001-gps") != null);
        assertTrue(tap(home.findViewById(R.id.lv_sensor_list).findViewWithTag("sensor-0001-gps"))
                instanceof SensorDetailsFragment);
        back();
        waitFor(() -> text(R.id.tv_device_uid).equals(DEVICE));
        // back from a sub-screen, a save still reloads the screen: inactive disables the switches
        home.findViewById(R.id.radio_inactive).performClick();
        confirm();
        // The switch becoming disabled shows that the screen reloaded after the save, even though
        // it was reached by back from a sub-screen.
        waitFor(() -> !home.findViewById(R.id.lv_sensor_list).findViewWithTag("sensor-0001-gps")
                .findViewById(R.id.sw_public_permission).isEnabled());
        home.findViewById(R.id.radio_active).performClick();
        waitForServer(() -> device().getBoolean("device_enabled"));

        type(R.id.tv_device_name, "Field phone");
        // Leaving the screen saves the typed name; device_enabled still being true shows that this
        // save kept the active state.
        back();
        waitForServer(() -> device().getString("device_name").equals("Field phone"));
        assertTrue(device().getBoolean("device_enabled"));
    }

    @Test
    public void deviceWithOneSensorAndATurnOffConfirmedOffline() throws Exception {
        openSettings();
        // The GPS sensor alone replaces the server's sensor list before the screen opens, so the
        // list has exactly one row.
        device().put("sensor_list", new JSONArray().put(gps()));
        tap(R.id.device_settings_btn);
        ViewGroup sensors = home.findViewById(R.id.lv_sensor_list);
        waitFor(() -> sensors.getChildCount() == 1);
        // the reload after a save refreshes the one row instead of adding it again
        home.findViewById(R.id.radio_inactive).performClick();
        confirm();
        waitForServer(() -> !device().getBoolean("device_enabled"));
        home.findViewById(R.id.radio_active).performClick();
        waitForServer(() -> device().getBoolean("device_enabled"));
        // Still one row after two saves and their reloads.
        assertEquals(1, sensors.getChildCount());

        // offline, a confirmed turn-off is not sent and the switch goes back on, asking once
        CompoundButton gpsSwitch = sensors.findViewWithTag("sensor-0001-gps")
                .findViewById(R.id.sw_public_permission);
        // With no active network info, the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The toast history is cleared, so the count below covers only this turn-off.
        ShadowToast.reset();
        gpsSwitch.performClick();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        confirm();
        waitFor(() -> !asked.isShowing());
        assertTrue(gpsSwitch.isChecked());
        // Exactly one toast, and the latest alert dialog is still the one answered, so no second
        // confirmation came up.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
        // Nothing was sent, so the server's GPS sensor stays enabled.
        assertTrue(gps().getBoolean("enabled"));
    }

    /** Taps the GPS sensor's row of the device settings, once it is there. */
    private void openGpsDetails() {
        waitFor(() -> home.findViewById(R.id.lv_sensor_list).findViewWithTag("sensor-0001-gps") != null);
        // Looked up afresh every time, because the list is rebuilt when the device screen returns.
        tap(home.findViewById(R.id.lv_sensor_list).findViewWithTag("sensor-0001-gps"));
    }

    @Test
    public void sensorDetailsLoadAndSaveKeepingTheLocation() throws Exception {
        openSettings();
        tap(R.id.device_settings_btn);
        openGpsDetails();
        // The public switch turning on marks the details as loaded from the server.
        waitFor(() -> checked(R.id.sw_public_permission));
        assertEquals("10", text(R.id.tv_accuracy_value));
        // Accuracy and range come from the seeded GPS sensor; the range text puts a tab after each
        // label and a newline between them.
        assertEquals("Max:\t180\nMin:\t-180", text(R.id.tv_range_value));
        // With no window set, value_not_set is shown in place of a start time.
        assertEquals(home.getString(R.string.value_not_set), text(R.id.tv_start_value));

        // The start shown on screen is stored as close_time and the end as open_time, as the
        // checks below expect.
        pickTime(R.id.tv_start_value, 22, 30);
        pickTime(R.id.tv_end_value, 6, 5);
        back();
        // local has no zone set, so it uses the default zone; utc turns the same clock times into
        // the UTC times the server stores.
        SimpleDateFormat local = new SimpleDateFormat("HH:mm");
        SimpleDateFormat utc = new SimpleDateFormat("HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String start = utc.format(local.parse("22:30"));
        waitForServer(() -> gps().getJSONObject("recieve_window_time").getString("close_time").equals(start));
        assertEquals(utc.format(local.parse("06:05")), gps().getJSONObject("recieve_window_time").getString("open_time"));
        // Saving the window must not drop the location fields that the seed holds.
        assertEquals("静岡県", gps().getString("location_point_prefectures"));
        assertEquals("静岡市", gps().getString("location_point_city"));

        openGpsDetails();
        // Reopening shows the saved UTC times converted back to the local times that were picked.
        waitFor(() -> text(R.id.tv_start_value).equals("22:30"));
        assertEquals("06:05", text(R.id.tv_end_value));
        // Turning the sensor off afterwards must keep the saved window and location.
        home.findViewById(R.id.sw_public_permission).performClick();
        confirm();
        waitForServer(() -> !gps().getBoolean("enabled"));
        assertEquals(start, gps().getJSONObject("recieve_window_time").getString("close_time"));
        assertEquals("静岡県", gps().getString("location_point_prefectures"));
    }

    @Test
    public void sensorTimesUseTodaysOffsetAndAFailedSaveAfterLeavingIsOnlyReported() throws Exception {
        // The default zone is kept, so the finally block restores it for the tests that follow.
        TimeZone zone = TimeZone.getDefault();
        // UTC+8 today, but UTC+7:30 on 1 January 1970
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        try {
            // close_time is seeded as 09:30 UTC before the app loads the sensor.
            gps().getJSONObject("recieve_window_time").put("close_time", "09:30");
            openSettings();
            tap(R.id.device_settings_btn);
            openGpsDetails();
            waitFor(() -> checked(R.id.sw_public_permission));
            // 09:30 UTC shown as 17:30 uses today's +8 hours; the 1970 offset of +7:30 would have
            // given 17:00.
            assertEquals("17:30", text(R.id.tv_start_value));
            pickTime(R.id.tv_end_value, 6, 5);
            back();
            // 06:05 local minus 8 hours is 22:05 UTC; the 1970 offset would have given 22:35.
            waitForServer(() -> gps().getJSONObject("recieve_window_time").getString("open_time").equals("22:05"));
            // Only the end was picked, so close_time keeps its seeded value.
            assertEquals("09:30", gps().getJSONObject("recieve_window_time").getString("close_time"));

            openGpsDetails();
            waitFor(() -> text(R.id.tv_end_value).equals("06:05"));
            pickTime(R.id.tv_end_value, 7, 0);
            device().put("sensor_list", new JSONArray()); // update_sensor then answers -1
            openOwner(); // the details stay on the back stack without their view
            settle();
            // The failed save must still surface as an update_failed toast while the details
            // screen has no view.
            assertTrue(ShadowToast.showedToast(home.getString(R.string.update_failed)));
        } finally {
            // Restored even when an assertion above fails.
            TimeZone.setDefault(zone);
        }
    }

    private CharSequence error(int id) {
        // getError gives null when the field has no error set.
        return ((EditText) home.findViewById(id)).getError();
    }

    @Test
    public void accountRefusesBadInputAndUpdatesMailAndPassword() throws Exception {
        openSettings();
        tap(R.id.account_settings_btn);
        waitFor(() -> text(R.id.tv_login_name).equals("farmer@example.com"));
        assertEquals("farmer@example.com", text(R.id.et_email));

        // An empty email, an empty current password and mismatched new passwords each set an error
        // on their own field as soon as update is tapped.
        type(R.id.et_email, "");
        type(R.id.et_new_pswd, "newpass9");
        type(R.id.et_new_pswd_cnfrm, "newpass8");
        home.findViewById(R.id.tv_update).performClick();
        assertEquals(home.getString(R.string.password_empty_message), error(R.id.et_current_pswd));
        assertEquals(home.getString(R.string.email_empty_message), error(R.id.et_email));
        assertEquals(home.getString(R.string.confirm_new_password_mismatch_message), error(R.id.et_new_pswd_cnfrm));

        // A wrong current password, a mail address the app rejects and a new password containing a
        // space each get their own error.
        type(R.id.et_current_pswd, "password2");
        type(R.id.et_email, "new@example");
        type(R.id.et_new_pswd, "new pass");
        type(R.id.et_new_pswd_cnfrm, "new pass");
        home.findViewById(R.id.tv_update).performClick();
        assertEquals(home.getString(R.string.wrong_password_message), error(R.id.et_current_pswd));
        assertEquals(home.getString(R.string.invalid_mail_message), error(R.id.et_email));
        assertEquals(home.getString(R.string.password_may_only_contain), error(R.id.et_new_pswd));
        // settle lets any request finish; the server's password must still be password1, so
        // nothing was saved.
        settle();
        assertEquals("password1", user().getString("password"));

        type(R.id.et_current_pswd, "password1");
        type(R.id.et_email, "new@example.com");
        type(R.id.et_new_pswd, "newpass9");
        type(R.id.et_new_pswd_cnfrm, "newpass9");
        home.findViewById(R.id.tv_update).performClick();
        // the app stores the new password once the reply is handled, after the server holds it
        waitFor(() -> "newpass9".equals(new SessionManagement(app).getUserDetails().get("pswd")));
        assertEquals("newpass9", user().getString("password"));
        assertEquals("new@example.com", user().getString("mail"));

        // the next screen authenticates with the new password
        back();
        tap(R.id.account_settings_btn);
        // The email loading with its new value shows that the reopened screen's request succeeded.
        waitFor(() -> text(R.id.et_email).equals("new@example.com"));
    }

    private interface Saved {
        JSONObject get() throws Exception;
    }

    /** Whether every switch shows the flag the server holds. */
    private boolean showing(int[] switches, Saved saved, String[] keys) throws Exception {
        // switches and keys are parallel arrays; saved.get() is read again for every switch, so it
        // reflects the server's latest state.
        for (int i = 0; i < switches.length; i++) {
            if (checked(switches[i]) != saved.get().getBoolean(keys[i])) {
                return false;
            }
        }
        return true;
    }

    /** Opens the screen, flips each switch, saves, and checks the server and a reload. */
    private void flipSaveAndReload(int button, int[] switches, Saved saved, String[] keys) throws Exception {
        // Copied through toString, so before keeps the old flags while the server's object
        // changes.
        JSONObject before = new JSONObject(saved.get().toString());
        tap(button);
        // The screen must show the server's flags before the switches are flipped, so the flips
        // start from the loaded values.
        waitForServer(() -> showing(switches, saved, keys));
        for (int id : switches) {
            home.findViewById(id).performClick();
        }
        home.findViewById(R.id.tv_update).performClick();
        // Only the first key is watched as the sign that the save arrived; then every key must be
        // the inverse of its old value.
        waitForServer(() -> saved.get().getBoolean(keys[0]) != before.getBoolean(keys[0]));
        for (String key : keys) {
            assertEquals(key, !before.getBoolean(key), saved.get().getBoolean(key));
        }
        back();
        tap(button);
        // The reopened screen must show the inverted flags, so they are loaded from the server
        // rather than kept on screen.
        waitForServer(() -> showing(switches, saved, keys));
        back();
    }

    @Test
    public void notificationAndAutoApprovalSwitchesSaveAndReload() throws Exception {
        openSettings();
        // The notification flags live on the device record, while the auto-approval flags live on
        // the user record.
        flipSaveAndReload(R.id.notification_settings_btn,
                new int[] {R.id.sw_new_order, R.id.sw_auto_order, R.id.sw_data_order, R.id.sw_exam_result,
                        R.id.sw_order_complete, R.id.sw_point_established},
                () -> device().getJSONObject("notifications"),
                new String[] {"new_order", "auto_accept_order", "start_collect_data", "receive_review_result",
                        "end_collect_data", "fixed_point"});
        flipSaveAndReload(R.id.automatic_settings_tbn,
                new int[] {R.id.sw_comm, R.id.sw_noncomm, R.id.sw_data_order, R.id.checkbox_undefined_third_party,
                        R.id.sw_nonprov_third_prty, R.id.sw_three_point, R.id.sw_no_point},
                () -> user().getJSONObject("auto_accept"),
                new String[] {"commercial_use", "non_commercial_use", "third_party_use", "undefined_third_party",
                        "non_third_party_use", "reward_points", "non_reward_points"});
    }

    /** The owner row of that field index, once the rows are built. */
    private View ownerRow(int field) {
        // Rows follow the order of the owner fields, so a row's index is its field's position.
        return ((ViewGroup) home.findViewById(R.id.lv_owner_details)).getChildAt(field);
    }

    private TextView ownerValue(int field, int view) {
        return ownerRow(field).findViewById(view);
    }

    private String pick(int field, int item) {
        ownerValue(field, R.id.ownerField_button).performClick();
        // getItems gives the dialog's list in display order, and clickOnItem chooses an item as a
        // tap would.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        String picked = dialog.getItems()[item].toString();
        dialog.clickOnItem(item);
        return picked;
    }

    /** Clicks an item of HomeActivity's options menu, once the menu is seen to hold it. */
    private void clickMenuItem(int id) {
        // Builds the menu the activity would show, so a missing item fails here on a clear
        // assertion before the shadow clicks it.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(id));
        shadowOf(home).clickMenuItem(id);
    }

    private void openOwner() {
        clickMenuItem(R.id.menu_owner_profile);
        // The owner screen is ready once all 20 seeded field rows exist.
        waitFor(() -> shown() instanceof OwnerFragment && home.findViewById(R.id.lv_owner_details) != null
                && ((ViewGroup) home.findViewById(R.id.lv_owner_details)).getChildCount() == 20);
    }

    private String ownerField(String variableName) throws Exception {
        JSONArray fields = user().getJSONObject("owner").getJSONArray("owner_fields");
        for (int i = 0; i < fields.length(); i++) {
            // Fields are found by variable_name rather than position; null is returned when none
            // matches.
            if (fields.getJSONObject(i).getString("variable_name").equals(variableName)) {
                return fields.getJSONObject(i).getString("value");
            }
        }
        return null;
    }

    private void saveOwnerRefused(int message) {
        // Toasts are reset, so the text read is the one this save showed.
        ShadowToast.reset();
        home.findViewById(R.id.tv_update).performClick();
        assertEquals(home.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownerProfileLoadsChecksSavesAndReloads() throws Exception {
        // Row indexes of the fields this test uses in the seed's 20-field owner profile.
        final int name = 0, industry = 1, mail = 5, prefecture = 15, city = 16;
        openSettings();
        openOwner();
        assertEquals("山田農園", ownerValue(name, R.id.ownerField_edittext).getText().toString());
        assertEquals("農業", ownerValue(industry, R.id.ownerField_button).getText().toString());
        assertEquals("静岡県", ownerValue(prefecture, R.id.ownerField_button).getText().toString());
        assertEquals("静岡市", ownerValue(city, R.id.ownerField_button).getText().toString());

        // Item 2 is the third industry in the list, and the check after the save expects it stored
        // as "3".
        assertEquals("漁業", pick(industry, 2));
        assertEquals("東京都", pick(prefecture, 1));
        // Changing the prefecture clears the city, which then shows city_not_set and keeps the
        // profile from saving.
        assertEquals(home.getString(R.string.city_not_set), ownerValue(city, R.id.ownerField_button).getText().toString());
        saveOwnerRefused(R.string.city_not_set);
        assertEquals("新宿区", pick(city, 1));

        // A name of a single space is refused as an empty required field.
        ownerValue(name, R.id.ownerField_edittext).setText(" ");
        saveOwnerRefused(R.string.required_fields_empty);
        ownerValue(name, R.id.ownerField_edittext).setText("田中農園");
        ownerValue(mail, R.id.ownerField_edittext).setText("tanaka@example");
        saveOwnerRefused(R.string.invalid_mail_message);
        // After the refused saves, the server still holds the old name.
        settle();
        assertEquals("山田農園", ownerField("name"));

        ownerValue(mail, R.id.ownerField_edittext).setText("tanaka@example.com");
        home.findViewById(R.id.tv_update).performClick();
        waitForServer(() -> ownerField("name").equals("田中農園"));
        assertEquals("3", ownerField("industry"));
        assertEquals("tanaka@example.com", ownerField("person_in_charge_email"));
        assertEquals("東京都", ownerField("prefecture"));
        assertEquals("新宿区", ownerField("city"));

        back();
        // Opening the profile again reloads it from the server, so the saved values must show.
        openOwner();
        assertEquals("田中農園", ownerValue(name, R.id.ownerField_edittext).getText().toString());
        assertEquals("漁業", ownerValue(industry, R.id.ownerField_button).getText().toString());
        assertEquals("tanaka@example.com", ownerValue(mail, R.id.ownerField_edittext).getText().toString());
        assertEquals("東京都", ownerValue(prefecture, R.id.ownerField_button).getText().toString());
        assertEquals("新宿区", ownerValue(city, R.id.ownerField_button).getText().toString());
    }

    @Test
    public void ownerCityWaitsForAPrefectureAndARefusedSaveOutlivesItsScreen() throws Exception {
        final int name = 0, prefecture = 15, city = 16;
        JSONArray fields = user().getJSONObject("owner").getJSONArray("owner_fields");
        // Index 15 of owner_fields is the prefecture; blanking it means no prefecture is set when
        // the screen opens.
        fields.getJSONObject(prefecture).put("value", "");
        openSettings();
        openOwner();
        ShadowToast.reset();
        ownerValue(city, R.id.ownerField_button).performClick();
        // With no prefecture, tapping the city only shows a prefecture_not_set toast.
        assertEquals(home.getString(R.string.prefecture_not_set), ShadowToast.getTextOfLatestToast());
        assertEquals("東京都", pick(prefecture, 1));
        assertEquals("新宿区", pick(city, 1));

        // the server refuses the save and answers once the profile was opened again on top
        ownerValue(name, R.id.ownerField_edittext).setText("田中農園");
        // Changing the server's password makes the save fail authentication.
        user().put("password", "changed");
        synchronized (backend) {
            home.findViewById(R.id.tv_update).performClick();
            clickMenuItem(R.id.menu_owner_profile);
            // Two back stack entries mean the second profile opened over the first before the
            // server answered.
            waitFor(() -> home.getSupportFragmentManager().getBackStackEntryCount() == 2);
        }
        settle();
        // The password is restored, so the reload after back can authenticate.
        user().put("password", "password1");
        back();
        waitFor(() -> shown() instanceof OwnerFragment && repliesHandled()
                && ((ViewGroup) home.findViewById(R.id.lv_owner_details)).getChildCount() == 20);
        // The refused save left the server's name unchanged, and the blank prefecture was not
        // saved either.
        assertEquals("山田農園", ownerValue(name, R.id.ownerField_edittext).getText().toString());
        assertEquals("", ownerField("prefecture"));
    }

    @Test
    public void ownerProfileWithAFieldMissingLoadsAndARefusedLoadEndsTheWait() throws Exception {
        user().getJSONObject("owner").getJSONArray("owner_fields").remove(0); // 19 fields, no name
        openSettings();
        clickMenuItem(R.id.menu_owner_profile);
        waitFor(() -> shown() instanceof OwnerFragment && home.findViewById(R.id.lv_owner_details) != null
                && ((ViewGroup) home.findViewById(R.id.lv_owner_details)).getChildCount() == 19);
        // With the name field gone, row 0 is the industry field.
        assertEquals("農業", ownerValue(0, R.id.ownerField_button).getText().toString());

        back();
        user().put("password", "changed"); // get_owner answers -2
        clickMenuItem(R.id.menu_owner_profile);
        waitFor(() -> shown() instanceof OwnerFragment && repliesHandled());
        // A refused load shows authentication_failed and leaves no dialog showing.
        assertEquals(home.getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
        assertNoDialogShowing();
    }

    @Test
    public void logOutClearsTheSessionAndReturnsToRegistration() {
        signInRegisteredDevice();
        home = (HomeActivity) launch();
        SessionManagement session = new SessionManagement(home);
        // Logging out clears the stored session and finishes home.
        clickMenuItem(R.id.menu_logout);
        assertFalse(session.isLoggedIn());
        assertNull(session.getUserDetails().get("user_id"));
        assertTrue(home.isFinishing());
        // startNext starts the queued intent, which must open RegisterActivity.
        assertTrue(startNext() instanceof RegisterActivity);
        // A fresh launch after logout also lands on RegisterActivity, because the cleared session
        // holds no login.
        assertTrue(launch() instanceof RegisterActivity);
    }
}
