/*
 * Drives HomeActivity end to end against the seeded backend. openHome adds the requested hardware
 * sensors, signs the seed's device in, launches, and waits for all seven orders. Each test then
 * edits backend.state() to change what the server answers next and waits, through the main looper,
 * until the screens show it. Screens are read straight from views: rows lists the titles the
 * RecyclerView has laid out, shown gives the fragment in home_container, and private fields such
 * as graph points are read by reflection. Checks on the backend state confirm what the app sent.
 */
package com.solnono.everypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solnono.everypost.activities.HomeActivity;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.fragments.CustomizedWebViewFragment;
import com.solnono.everypost.fragments.DetailedOrderFragment;
import com.solnono.everypost.fragments.OperatingStatusFragment;
import com.solnono.everypost.fragments.OrderListFragment;
import com.solnono.everypost.module_settings.parent_fragment.SettingsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** Home, the order list, an order's detail and the operating status. */
@Config(qualifiers = "h2000dp") // tall enough for every order row to be laid out
public class HomeTest extends AppHarness {

    // The seed's orders on device-0001, newest application first.
    private static final String APPLIED = "果樹園の位置情報", OPEN = "春野菜の産地調査", WAITING = "夏の出荷場所調査",
            SUSPENDED = "収穫作業の位置記録", COLLECTING_2 = "Wi-Fi電波状況の調査", COLLECTING_1 = "畑の明るさと揺れの観測",
            ENDED = "昨年の圃場位置調査";

    /**
     * Set by openHome or launch; every helper that reads the screen goes through it.
     */
    private HomeActivity home;

    @Test
    public void homeSwitchesScreensAndStacksSubScreens() {
        openHome();
        assertTrue(shown() instanceof OrderListFragment);
        click(R.id.btn_status);
        waitFor(() -> shown() instanceof OperatingStatusFragment);
        click(R.id.btn_settings);
        waitFor(() -> shown() instanceof SettingsFragment);
        click(R.id.btn_orders);
        // Back on the order list, a new OrderListFragment loads the orders again, so the wait
        // covers that reload.
        waitFor(() -> rows().size() == 7);

        // tv_past_order belongs to the order list's layout. It opens the past-orders page as a
        // stacked sub-screen, so back returns to the list.
        click(R.id.tv_past_order);
        waitFor(() -> shown() instanceof CustomizedWebViewFragment);
        WebView page = (WebView) shown().getView().findViewById(R.id.webview);
        assertEquals(home.getString(R.string.old_order_url), shadowOf(page).getLastLoadedUrl());
        home.onBackPressed();
        waitFor(() -> shown() instanceof OrderListFragment && rows().size() == 7);

        // The map is emptied first, so the wait can only pass once the refetch has filled it
        // again.
        AppData.orderDataMap.clear();
        home.getOrderList();
        waitFor(() -> AppData.orderDataMap.size() == 7);
    }

