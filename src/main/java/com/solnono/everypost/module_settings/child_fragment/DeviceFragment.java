/*
 * Shows and edits one device's settings: its class, name and uid, an active/inactive choice, and
 * one row per sensor with an on/off switch. onCreateView reads the stored credentials and device
 * id, wires the listeners and calls reloadDeviceInfo, whose answer arrives in
 * onGetDeviceInfoResult and fills the views. Radio choices send UpdateDeviceInfo and switch
 * toggles send UpdateSensorRequester; their answers come back through onUpdateDeviceInfo and
 * onUpdateSensorResults, which show a toast and may load the device again. The progress dialog,
 * the isRejected and isUpdating flags, noData and isOnDestroy are shared by all these callbacks.
 * When the view is torn down, an edited device name is saved.
 */
package com.solnono.everypost.module_settings.child_fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnono.everypost.R;
import com.solnono.everypost.activities.HomeActivity;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.fragments.CustomizedWebViewFragment;
import com.solnono.everypost.fragments.SensorDetailsFragment;
import com.solnono.everypost.interfaces.OnGetDeviceInfoResult;
import com.solnono.everypost.interfaces.OnUpdateDeviceInfo;
import com.solnono.everypost.interfaces.OnUpdateSensorResults;
import com.solnono.everypost.utils.DeviceDetails;
import com.solnono.everypost.utils.MySensor;
import com.solnono.everypost.utils.OrderDetails;
import com.solnono.everypost.utils.SensorData;
import com.solnono.everypost.volleyrequester.GetDeviceInfoRequester;
import com.solnono.everypost.volleyrequester.UpdateDeviceInfo;
import com.solnono.everypost.volleyrequester.UpdateSensorRequester;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceFragment  extends Fragment implements OnGetDeviceInfoResult, OnUpdateSensorResults, OnUpdateDeviceInfo {

    private TextView tv_device_class,tv_device_uid;
    private EditText tv_device_name;
    private RadioButton radio_active, radio_inactive;
    private LinearLayout lv_sensor_list;
    private ScrollView scrollView;
    private Button btn_advance_configuration;
    /**
     * Built in onCreateView from the activity, and supplies the credentials and the app device id
     * used by every request below.
     */
    SessionManagement session;
    /**
     * Both credentials start empty and are overwritten by getSessionData before any request is
     * built.
     */
    private String session_uuid = "";
    private String session_pswd = "";
    private String app_device_id = "";
    private Context context;
    /**
     * Shown before each request and hidden, not dismissed, in each result callback so it can be
     * reused. onDestroyView dismisses it and sets it to null, so every use checks for null first.
     */
    private ProgressDialog pDialog;
    /**
     * True until a load returns code 0, and set back to true on any non-zero code or load error.
     * onDestroyView saves the name only when this is false, so a screen that never loaded pushes
     * nothing.
     */
    private boolean noData = true;

    /**
     * Keyed by switch view id. True only between a revert (the turn-off dialog declined, or a
     * toggle not sent while offline) and the listener seeing it.
     */
    private Map<Integer, Boolean> isRejected;
    /**
     * Set in onDestroyView before the name save is sent. When that save answers,
     * onUpdateDeviceInfo sees true here and does not reload into a view that is gone.
     */
    private boolean isOnDestroy = false;

    //Suppresses the switch listeners while the switches are set from loaded device info.
    private boolean isUpdating = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_settings, container, false);
        context = getActivity();
        // A view made again on the way back from a sub-screen is live, so saves reload it again.
        isOnDestroy = false;
        // The dialog is null on first creation and again after onDestroyView, so a fresh one is
        // made each time the view is built.
        if (pDialog == null)
            pDialog = AppData.getPDialog(context);

        tv_device_class = (TextView) view.findViewById(R.id.tv_device_class);
        tv_device_name = (EditText) view.findViewById(R.id.tv_device_name);
        tv_device_uid = (TextView) view.findViewById(R.id.tv_device_uid);

        lv_sensor_list = (LinearLayout) view.findViewById(R.id.lv_sensor_list);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        btn_advance_configuration = (Button) view.findViewById(R.id.btn_advance_configuration);

        radio_active = (RadioButton) view.findViewById(R.id.radio_active);
        radio_inactive = (RadioButton) view.findViewById(R.id.radio_inactive);

        session = new SessionManagement(getActivity());
        getSessionData();
        app_device_id = session.getAppDeviceID();
        // The device id is also copied into the shared AppData field.
        AppData.app_device_ID = app_device_id;
        // A fresh map for each view. Entries are added as sensor rows are built, and that happens
        // only once per view, because the new lv_sensor_list starts empty.
        isRejected = new HashMap<>();
        // Listeners are wired before the load starts. The radios use click listeners, which
        // setChecked does not fire, so filling them from loaded data sends no update.
        clickEvents();
        reloadDeviceInfo();
        return view;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed first so it is not left attached to a window whose view is gone.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        pDialog = null;
        isOnDestroy = true;
        // The offline toast is shown on every teardown while offline, whether or not the name
        // changed.
        if(AppData.internetOnline(getActivity())) {
            // Save the device name if it was edited
            if (tv_device_name != null && !AppData.farm_name.equals(tv_device_name.getText().toString()) && !noData) {
                // The delegate is this fragment, so the answer reaches onUpdateDeviceInfo.
                // isOnDestroy is already true there, which skips the reload.
                UpdateDeviceInfo updater = new UpdateDeviceInfo(context);
                updater.setDelegate(this);
                updater.update(session_uuid, session_pswd, app_device_id,
                        tv_device_name.getText().toString(), radio_active.isChecked(),
                        new JSONArray());
            }
        }else {
            Toast.makeText(context,R.string.internet_error,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from onCreateView, after a failed sensor update, and after any device update while
     * the view is live. Results arrive in onGetDeviceInfoResult or onGetDeviceInfoResultError.
     */
    private void reloadDeviceInfo() {
        if (AppData.internetOnline(getActivity())) {

            if (pDialog != null)
                pDialog.show();
            // Pending requests under the get_device_info tag are cancelled before a new one is
            // issued, so that repeated reloads do not queue up.
            AppController.getInstance().cancelPendingRequests(R.id.get_device_info);
            GetDeviceInfoRequester getDeviceInfoRequester = new GetDeviceInfoRequester(getActivity(), session_uuid, session_pswd, app_device_id);
            getDeviceInfoRequester.setDelegate(this);
            getDeviceInfoRequester.response_getDeviceInfo();
        } else {
            Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
        }
    }

    private void getSessionData() {
        // The password and user id come from the "pswd" and "user_id" keys of the stored user
        // details.
        HashMap<String, String> user = session.getUserDetails();
        session_pswd = user.get("pswd");
        session_uuid = user.get("user_id");
    }

    /**
     * Wires the button, the radios and the name field. The sensor switches are wired later, row by
     * row, in onGetDeviceInfoResult.
     */
    private void clickEvents() {

        // Opens the advanced configuration URL from string resources in a web view fragment. The
        // host activity is cast to HomeActivity, so this works only inside that activity.
        btn_advance_configuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).addFragment(CustomizedWebViewFragment.
                        newInstance(getString(R.string.advanced_config_url)));
            }
        });

        // A click means the user chose active, so isChecked is true when it is sent. The current
        // name field is sent with it, which also saves an edited name.
        radio_active.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppData.internetOnline(getActivity())) {
                    if (pDialog != null)
                        pDialog.show();
                    UpdateDeviceInfo updater = new UpdateDeviceInfo(context);
                    updater.setDelegate(DeviceFragment.this);
                    updater.update(session_uuid, session_pswd, app_device_id,
                            tv_device_name.getText().toString(), radio_active.isChecked(),
                            new JSONArray());
                } else {
                    // Nothing was sent while offline, so the choice goes back to inactive.
                    radio_inactive.setChecked(true);
                    Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();

                }
            }
        });

        // Choosing inactive is confirmed first with the same affected-orders message used for
        // sensors. The radio is already checked when the dialog shows, so each button must either
        // send the update or undo the choice.
        radio_inactive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Not cancelable, so the user must pick a button; cancelling would run neither and
                // leave the inactive radio checked with no update sent.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage(R.string.affected_orders)
                        .setCancelable(false)
                        .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(AppData.internetOnline(getActivity())) {
                                    if (pDialog != null)
                                        pDialog.show();
                                    UpdateDeviceInfo updater = new UpdateDeviceInfo(context);
                                    updater.setDelegate(DeviceFragment.this);
                                    // radio_active.isChecked() is the enabled flag sent here,
                                    // together with the current name.
                                    updater.update(session_uuid, session_pswd, app_device_id,
                                            tv_device_name.getText().toString(), radio_active.isChecked(),
                                            new JSONArray());
                                }else{
                                        // Offline, so nothing was sent and the choice goes back to
                                        // active.
                                        radio_active.setChecked(true);
                                    Toast.makeText(context,R.string.internet_error,Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
                            // Declined, so active is checked again and no request is made.
                            public void onClick(DialogInterface dialog, int which) {
                                radio_active.setChecked(true);
                            }
                        })
                        .show();
            }
        });

        // While the name is being edited, its text is aligned to the start. Otherwise it is
        // aligned to the end and the soft keyboard is hidden when focus leaves.
        tv_device_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    ((EditText)v).setGravity(Gravity.START);
                }else{
                    ((EditText)v).setGravity(Gravity.END);

                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        ((LinearLayout)tv_device_name.getParent().getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                v.setFocusableInTouchMode(true);
                v.setFocusable(true);
                tv_device_name.clearFocus();
                v.requestFocus();
            }
        });
    }

    @Override
    public void onGetDeviceInfoResult(DeviceDetails deviceDetails) {
        // A null context means the fragment is no longer attached, so the answer is dropped. The
        // dialog also stays up in that case.
        if (getContext() != null) {
            if (deviceDetails.getCode() == 0) {
                noData = false;
                // The list is scrolled back to the top on every successful load.
                scrollView.smoothScrollTo(0, 0);
                tv_device_class.setText(deviceDetails.getDevice_class_name());
                tv_device_name.setText(deviceDetails.getDevice_name());
                tv_device_uid.setText(deviceDetails.getDevice_uuid());
                // setChecked does not fire the radios' click listeners, so this sends no update.
                if (deviceDetails.isDevice_enabled()) {
                    radio_active.setChecked(true);
                } else {
                    radio_inactive.setChecked(true);
                }

                // Any child means an earlier load already built the rows. They are matched to
                // sensors by the uuid tag and only their switches are refreshed, so no rows are
                // added again.
                if (lv_sensor_list.getChildCount() > 0) {
                    for (int i = 0; i < lv_sensor_list.getChildCount(); i++) {
                        for (MySensor sens : deviceDetails.getObj_My_sensor()) {
                            // Divider views added below Lollipop carry no tag, so the null check
                            // passes over them.
                            if (lv_sensor_list.getChildAt(i).getTag() != null && lv_sensor_list.getChildAt(i).getTag().equals(sens.getUuid())) {
                                // isUpdating makes the switch listener ignore the setChecked
                                // below, so a refresh sends no sensor update. It is cleared only
                                // after both loops end.
                                isUpdating = true;
                                // A switch shows on only when the server has the sensor enabled
                                // and it is available locally. It can be used only when it is
                                // available and the device is enabled. For example, an enabled but
                                // unavailable sensor shows off and cannot be changed.
                                boolean available = AppData.sensors.getAvailabilityOfSensor(sens.getName());
                                ((SwitchCompat) ((RelativeLayout) ((RelativeLayout) lv_sensor_list.getChildAt(i)).getChildAt(0)).getChildAt(1)).setChecked(sens.isEnabled() && available);
                                (((RelativeLayout) ((RelativeLayout) lv_sensor_list.getChildAt(i)).getChildAt(0))).getChildAt(1).setEnabled(available && deviceDetails.isDevice_enabled());
                            }
                        }

                    }
                    isUpdating = false;
                } else {
                    for (final MySensor sens : deviceDetails.getObj_My_sensor()) {

                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View view = inflater.inflate(R.layout.sensor_item_list, lv_sensor_list, false);
                        // The row's uuid tag is used for matching on later loads and is passed as
                        // SENSOR_ID when the row is clicked.
                        view.setTag(sens.getUuid());
                        TextView tv_display_name = (TextView) view.findViewById(R.id.tv_display_name);
                        TextView tv_description = (TextView) view.findViewById(R.id.tv_description);
                        final SwitchCompat sw_public_permission = (SwitchCompat) view.findViewById(R.id.sw_public_permission);

                        tv_display_name.setText(sens.getDisplay_name());
                        tv_description.setText(sens.getDescription());
                        boolean available = AppData.sensors.getAvailabilityOfSensor(sens.getName());
                        boolean enabled = sens.isEnabled();
                        // The check state is set before the listener is attached, so building the
                        // row fires no request.
                        sw_public_permission.setChecked(available && enabled);
                        sw_public_permission.setEnabled(available && deviceDetails.isDevice_enabled());
                        // The switch's uuid tag is matched against each order's sensor id keys
                        // when the switch is turned off.
                        sw_public_permission.setTag(sens.getUuid());
                        // The entry starts as false, so the isRejected.get in the listener never
                        // unboxes a null.
                        isRejected.put(sw_public_permission.getId(), false);

                        //Turning a sensor off asks for confirmation first if running orders use it
                        sw_public_permission.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                                // A true isRejected entry means this event is a revert (declined, or
                                // not sent offline), so it is dropped and the flag cleared. isUpdating
                                // means the switches are being set from loaded data, and no
                                // request should go out.
                                if (!isRejected.get(buttonView.getId()) && !isUpdating) {
                                    if (!isChecked) {
                                        boolean hasAffectedOrders = false;
                                        // An order counts as affected when its sensor id keys
                                        // contain this sensor's uuid and its state is one of the
                                        // four listed. An order in any other state never triggers
                                        // the dialog, even if it uses the sensor.
                                        for (SensorData data : AppData.orderDataMap.values()) {
                                            OrderDetails.OrderState state = data.orderD.getSetState();
                                            if (data.orderD.getSensorIdList().keySet().contains(buttonView.getTag()) && (state == OrderDetails.OrderState.ApplicationStateAllow ||
                                                    state == OrderDetails.OrderState.ApplicationStateNotAllow ||
                                                    state == OrderDetails.OrderState.WaitingState ||
                                                    state == OrderDetails.OrderState.CollectingStateAllow)) {
                                                hasAffectedOrders = true;
                                            }

                                        }

                                        if (hasAffectedOrders) {
                                            // The user confirms before the disable is sent. On
                                            // decline, the switch is turned back on without
                                            // sending anything.
                                            new AlertDialog.Builder(context).setMessage(R.string.affected_orders).setCancelable(false)
                                                    .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // The flag is cleared before sending, so the next
                                                            // real toggle of this switch is handled normally.
                                                            isRejected.put(sw_public_permission.getId(), false);
                                                            if (AppData.internetOnline(getActivity())) {
                                                                if (pDialog != null)
                                                                    pDialog.show();
                                                                // The sensor's loaded location and stop-time fields
                                                                // are resent with the enabled flag set to false. The
                                                                // delegate is this fragment, so the answer reaches
                                                                // onUpdateSensorResults.
                                                                UpdateSensorRequester updateSensorRequester =
                                                                        new UpdateSensorRequester(getContext(), session_uuid,
                                                                                session_pswd, sens.getUuid(), false,
                                                                                sens.getLocation_type(), sens.getLocation_point_prefectures(),
                                                                                sens.getLocation_point_city(), sens.getLocation_point_address(),
                                                                                sens.getLocation_in_out(), sens.getLocation_detail(),
                                                                                sens.getStart_stopTime(), sens.getStop_stopTime());
                                                                updateSensorRequester.setDelegate(DeviceFragment.this);
                                                                updateSensorRequester.response_getUpdateSensor();
                                                            } else {
                                                                // Offline: the switch is turned back on, since
                                                                // nothing was sent. Marked so the listener
                                                                // swallows the revert.
                                                                isRejected.put(sw_public_permission.getId(), true);
                                                                sw_public_permission.setChecked(true);
                                                                Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
                                                            }


                                                        }
                                                    })
                                                    .setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            // The flag is set before setChecked(true) fires the
                                                            // listener again. That event then lands in the else
                                                            // branch below, which clears the flag and sends
                                                            // nothing.
                                                            isRejected.put(buttonView.getId(), true);
                                                            sw_public_permission.setChecked(true);

                                                        }
                                                    })
                                                    .show();
                                        } else {
                                            // No running order uses this sensor, so the disable is
                                            // sent at once without asking.
                                            if (AppData.internetOnline(getActivity())) {
                                                if (pDialog != null)
                                                    pDialog.show();
                                                UpdateSensorRequester updateSensorRequester =
                                                        new UpdateSensorRequester(getContext(), session_uuid,
                                                                session_pswd, sens.getUuid(), false,
                                                                sens.getLocation_type(), sens.getLocation_point_prefectures(),
                                                                sens.getLocation_point_city(), sens.getLocation_point_address(),
                                                                sens.getLocation_in_out(), sens.getLocation_detail(),
                                                                sens.getStart_stopTime(), sens.getStop_stopTime());
                                                updateSensorRequester.setDelegate(DeviceFragment.this);
                                                updateSensorRequester.response_getUpdateSensor();

                                            } else {
                                                // Offline: the switch is turned back on, since
                                                // nothing was sent, and the listener swallows it.
                                                isRejected.put(sw_public_permission.getId(), true);
                                                sw_public_permission.setChecked(true);
                                                Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    } else {
                                        // Turning a sensor on never asks for confirmation; the
                                        // same fields are sent with the enabled flag true.
                                        if (AppData.internetOnline(getActivity())) {
                                            if (pDialog != null)
                                                pDialog.show();


                                            UpdateSensorRequester updateSensorRequester =
                                                    new UpdateSensorRequester(getContext(), session_uuid,
                                                            session_pswd, sens.getUuid(), true,
                                                            sens.getLocation_type(), sens.getLocation_point_prefectures(),
                                                            sens.getLocation_point_city(), sens.getLocation_point_address(),
                                                            sens.getLocation_in_out(), sens.getLocation_detail(),
                                                            sens.getStart_stopTime(), sens.getStop_stopTime());
                                            updateSensorRequester.setDelegate(DeviceFragment.this);
                                            updateSensorRequester.response_getUpdateSensor();

                                        } else {
                                            // Offline: the switch is turned back off, since the
                                            // enable was not sent, and the listener swallows it.
                                            isRejected.put(sw_public_permission.getId(), true);
                                            sw_public_permission.setChecked(false);
                                            Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    // This clears the flag after a swallowed revert. It also runs
                                    // for events during a refresh, where the flag is already
                                    // false.
                                    isRejected.put(buttonView.getId(), false);
                                }
                            }
                        });
                        // Opens the sensor's detail screen for the uuid in the row's tag. It
                        // relies on the host being a HomeActivity.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SensorDetailsFragment sdf = new SensorDetailsFragment();
                                Bundle args = new Bundle();
                                args.putString("SENSOR_ID", (String) v.getTag());
                                sdf.setArguments(args);
                                ((HomeActivity) getActivity()).addFragment(sdf);
                            }
                        });
                        // Unavailable sensors get a row that cannot be clicked, is disabled, and
                        // has a transparent background.
                        view.setClickable(available);
                        view.setEnabled(available);
                        if (!available) {
                            view.setBackgroundColor(Color.TRANSPARENT);
                        }
                        lv_sensor_list.addView(view);

                        // Below Lollipop, a divider one density-unit tall is added after each row.
                        // On a screen of density 2.0 that is a 2-pixel line. The int cast drops
                        // any fraction.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            View line = new View(getContext());
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    (int) getResources().getDisplayMetrics().density);
                            line.setLayoutParams(params);
                            line.setBackgroundColor(Color.argb(204, 204, 204, 204));
                            lv_sensor_list.addView(line);

                        }
                    }
                }
                // The loaded name is kept here so onDestroyView can tell whether the user changed
                // it.
                AppData.farm_name = deviceDetails.getDevice_name();
            } else if (deviceDetails.getCode() == -1) {
                Toast.makeText(context, R.string.no_such_device, Toast.LENGTH_LONG).show();
            } else if (deviceDetails.getCode() == -2) {
                Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();

            }
            // Any failed load clears noData's success state, so leaving the screen after a failure
            // saves nothing.
            if (deviceDetails.getCode() != 0) {
                noData = true;
            }
            // The dialog is hidden rather than dismissed so the next request can show it again.
            if (pDialog != null)
                pDialog.hide();
        }
    }

    @Override
    public void onGetDeviceInfoResultError() {
        if (pDialog != null) {
            pDialog.hide();
        }
        noData = true;
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUpdateSensorResults(JSONObject obj) {
        if (pDialog != null) {
            pDialog.hide();
        }
        // A missing code reads as 1, so it shows the unknown-error toast and triggers a reload.
        int code = obj.optInt("code", 1);
        if (code == 0) {
            Toast.makeText(context, R.string.update_success, Toast.LENGTH_LONG).show();
        } else if (code == -1) {
            Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
        } else if (code == -2) {
            Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
        // After any failure, the device is loaded again. This puts the switches back to the
        // server's state under the isUpdating guard, without adding rows.
        if (code != 0) {
            reloadDeviceInfo();
        }
    }

    @Override
    public void onUpdateSensorResultsError() {
        if (pDialog != null) {
            pDialog.hide();
        }
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUpdateDeviceInfo(int code) {
        switch (code) {
            case 0:
                Toast.makeText(context, R.string.update_success, Toast.LENGTH_LONG).show();
                break;
            case 1:
                Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
                break;
            case -1:
                Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
                break;
            case -2:
                Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
        if (pDialog != null) {
            pDialog.hide();
        }
        // While the view is live, every answer, including success, reloads the device so the
        // radios and name match the server. After onDestroyView the reload is skipped.
        if(!isOnDestroy) {
            reloadDeviceInfo();
        }
    }
}
