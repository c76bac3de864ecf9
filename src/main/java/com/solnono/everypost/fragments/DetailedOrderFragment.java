/*
 * Shows one order's details, named by the ORDER_ID argument, and lets the user change its state,
 * save its shared secret or delete it. loadData asks GetOrderDetailsRequester for the order,
 * either from the server or from local storage. onGetOrderDetailsResult fills the text views and
 * then starts the sensor-list and post-count requests. onGetSensorResult and onGetPostCountResult
 * finish the sensor text, the toggle and the graphs. The callbacks share orderDetails,
 * sensorIDList, sensorIDListIdx, sensorDisplayStr and pDialog, and the click handlers read
 * orderDetails, so they expect a details result to have arrived first.
 */
package com.solnono.everypost.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.solnono.everypost.R;
import com.solnono.everypost.activities.HomeActivity;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.common.utils.TimeUnitUtils;
import com.solnono.everypost.interfaces.OnDeleteOrder;
import com.solnono.everypost.interfaces.OnGetOrderDetailsResult;
import com.solnono.everypost.interfaces.OnGetPostCount;
import com.solnono.everypost.interfaces.OnGetSensorResult;
import com.solnono.everypost.interfaces.OnUpdateOrderResult;
import com.solnono.everypost.interfaces.OnUpdateSharedSecretResult;
import com.solnono.everypost.utils.GPSAlertDialog;
import com.solnono.everypost.utils.HGraph;
import com.solnono.everypost.utils.OrderDetails;
import com.solnono.everypost.utils.PostCountParser;
import com.solnono.everypost.utils.SensorDetails;
import com.solnono.everypost.utils.SensorParser;
import com.solnono.everypost.utils.VGraph;
import com.solnono.everypost.volleyrequester.DeleteOrderRequester;
import com.solnono.everypost.volleyrequester.GetOrderDetailsRequester;
import com.solnono.everypost.volleyrequester.GetPostCountRequester;
import com.solnono.everypost.volleyrequester.GetSensorListRequester;
import com.solnono.everypost.volleyrequester.UpdateOrderRequester;
import com.solnono.everypost.volleyrequester.UpdateOrderSharedSecretRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts as the delegate for six requester types. Each request made here passes this fragment to
 * setDelegate, and its result or error comes back through one of the interface methods below.
 */