    @Test
    public void orderListShowsNewestFirstRefreshesAndFiltersAndSorts() throws Exception {
        openHome(Sensor.TYPE_ACCELEROMETER); // without a light sensor the first collecting order is invalid
        // The seed's seven orders in the default order, newest application first.
        assertEquals(Arrays.asList(APPLIED, OPEN, WAITING, SUSPENDED, COLLECTING_2, COLLECTING_1, ENDED), rows());
        View open = row(OPEN);
        TextView state = (TextView) open.findViewById(R.id.order_categoryL);
        assertEquals("Open for application", state.getText().toString());
        assertEquals(home.getColor(R.color.NONE_COLOR_OK), ((ColorDrawable) state.getBackground()).getColor());
        // With the device zone at UTC this expects "2024/03/01 00:00 〜\n2039/12/31 00:00"; in
        // another zone both dates shift with the offset.
        assertEquals(local(2024, 3, 1) + " 〜\n" + local(2039, 12, 31), text(open, R.id.order_applicationTimeV));
        assertEquals("500pt", text(open, R.id.order_pointV));
        assertEquals("0pt", text(row(APPLIED), R.id.order_pointV));

        String now = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").format(ZonedDateTime.now(ZoneOffset.UTC));
        String open2 = OPEN + " 2";
        // The order is renamed on the server with an updated_at of now, and the pull must bring
        // the new title into the list.
        order("order-apply-1").put("recipe", open2).put("updated_at", now);
        pull(home.findViewById(R.id.refreshOrderListLayout));
        waitFor(() -> rows().contains(open2));

        Spinner filter = (Spinner) home.findViewById(R.id.spinner_filter);
        // Indexed by filter position. Position 0 shows all seven, and each other position exactly
        // one order; position 7 holds COLLECTING_1, the order the missing light sensor leaves
        // invalid.
        List<List<String>> byFilter = Arrays.asList(
                Arrays.asList(APPLIED, open2, WAITING, SUSPENDED, COLLECTING_2, COLLECTING_1, ENDED),
                Arrays.asList(open2), Arrays.asList(APPLIED), Arrays.asList(COLLECTING_2), Arrays.asList(WAITING),
                Arrays.asList(SUSPENDED), Arrays.asList(ENDED), Arrays.asList(COLLECTING_1));
        // Walking down from 7 makes every selection differ from the one before, since a Spinner
        // reports no selection of the position it already has. It ends on 0, all orders, for the
        // sort checks.
        for (int i = 7; i >= 0; i--) {
            filter.setSelection(i);
            assertRows(byFilter.get(i));
        }
        Spinner sort = (Spinner) home.findViewById(R.id.spinner_sort);
        // Sort 2 reverses the default, 1 gives the default again, and 3 and 4 are reverses of each
        // other.
        sort.setSelection(2);
        assertRows(Arrays.asList(ENDED, COLLECTING_1, COLLECTING_2, SUSPENDED, WAITING, open2, APPLIED));
        sort.setSelection(1);
        assertRows(Arrays.asList(APPLIED, open2, WAITING, SUSPENDED, COLLECTING_2, COLLECTING_1, ENDED));
        sort.setSelection(3);
        assertRows(Arrays.asList(open2, COLLECTING_1, WAITING, COLLECTING_2, SUSPENDED, ENDED, APPLIED));
        sort.setSelection(4);
        assertRows(Arrays.asList(APPLIED, ENDED, SUSPENDED, COLLECTING_2, WAITING, COLLECTING_1, open2));
        sort.setSelection(0); // the default order again, of what the filter shows
        assertRows(byFilter.get(0));
        // Filter 3 leaves only COLLECTING_2. Sorting it and then going back to the default must
        // not bring the other orders back, and this is checked after every pending reply is
        // handled.
        filter.setSelection(3);
        assertRows(byFilter.get(3));
        sort.setSelection(3);
        settle();
        sort.setSelection(0);
        assertRows(byFilter.get(3));
    }