public class DetailedOrderFragment extends Fragment implements
        OnGetOrderDetailsResult, OnUpdateSharedSecretResult,
        OnDeleteOrder, OnGetSensorResult, OnUpdateOrderResult, OnGetPostCount {

    /**
     * Key of the argument bundle that holds the order id. When the fragment has no arguments,
     * orderID stays "" and every request is made with an empty id.
     */
    private static final String ORDER_ID = "ORDER_ID";
    private String orderID = "";
    private Context context;
    private ProgressDialog pDialog;

    private TextView
            tv_recipe, tv_farm_name, tv_farm_state,
            tv_organization_value, tv_business_value, tv_description_value,
            tv_purpose_value, tv_range_of_data_usage_value, tv_data_provider_value,
            tv_post_rate_value, tv_application_period_value,
            tv_data_acquisition_period_value, tv_data_acquisition_method_value,
            tv_measurement_interval_value, tv_measurement_time_range_value,
            tv_data_reception_delay_value, tv_points_per_post_value,
            tv_get_points_value, tv_bonus_points_value, tv_get_bonus_points_value,
            tv_totalCompletion, tv_judge;

    private Button btn_remove_order, btn_save;

    private RatingBar ratingBar;

    private ToggleButton toggleButton;
    private RelativeLayout progressLayout, businessLayout, post_info, completionLayout;
    private LinearLayout mainLayout;
    private SwipeRefreshLayout sv;

    private TextView sensorDataTV;

    private VGraph graph;
    private HGraph hBarGraph;

    private EditText et_sharedSecret;

    /**
     * Stays null until the first onGetOrderDetailsResult. loadData uses that null to choose a
     * blocking progress dialog on the first load and the swipe indicator on later refreshes.
     */
    private OrderDetails orderDetails = null;

    /**
     * Set only in onGetPostCountResult. On the first load the completion percentage in
     * onGetOrderDetailsResult is therefore computed with 0.
     */
    private int postCount = 0;

    /**
     * Sensor text built up entry by entry by setSensorDataTVText. It is reset to the no_sensors
     * placeholder on each details result and emptied again before the first name is appended.
     */
    String sensorDisplayStr = "";
    /**
     * Maps each sensor uuid of the order to its state text: null while unknown, "true" or "false"
     * from the sensor's enabled flag, or "invalid" when the sensor is unavailable on this device.
     */
    Map<String, String> sensorIDList = new HashMap<>();
    /**
     * Counts sensors handled across onGetSensorResult calls. When it reaches sensorIDList.size()
     * the load is treated as finished. loadData sets it back to 0.
     */
    int sensorIDListIdx = 0;
    /**
     * Lower-cased sensor names. They are never cleared and are read by the toggle handler to tell
     * whether the order uses GPS.
     */
    Set<String> sensorNames = new HashSet<>();

    /**
     * Tag attached to this fragment's requests so that AppController can cancel them together.
     */
    private String TAG = getClass().getSimpleName();

    SessionManagement session;
    /**
     * Filled by getSessionData and sent with the shared-secret, delete and post-count requests.
     */
    private String session_uuid = "", session_pswd = "";

    public DetailedOrderFragment() {
        // Required empty public constructor
    }

    /**
     * Binds every view, reads the order id, creates the session and the listeners, then starts the
     * first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_detailed_order, container, false);
        context = getActivity();

        mainLayout = (LinearLayout) view.findViewById(R.id.linear_main);

        progressLayout = (RelativeLayout) view.findViewById(R.id.relative_screening);
        completionLayout = (RelativeLayout) view.findViewById(R.id.completion_layout);
        businessLayout = (RelativeLayout) view.findViewById(R.id.business_layout);
        sv = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        tv_recipe = (TextView) view.findViewById(R.id.tv_recipe);
        tv_judge = (TextView) view.findViewById(R.id.tv_judge);
        tv_totalCompletion = (TextView) view.findViewById(R.id.tv_totalCompletion_value);
        tv_organization_value = (TextView) view.findViewById(R.id.tv_organization_value);
        tv_business_value = (TextView) view.findViewById(R.id.tv_business_value);
        tv_description_value = (TextView) view.findViewById(R.id.tv_description_value);
        tv_purpose_value = (TextView) view.findViewById(R.id.tv_purpose_value);
        tv_range_of_data_usage_value = (TextView) view.findViewById(R.id.tv_range_of_data_usage_value);
        tv_data_provider_value = (TextView) view.findViewById(R.id.tv_data_provider_value);
        tv_post_rate_value = (TextView) view.findViewById(R.id.tv_post_rate_value);
        tv_application_period_value = (TextView) view.findViewById(R.id.tv_application_period_value);
        tv_data_acquisition_period_value = (TextView) view.findViewById(R.id.tv_data_acquisition_period_value);
        tv_data_acquisition_method_value = (TextView) view.findViewById(R.id.tv_data_acquisition_method_value);
        tv_measurement_interval_value = (TextView) view.findViewById(R.id.tv_measurement_interval_value);
        tv_measurement_time_range_value = (TextView) view.findViewById(R.id.tv_measurement_time_range_value);
        tv_data_reception_delay_value = (TextView) view.findViewById(R.id.tv_data_reception_delay_value);
        tv_farm_name = (TextView) view.findViewById(R.id.tv_farm_name);

        sensorDataTV = (TextView) view.findViewById(R.id.tv_sensors);

        tv_farm_state = (TextView) view.findViewById(R.id.tv_farm_state);
        post_info = (RelativeLayout) view.findViewById(R.id.pointInfoLayout);
        tv_points_per_post_value = (TextView) view.findViewById(R.id.tv_points_per_post_value);
        tv_get_points_value = (TextView) view.findViewById(R.id.tv_get_points_value);
        tv_bonus_points_value = (TextView) view.findViewById(R.id.tv_bonus_points_value);
        tv_get_bonus_points_value = (TextView) view.findViewById(R.id.tv_get_bonus_points_value);

        et_sharedSecret = (EditText) view.findViewById(R.id.et_sharedSecret);
        toggleButton = (ToggleButton) view.findViewById(R.id.toggleButton);
        btn_save = (Button) view.findViewById(R.id.btn_save);
        btn_remove_order = (Button) view.findViewById(R.id.btn_remove_order);

        graph = (VGraph) view.findViewById(R.id.graph);
        hBarGraph = (HGraph) view.findViewById(R.id.hBarGraph);

        ratingBar = (RatingBar) view.findViewById(R.id.rating_bar1);

        // The graphs are initialised empty here so they can be drawn before any post counts
        // arrive.
        hBarGraph.initializeHGraph();
        graph.initializeVGraph();

        if (getArguments() != null) {
            orderID = getArguments().getString(ORDER_ID);
        }

        // onDestroyView sets pDialog to null, so a recreated view builds a new dialog for the new
        // context instead of reusing a dismissed one.
        if (pDialog == null) pDialog = AppData.getPDialog(context);

        session = new SessionManagement(getActivity());
        // Must run before clickEvents and loadData, because the requests they start read
        // session_uuid and session_pswd.
        getSessionData();
        clickEvents();
        sv.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        loadData();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the requests tagged TAG so that their callbacks do not run against a view that
        // no longer exists.
        AppController.getInstance().cancelPendingRequests(TAG);

        if (pDialog != null) pDialog.dismiss();
        pDialog = null;
    }

    /**
     * Wires all user actions. Each handler that sends a request checks connectivity first and
     * shows internet_error when offline.
     */
    private void clickEvents() {


        // Opens the owner's web page, taking the URL from the loaded orderDetails, as a new
        // fragment in HomeActivity.
        businessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).addFragment(
                        CustomizedWebViewFragment.newInstance(
                                orderDetails.getRestaurantOwnerWebUrl()
                        )
                );
            }
        });

        // Tapping the background moves focus to the main layout. et_sharedSecret then loses focus,
        // and its listener below hides the keyboard.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setFocusableInTouchMode(true);
                v.setFocusable(true);
                et_sharedSecret.clearFocus();
                v.requestFocus();
            }
        });

        et_sharedSecret.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Hides the soft keyboard whenever the secret field loses focus, whether
                        // from a background tap or from the save button.
                        if (!hasFocus) {
                            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                });

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                // The GPS prompt appears only in this case: the toggle has just been switched on,
                // the order uses a sensor named like the GPS string, the GPS provider is off, and
                // the order is in ApplicationStateNotAllow or CollectingStateSuspend. updateOrder
                // sends "allow" for both of those states.
                if (toggleButton.isChecked() && sensorNames.contains(getString(R.string.GPS).toLowerCase()) && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        ((orderDetails.getSetState() == OrderDetails.OrderState.ApplicationStateNotAllow) ||
                                (orderDetails.getSetState() == OrderDetails.OrderState.CollectingStateSuspend))) {
                    showGPSMessage();
                }
                // The state change is sent whether or not the GPS prompt was shown.
                if (AppData.internetOnline(getContext())) updateOrder();
                else {
                    Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
                }
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing focus first hides the keyboard through the focus listener before the
                // request starts.
                et_sharedSecret.clearFocus();

                if (AppData.internetOnline(getActivity())) {
                    pDialog.show();
                    UpdateOrderSharedSecretRequester updateOrderSharedSecretRequester =
                            new UpdateOrderSharedSecretRequester(getContext(), session_uuid, session_pswd, orderID, et_sharedSecret.getText().toString().trim());
                    updateOrderSharedSecretRequester.setDelegate(DetailedOrderFragment.this);
                    updateOrderSharedSecretRequester.response_sharedSecret();
                } else {
                    Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
                }
            }
        });

        btn_remove_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message;
                // Orders that are collecting or waiting get a stronger confirmation text than
                // orders in any other state.
                if ((orderDetails.getSetState() == OrderDetails.OrderState.CollectingStateAllow) || (orderDetails.getSetState() == OrderDetails.OrderState.WaitingState)) {
                    message = getString(R.string.delete_active_order_request);
                } else {
                    message = getString(R.string.really_delete_order_request);
                }
                new AlertDialog.Builder(getContext())
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Connectivity is checked when the user confirms, not when the
                                // button is pressed.
                                if (AppData.internetOnline(getActivity())) {
                                    pDialog.show();
                                    DeleteOrderRequester deleteOrderRequester =
                                            new DeleteOrderRequester(session_uuid, session_pswd, orderID);
                                    deleteOrderRequester.setDelegate(DetailedOrderFragment.this);
                                    deleteOrderRequester.response_deleteOrder();
                                } else {
                                    Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.negative_button, null)
                        .show();
            }
        });
    }

    /**
     * Reloads the order. Online it asks the server for details, and the details callback chains
     * the sensor and post-count requests. Offline it uses local data and fills the sensor text
     * itself.
     */
    private void loadData() {
        if (orderDetails == null) {
            pDialog.show();

        } else {
            sv.setRefreshing(true);
        }
        // Clears the sensor tracking so that entries and counts from the previous load do not
        // count toward this load's completion check.
        sensorIDList.clear();
        sensorIDListIdx = 0;

        GetOrderDetailsRequester orderDR = new GetOrderDetailsRequester(getContext(), orderID, TAG);
        orderDR.setDelegate(this);

        // Used only on the offline branch. The online post-count request is made later, from
        // onGetOrderDetailsResult.
        GetPostCountRequester postCR = new GetPostCountRequester(getActivity());
        postCR.setDelegate(this);

        if (AppData.internetOnline(getActivity())) {
            // Cancels any pending post-count request with this tag, so an older count does not
            // arrive during the new load.
            AppController.getInstance().cancelPendingRequests(TAG, R.id.get_post_count);
            orderDR.response_getOrderDetails();
        } else {
            // Loads the stored order. The loop below reads orderDetails, so it relies on this
            // having delivered a result.
            orderDR.offlineOrder();
            if (AppData.sensorStateMap.size() != 0) {
                Map<String, String> map = session.getSensorName();
                // Drops the placeholder that the details callback set, so sensor entries are not
                // appended after it.
                if (sensorDisplayStr.equals(getString(R.string.no_sensors))) sensorDisplayStr = "";
                // Lists only sensors that have a cached state and belong to this order. The name
                // comes from the session's id-to-name map and the unit from the order's sensor
                // list.
                for (String sensorId : AppData.sensorStateMap.keySet()) {
                    if (orderDetails.getSensorIdList().containsKey(sensorId)) {
                        setSensorDataTVText(map.get(sensorId), orderDetails.getSensorIdList().get(sensorId));
                    }
                }
                sensorDataTV.setText(sensorDisplayStr);
            }

            // Offline, the post count comes from the value cached in the session for this order.
            postCR.offline_postCount(session.getOrderPostCount(orderID));
        }

    }

    /**
     * Sends the action that flips the order's current state. Allowed or running states send "deny"
     * or "suspend", and not-allowed or suspended states send "allow". Any other state sends
     * nothing and only hides the dialog.
     */
    private void updateOrder() {
        if (pDialog != null) pDialog.show();
        UpdateOrderRequester updateOrderRequester = new UpdateOrderRequester(getActivity(), orderID);
        updateOrderRequester.setDelegate(this);
        switch (orderDetails.getSetState()) {
            case ApplicationStateAllow:
                updateOrderRequester.result_updateOrder("deny");
                break;
            case ApplicationStateNotAllow:
                updateOrderRequester.result_updateOrder("allow");
                break;
            case WaitingState:
                updateOrderRequester.result_updateOrder("suspend");
                break;
            case WaitingStateSuspend:
                updateOrderRequester.result_updateOrder("allow");
                break;
            case CollectingStateAllow:
                updateOrderRequester.result_updateOrder("suspend");
                break;
            case CollectingStateSuspend:
                updateOrderRequester.result_updateOrder("allow");
                break;
            default:
                pDialog.hide();
                break;
        }
    }

    @Override
    public void onGetOrderDetailsResult(OrderDetails orderDetails) {
        // A result that arrives after the fragment has been detached is dropped, because the steps
        // below need a context.
        if (getContext() == null) return;
        this.orderDetails = orderDetails;
        // Placeholder text, kept when the order has no sensors and replaced once the first sensor
        // entry is appended.
        sensorDisplayStr = context.getString(R.string.no_sensors);
        boolean isJudged = orderDetails.getJudgeType();
        tv_judge.setVisibility(isJudged ? View.VISIBLE : View.GONE);
        tv_judge.setText(orderDetails.getOrderJudgeStatusString());
        tv_judge.setTextColor(orderDetails.getOrderJudgeStatusColor());

        ratingBar.setRating(orderDetails.getRestaurantOwnerRank());
        /* get and set sensor names */
        for (String sensorId : orderDetails.getSensorIdList().keySet()) sensorIDList.put(sensorId, null);

        ArrayList<String> sensors = new ArrayList<>();
        for (String sensorId : sensorIDList.keySet()) sensors.add(sensorId);

        GetPostCountRequester postCR = new GetPostCountRequester(getActivity());
        postCR.setDelegate(this);
        // Online, the sensor-list callback finishes the load. Offline, the states are taken from
        // AppData.sensorStateMap: the order counts as all enabled unless some state is "false",
        // and as having an unavailable sensor if some state is "invalid".
        if (AppData.internetOnline(getActivity())) {
            GetSensorListRequester sensorRequester = new GetSensorListRequester(TAG);
            sensorRequester.setDelegate(this);
            sensorRequester.response_getSensor(sensors);
            postCR.response_getPostCount(session_uuid, session_pswd, orderID);
        } else {
            if (AppData.sensorStateMap.size() != 0) {
                for (String sensorId : sensors) sensorIDList.put(sensorId, AppData.sensorStateMap.get(sensorId));
                orderDetails.setAllOrderSensorsEnabled(!sensorIDList.containsValue(String.valueOf(false)));
                orderDetails.hasUnavailableSensor = sensorIDList.containsValue("invalid");
                toggleToggleButtonTextAndState();
            }
            if (pDialog != null) pDialog.hide();
            sv.setRefreshing(false);
        }

        // With no sensors there are none to wait for, so both loading indicators stop here.
        if (sensorIDList.size() == 0) {
            if (pDialog != null) pDialog.hide();
            sv.setRefreshing(false);
        }

        tv_recipe.setText(orderDetails.getRecipeName());
        progressLayout.setVisibility(orderDetails.getJudgeType() ? View.VISIBLE : View.GONE);
        completionLayout.setVisibility(orderDetails.getPointSupplyEnabled() ? View.VISIBLE : View.INVISIBLE);
        // Rounds the share of posts up to a whole percent. For example, 7 of 20 gives 35%, and 7
        // of 30 gives 23.3, which becomes 24%. A maximum of 0 makes the double division Infinity
        // or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
        tv_totalCompletion.setText(
                (int) Math.ceil(100.0 * postCount / orderDetails.getMaximumPostCount()) + "%"
        );
        tv_organization_value.setText(orderDetails.getOrgName());
        if (orderDetails.getOrderDescription().equals("")) {
            tv_description_value.setText(R.string.no_description_msg);
        } else tv_description_value.setText(orderDetails.getOrderDescription());
        if (orderDetails.getPurpose().equals("")) {
            tv_purpose_value.setText(R.string.no_purpose_msg);
        } else tv_purpose_value.setText(orderDetails.getPurpose());
        tv_application_period_value.setText(orderDetails.getApplicationTimeFrame2());
        tv_business_value.setText(orderDetails.getRestaurantOwnerBusinessType());
        // Builds one line per usage. Commercial and third-party use with a name gives three lines:
        // commercial, third party, then the third-party label followed by the name. If neither
        // flag is set, the no_data_usage_range text is shown.
        String dataUsage = "";
        if (orderDetails.getCommercialUse()) {
            dataUsage = getString(R.string.commercial_usage);
        }
        if (orderDetails.getThirdParty()) {
            dataUsage += (dataUsage.equals("") ? "" : "\n") + getString(R.string.third_party_usage);
            if (orderDetails.getThirdPartyName() != null)
                dataUsage += "\n" + getString(R.string.third_parties) + orderDetails.getThirdPartyName();
        }
        if (dataUsage.equals("")) dataUsage = getString(R.string.no_data_usage_range);
        tv_range_of_data_usage_value.setText(dataUsage);

        if (orderDetails.getPointSupplyEnabled()) {
            tv_data_provider_value.setText(R.string.has_compensation);
        } else {
            tv_data_provider_value.setText(R.string.no_compensation);
        }

        tv_post_rate_value.setText(orderDetails.getOrderScorePostRate() + "%");
        post_info.setVisibility(orderDetails.getPointSupplyEnabled() ? View.VISIBLE : View.GONE);
        tv_points_per_post_value.setText(orderDetails.getPointRate());
        tv_get_points_value.setText(String.valueOf(orderDetails.getMinimumPostCountToPoint()));
        tv_bonus_points_value.setText(String.valueOf(orderDetails.getBonusPoint()));
        tv_get_bonus_points_value.setText(String.valueOf(orderDetails.getMinimumPostCountToComplete()));

        tv_data_acquisition_method_value.setText(R.string.data_acquisition_method_value);
        // Each time value is shown with its unit converted by TimeUnitUtils. For the permissible
        // range, a plus-minus sign goes in front.
        String engTimeUnit = orderDetails.getTimeUnit();
        String timePermissibleRangeUnit = orderDetails.getTimePermissibleRangeUnit();
        String timeMaxLatencyUnit = orderDetails.getTimeMaximumLatencyUnit();
        tv_measurement_interval_value.setText(
                orderDetails.getTimeInterval()
                        + TimeUnitUtils.convertToForeignTimeUnit(getContext(), engTimeUnit)
        );
        tv_measurement_time_range_value.setText(
                "\u00b1" +
                        orderDetails.getTimePermissibleRange()
                        + TimeUnitUtils.convertToForeignTimeUnit(getContext(), timePermissibleRangeUnit)
        );
        tv_data_reception_delay_value.setText(
                orderDetails.getTimeMaximumLatency()
                        + TimeUnitUtils.convertToForeignTimeUnit(getContext(), timeMaxLatencyUnit)
        );
        tv_farm_name.setText(getString(R.string.farm_name) + " " + AppData.farm_name);

        tv_data_acquisition_period_value.setText(orderDetails.getDataAcquisitionPeriod());

        // The literal text "null" is treated like a missing secret, so the field is left empty.
        if ((orderDetails.getSharedSecret() != null) && (!orderDetails.getSharedSecret().equals("null"))) {
            et_sharedSecret.setText(orderDetails.getSharedSecret());
        } else {
            et_sharedSecret.setText("");
        }
    }

    @Override
    public void onGetOrderDetailsLoadingError() {
        // Stops both loading indicators, because only one of them is showing, depending on whether
        // this was the first load.
        if (pDialog != null) pDialog.hide();
        sv.setRefreshing(false);
    }

    /**
     * Sets the toggle from the order's state. Allowed, waiting and collecting states are checked,
     * suspended and not-allowed states are unchecked, and end, deny, invalid and deleted states
     * are unchecked and disabled.
     */
    private void toggleToggleButtonTextAndState() {
        if (getContext() == null || orderDetails == null) return;
        switch (orderDetails.getSetState()) {
            case ApplicationStateAllow:
                toggleButton.setChecked(true);
                toggleButton.setEnabled(true);
                break;
            case ApplicationStateNotAllow:
                toggleButton.setChecked(false);
                toggleButton.setEnabled(true);
                break;
            case WaitingState:
                toggleButton.setChecked(true);
                toggleButton.setEnabled(true);
                break;
            case WaitingStateSuspend:
                toggleButton.setChecked(false);
                toggleButton.setEnabled(true);
                break;
            case CollectingStateAllow:
                toggleButton.setChecked(true);
                toggleButton.setEnabled(true);
                break;
            case CollectingStateSuspend:
                toggleButton.setChecked(false);
                toggleButton.setEnabled(true);
                break;
            case InvalidState:
            case WaitingStateDeny:
            case CollectingStateDeny:
            case EndCollectingState:
            case DeletedState:
                toggleButton.setChecked(false);
                toggleButton.setEnabled(false);
                break;
            default:
                toggleButton.setChecked(false);
                toggleButton.setEnabled(false);
                break;
        }
        // Visibility is decided from getState, while the switch above uses getSetState. Ended or
        // deleted orders hide the toggle but keep its space in the layout.
        if (orderDetails.getState() == OrderDetails.OrderState.EndCollectingState ||
                orderDetails.getState() == OrderDetails.OrderState.DeletedState) {
            toggleButton.setVisibility(View.INVISIBLE);
        } else {
            toggleButton.setVisibility(View.VISIBLE);
        }

        // An enabled toggle is disabled again while offline, so a state change cannot be started
        // without a connection.
        if (toggleButton.isEnabled()) toggleButton.setEnabled(AppData.internetOnline(context));

        tv_farm_state.setText(orderDetails.getOrderStateString());

        // From API 23 the theme-aware getColor overload is used. Older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv_farm_state.setTextColor(getResources().getColor(orderDetails.getStateColor(), null));
        } else {
            tv_farm_state.setTextColor(getResources().getColor(orderDetails.getStateColor()));
        }
    }

    @Override
    public void onUpdateSharedSecretResult(JSONObject obj) {
        // A reply without "code" counts as 1 and falls through to unknown_error. A code of 0 means
        // success, -1 means failure and -2 means authentication failure.
        int code = obj.optInt("code", 1);
        if (pDialog != null) pDialog.hide();
        if (code == 0) {
            Toast.makeText(context, R.string.update_success, Toast.LENGTH_LONG).show();
        } else if (code == -1) {
            Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
        } else if (code == -2) {
            Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUpdateSharedSecretResultError() {
        if (pDialog != null) pDialog.hide();
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    private void getSessionData() {
        // Reads the credentials stored in the session under the keys "pswd" and "user_id".
        HashMap<String, String> user = session.getUserDetails();
        session_pswd = user.get("pswd");
        session_uuid = user.get("user_id");
    }

    @Override
    public void onDeleteOrderResult(JSONObject obj) {
        // This requester is not used for a network request. It is only used to remove the stored
        // copy of the order through deleteOrder, which is why it has a null tag.
        GetOrderDetailsRequester requester = new GetOrderDetailsRequester(getContext(), orderID, null);
        requester.setDelegate(this);

        // A missing code defaults to 1 and ends in unknown_error. The dialog is hidden after every
        // branch.
        int code = obj.optInt("code", 1);
        if (code == 0) {
            Toast.makeText(context, R.string.order_delete_message, Toast.LENGTH_LONG).show();
            if (!requester.deleteOrder())
                Toast.makeText(context, R.string.delete_local_order_failed, Toast.LENGTH_LONG).show();

            //fragment pop from backStack
            getFragmentManager().popBackStack();
        } else if (code == -1 && orderDetails.getSetState() == OrderDetails.OrderState.DeletedState) {
            // The server reported failure, but the order is already in DeletedState. The local
            // copy is removed and the screen is closed without an error toast.
            if (!requester.deleteOrder())
                Toast.makeText(context, R.string.delete_local_order_failed, Toast.LENGTH_LONG).show();

            //fragment pop from backStack
            getFragmentManager().popBackStack();
        } else if (code == -1 && orderDetails.getSetState() != OrderDetails.OrderState.DeletedState) {
            Toast.makeText(context, R.string.request_failed, Toast.LENGTH_LONG).show();
        } else if (code == -2) {
            Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
        if (pDialog != null) pDialog.hide();
    }

    @Override
    public void onDeleteOrderResultError() {
        if (pDialog != null) pDialog.hide();
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onGetSensorResult(ArrayList<SensorDetails> sensors) {

        // Replaces the no_sensors placeholder before the first name is appended.
        if (sensorDisplayStr.equals(getString(R.string.no_sensors))) sensorDisplayStr = "";
        for (int i = 0; i < sensors.size(); i++) {
            sensorNames.add(sensors.get(i).getName().toLowerCase());
            for (int j = 0; j < sensorIDList.size(); j++) {
                // Records "true" or "false" from the server's enabled flag. A sensor that this
                // device reports unavailable by name is then overwritten with "invalid".
                if (sensorIDList.containsKey(sensors.get(i).getUuid())) {
                    sensorIDList.put(sensors.get(i).getUuid(), String.valueOf(sensors.get(i).isEnabled()));
                }

                if (!AppData.sensors.getAvailabilityOfSensor(sensors.get(i).getName())) {
                    sensorIDList.put(sensors.get(i).getUuid(), "invalid");
                }
            }
            // Counting per sensor, rather than per call, lets results arrive in several batches.
            // Only the call that brings the count up to the number of tracked sensors finishes the
            // load.
            sensorIDListIdx++;
            setSensorDataTVText(
                    sensors.get(i).getDisplay_name(),
                    orderDetails.getSensorIdList().get(sensors.get(i).getUuid())
            );
        }
        // Once every sensor is known, this block works out the enabled and unavailable flags, sets
        // the toggle, shows the sensor text and stops the loading indicators.
        if (sensorIDListIdx == sensorIDList.size()) {
            orderDetails.setAllOrderSensorsEnabled(!sensorIDList.containsValue(String.valueOf(false)));
            orderDetails.hasUnavailableSensor = sensorIDList.containsValue("invalid");
            toggleToggleButtonTextAndState();
            sensorDataTV.setText(sensorDisplayStr);
            sv.setRefreshing(false);
            if (pDialog != null) pDialog.hide();

            // If the shared order map is still empty, the activity is asked to load the order list
            // before the lookup below.
            if (AppData.orderDataMap.size() == 0)
                ((HomeActivity) getActivity()).getOrderList();
            // Puts the fresh details into the shared map entry. GPS tracking is started only when
            // the order is CollectingStateAllow and is stopped for every other state.
            AppData.orderDataMap.get(orderDetails.getOrderId()).orderD = orderDetails;
            if (AppData.orderDataMap.get(orderDetails.getOrderId()).orderD.getSetState() == OrderDetails.OrderState.CollectingStateAllow)
                AppData.orderDataMap.get(orderDetails.getOrderId()).connectGPS();
            else AppData.orderDataMap.get(orderDetails.getOrderId()).disconnectGPS();
        }
    }

    /**
     * Appends one entry, with a newline between entries: a bullet, the label and translated name,
     * then on an indented second line the unit label and the unit. Two sensors give two such
     * two-line blocks.
     */
    private void setSensorDataTVText(String name, String unit) {
        String nameTrns = SensorParser.getTranslatedName(context, name);
        if (!sensorDisplayStr.equals("")) sensorDisplayStr += "\n";
        sensorDisplayStr += " ● " +
                getString(R.string.sensor_name) + nameTrns +
                "\n\t\t\t\t " +
                getString(R.string.output_unit) + unit;
    }

    @Override
    public void onGetSensorResultError() {
        sv.setRefreshing(false);
        if (pDialog != null) pDialog.hide();

        // The context check guards only the toast. The indicators are stopped in every case.
        if (getContext() != null) Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onOrderUpdateResult() {
        if (pDialog != null) pDialog.hide();
        // Reloads from the server so the toggle and state text show the state the server now
        // holds.
        loadData();
    }

    @Override
    public void onOrderUpdateResultError(JSONObject obj) {
        // A null body is treated as a server failure. Without a "code" key the value is 0, which
        // falls into unknown_error.
        if (pDialog != null) pDialog.hide();

        if (obj != null) {
            int code = obj.optInt("code");
            if (code == -1) {
                Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
            } else if (code == -2) {
                Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
        }
        sv.setRefreshing(false);
        loadData();
        // Resets the toggle from the current orderDetails, which undoes the checked change the
        // user's click made on the button.
        toggleToggleButtonTextAndState();
    }

    public void showGPSMessage() {
        GPSAlertDialog dialog = new GPSAlertDialog(getActivity());
        dialog.getDialogBuilder().show();
        // Asks for fine location if either location permission is missing. The answer goes to the
        // activity under AppData.MY_PERMISSIONS_REQUEST_LOCATION.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, AppData.MY_PERMISSIONS_REQUEST_LOCATION);
        }
    }

    @Override
    public void onGetPostCountResult(LinkedHashMap<String, Integer> postMap) {
        // The current count comes from orderDetails. postMap supplies only the per-day bars below.
        postCount = orderDetails.getNowPostCount();
        tv_totalCompletion.setText(
                (int) Math.ceil(100.0 * postCount / orderDetails.getMaximumPostCount()) + "%"
        );

        hBarGraph.initializeHGraph();
        // The horizontal bar runs from 0 to the order's maximum, with a marker at the minimum post
        // count needed for points, and is filled to the current count.
        hBarGraph.setMaxValueForHorizontalBar(orderDetails.getMaximumPostCount());
        hBarGraph.setMinimumPostsForPoint(orderDetails.getMinimumPostCountToPoint());
        hBarGraph.setHBarColors(-4671304, -12080776);
        hBarGraph.setHBarOtherText(0, context.getString(R.string.point_now), 12, -12080776);
        hBarGraph.setHBarOtherText(1, context.getString(R.string.point_start_pointing), 12, -4210753);
        hBarGraph.setHBarCurrentValue(postCount);
        // PostCountParser keeps its parse results in static state. The label, maximum and value
        // getters below read the result of this call, so it must run first.
        PostCountParser.parse(postMap);
        // Draws one vertical bar per map entry. Values are set by index in the map's insertion
        // order.
        graph.initializeVBars(postMap.size());
        graph.setBarColor(-12080776);
        graph.initializeXTexts(PostCountParser.getxText(), 10, Color.BLACK);
        graph.initializeYTexts(PostCountParser.getyText(), 10, Color.BLACK);
        graph.setMaximumPostCountForADay(PostCountParser.getMaxPostADay());
        int[] values = PostCountParser.getValues();
        for (int i = 0; i < postMap.size(); i++)
            graph.setBarCurrentValue(i, values[i]);
        // Redraws the graph after all its bars have been set.
        graph.invalidate();
    }

    @Override
    public void onGetPostCountError() {
        // Stops both indicators, because a post-count failure ends the load just as a sensor
        // failure does.
        if (pDialog != null) pDialog.hide();
        sv.setRefreshing(false);

        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }
}