    @Test
    public void deviceWithoutOrdersShowsNoOrdersAndNoOperatingStatus() {
        signInRegisteredDevice();
        // Only the session's stored device is swapped, for one the seed gives no orders; the
        // sign-in stays that of the registered device.
        new SessionManagement(app).setAppDeviceID("device-0002");
        home = (HomeActivity) launch();
        waitFor(() -> app.getString(R.string.noOrders).equals(ShadowToast.getTextOfLatestToast()));
        // The empty view replaces the list rather than showing beside it.
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_order_srl).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.lv_order_list).getVisibility());

        click(R.id.btn_status);
        waitFor(() -> shown() instanceof OperatingStatusFragment);
        // The status screen shows its message view for this device.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_operatingMessage).getVisibility());
    }

    @Test
    public void detailShowsTheOrderAndTheToggleFollowsTheServer() throws Exception {
        // The light sensor is present here, so COLLECTING_1 is valid and its detail can be opened.
        openHome(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LIGHT);
        Fragment detail = openOrder(COLLECTING_1);
        assertEquals("Collecting", text(detail.getView(), R.id.tv_farm_state));
        assertEquals("株式会社みどり食堂", text(detail.getView(), R.id.tv_organization_value));
        String sensors = text(detail.getView(), R.id.tv_sensors);
        // The sensors line must name all three sensors the order uses, in any order.
        assertTrue(sensors, sensors.contains("Location") && sensors.contains("Acceleration") && sensors.contains("Illuminance"));
        waitFor(() -> text(detail.getView(), R.id.tv_totalCompletion_value).equals("1%")); // 3 posts of 1000
        // Reflection reads the bar's post count and the graph's per-day points: 3 posts, split as
        // 2 and 1.
        assertEquals(3, (int) ReflectionHelpers.getField(detail.getView().findViewById(R.id.hBarGraph), "posts"));
        assertEquals(Arrays.asList(2, 1), ReflectionHelpers.getField(detail.getView().findViewById(R.id.graph), "pointList"));

        // Switching off sets the server's farm_status to suspend; switching on again restores
        // executable and the Collecting label.
        toggle(detail, "order-collect-1", "suspend", "Collecting: suspended", false);
        toggle(detail, "order-collect-1", "executable", "Collecting", true);

        // The organization row opens the company's page as a stacked sub-screen over the detail.
        click(R.id.business_layout);
        waitFor(() -> shown() instanceof CustomizedWebViewFragment);
        WebView page = (WebView) shown().getView().findViewById(R.id.webview);
        assertEquals("https://example.org/midori", shadowOf(page).getLastLoadedUrl());

        // Two backs: the page returns to the detail, then the detail returns to the list.
        home.onBackPressed();
        home.onBackPressed();
        waitFor(() -> shown() instanceof OrderListFragment && rows().size() == 7);
        // For an order still open for application, the toggle leaves farm_status at none and stays
        // unchecked.
        toggle(openOrder(APPLIED), "order-apply-2", "none", "Open for application", false);
    }

    @Test
    public void aDetailTheServerCannotGiveEndsTheWait() throws Exception {
        openHome();
        order("order-apply-1").put("collection_period_end", ""); // code 0, but a date that does not parse
        row(OPEN).performClick();
        // Also waiting for every reply to be handled makes the dialog check run after the failing
        // reply arrives.
        waitFor(() -> shown() instanceof DetailedOrderFragment && repliesHandled());
        // The progress dialog must close even though the detail could not be shown.
        assertNoDialogShowing();

        home.onBackPressed();
        waitFor(() -> shown() instanceof OrderListFragment && rows().size() == 7);
        backend.state().getJSONObject("orders").remove("order-apply-2"); // get_order answers -1
        row(APPLIED).performClick();
        waitFor(() -> shown() instanceof DetailedOrderFragment && repliesHandled());
        assertNoDialogShowing();
    }

    @Test
    public void anOrderDeletedOnTheServerIsStoredAndShownAsDeleted() throws Exception {
        openHome();
        String now = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").format(ZonedDateTime.now(ZoneOffset.UTC));
        // deleted_at and updated_at take the same current UTC time, so the stored copy can be
        // compared with it exactly.
        order("order-apply-1").put("deleted_at", now).put("updated_at", now);
        pull(home.findViewById(R.id.refreshOrderListLayout));
        settle();
        assertEquals("Deleted", text(row(OPEN), R.id.order_categoryL));
        // The session keeps the orders as a JSON array string. The deleted order's deleted_at must
        // be stored exactly as the server sent it.
        JSONArray stored = new JSONArray(new SessionManagement(app).getOrders());
        String storedDeletion = null;
        for (int i = 0; i < stored.length(); i++) {
            if (stored.getJSONObject(i).getString("uuid").equals("order-apply-1")) {
                storedDeletion = stored.getJSONObject(i).getString("deleted_at");
            }
        }
        assertEquals(now, storedDeletion);
    }

    @Test
    public void savingTheSharedSecretStoresItTrimmed() throws Exception {
        openHome();
        openOrder(OPEN);
        ((EditText) home.findViewById(R.id.et_sharedSecret)).setText("  hatake-42 ");
        // The secret was typed with spaces on both sides; the server must receive hatake-42 alone.
        click(R.id.btn_save);
        waitFor(() -> app.getString(R.string.update_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hatake-42", order("order-apply-1").getString("shared_secret"));
    }

    @Test
    public void deletingAfterConfirmationRemovesTheOrderAndReturns() throws Exception {
        openHome();
        openOrder(OPEN);
        click(R.id.btn_remove_order);
        // The confirmation comes first; nothing is deleted until its positive button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.really_delete_order_request), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Back on the list, one row fewer shows. The order is also gone from AppData and marked
        // deleted on the server.
        waitFor(() -> shown() instanceof OrderListFragment && rows().size() == 6);
        assertFalse(rows().contains(OPEN));
        assertFalse(AppData.orderDataMap.containsKey("order-apply-1"));
        assertFalse(order("order-apply-1").getString("deleted_at").isEmpty());
    }

    @Test
    public void operatingStatusLoadsEveryCollectingOrderAndRefreshes() throws Exception {
        openHome(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LIGHT);
        click(R.id.btn_status);
        // There is one page per collecting order. Both must finish their first load, and no
        // progress dialog may stay up.
        waitFor(() -> pages().size() == 2 && !refreshing(pages().get(0)) && !refreshing(pages().get(1)));
        assertNoDialogShowing();
        View first = pages().get(0).getView(), second = pages().get(1).getView();
        assertEquals(COLLECTING_1, text(first, R.id.tv_order_title_text));
        assertEquals(COLLECTING_2, text(second, R.id.tv_order_title_text));
        assertEquals("10 min", text(first, R.id.tv_timer_value));
        assertEquals(Arrays.asList(2, 1), ReflectionHelpers.getField(first.findViewById(R.id.bargraph), "pointList"));

        // A harvest with an empty sample list for the second order, received on a later day,
        // becomes a single point of 1 on that page's graph after its pull.
        backend.state().getJSONArray("harvests").put(new JSONObject().put("order", "order-collect-2")
                .put("received_at", "2024-03-05 09:00:00 UTC").put("harvest", new JSONArray()));
        pull(second.findViewById(R.id.operating_scroll_view));
        waitFor(() -> Arrays.asList(1).equals(ReflectionHelpers.getField(second.findViewById(R.id.bargraph), "pointList")));

        // get_real_requests answers -2 to a changed password: the page stops refreshing and says so
        backend.state().getJSONObject("users").getJSONObject("user-0001").put("password", "changed");
        pull(first.findViewById(R.id.operating_scroll_view));
        waitFor(() -> !refreshing(pages().get(0)));
        assertEquals(app.getString(R.string.server_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postCountGraphCountsUpwardsAndKeepsTheServersDaysWestOfUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so the finally block restores it for the tests that
        // follow.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            openHome(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LIGHT);
            // before any count arrives: the empty graph reads 5 at the top down to 0
            String password = backend.state().getJSONObject("users").getJSONObject("user-0001").getString("password");
            // A changed password makes the first load fail, so the graph is read before any counts
            // arrive.
            backend.state().getJSONObject("users").getJSONObject("user-0001").put("password", "changed");
            click(R.id.btn_status);
            waitFor(() -> pages().size() == 2 && !refreshing(pages().get(0)));
            View graph = pages().get(0).getView().findViewById(R.id.bargraph);
            assertEquals(Arrays.asList("5", "4", "3", "2", "1", "0"), ReflectionHelpers.getField(graph, "yTextPaintText"));

            // the seed's posts of 03/01 and 03/02 (UTC days) keep their days
            backend.state().getJSONObject("users").getJSONObject("user-0001").put("password", password);
            // With the password restored, the pull loads the counts into the same graph view.
            pull(pages().get(0).getView().findViewById(R.id.operating_scroll_view));
            waitFor(() -> Arrays.asList(2, 1).equals(ReflectionHelpers.getField(graph, "pointList")));
            assertEquals(Arrays.asList("03/01", "03/02"), ReflectionHelpers.getField(graph, "xTextPaintText"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Signs in the seed's registered device on a phone with these hardware sensors and loads its orders. */
    private void openHome(int... sensorTypes) {
        // Sensors are added before launch because HomeActivity registers the sensors when it is
        // created.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : sensorTypes) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        signInRegisteredDevice();
        home = (HomeActivity) launch();
        waitFor(() -> rows().size() == 7);
    }

    /** Taps the order's row and waits until the order and its sensors are shown. */
    private Fragment openOrder(String title) {
        row(title).performClick();
        // All three must hold: the detail is shown, its title is this order's, and its sensor list
        // has been filled in with the ● marks.
        waitFor(() -> shown() instanceof DetailedOrderFragment
                && text(shown().getView(), R.id.tv_recipe).equals(title)
                && text(shown().getView(), R.id.tv_sensors).contains("●"));
        return shown();
    }

    /** Taps the participation toggle; the server and then the reloaded screen show the new state. */
    private void toggle(Fragment detail, String orderId, String farmStatus, String state, boolean checked)
            throws Exception {
        // The server and toggle checks run only after the label changes, so they see the settled
        // state.
        detail.getView().findViewById(R.id.toggleButton).performClick();
        waitFor(() -> text(detail.getView(), R.id.tv_farm_state).equals(state));
        assertEquals(farmStatus, order(orderId).getString("farm_status"));
        assertEquals(checked, ((ToggleButton) detail.getView().findViewById(R.id.toggleButton)).isChecked());
    }

    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    private List<Fragment> pages() {
        // The status screen's pages are its child fragments, one per collecting order.
        return shown().getChildFragmentManager().getFragments();
    }

    private static boolean refreshing(Fragment page) {
        // A page still refreshing has not finished its load.
        return ((SwipeRefreshLayout) page.getView().findViewById(R.id.operating_scroll_view)).isRefreshing();
    }

    private void click(int id) {
        // The idle run lets the click's fragment transaction and any posted work run before the
        // caller looks.
        home.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /** A pull on the layout, as its refresh gesture ends. */
    private static void pull(View layout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Any screen but a created order list yields an empty list, so the waits keep polling
        // instead of throwing.
        if (shown() instanceof OrderListFragment && shown().getView() != null) {
            RecyclerView list = (RecyclerView) shown().getView().findViewById(R.id.lv_order_list);
            // This counts only the rows that are laid out, not the adapter's items.
            for (int i = 0; i < list.getChildCount(); i++) {
                titles.add(text(list.getChildAt(i), R.id.order_titleV));
            }
        }
        return titles;
    }

    private View row(String title) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.lv_order_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.order_titleV).equals(title)) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails the test and names the title.
        throw new AssertionError("no row " + title);
    }

    private void assertRows(List<String> expected) {
        try {
            waitFor(() -> rows().equals(expected));
        } catch (AssertionError timedOut) {
            assertEquals(expected, rows());
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static JSONObject order(String id) throws Exception {
        // The live state of the backend: changes made through it are what the server answers next.
        return backend.state().getJSONObject("orders").getJSONObject(id);
    }

    /** Midnight UTC of that day as the list shows it, in the device's zone. */
    private static String local(int year, int month, int day) {
        // For example, with the zone at America/New_York, 2024-03-01 midnight UTC reads 2024/02/29
        // 19:00.
        return ZonedDateTime.of(year, month, day, 0, 0, 0, 0, ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"));
    }
}
