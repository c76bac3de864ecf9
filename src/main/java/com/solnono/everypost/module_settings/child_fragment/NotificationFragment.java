/*
 * Shows six notification switches for the signed-in user, fills them from the server when the view
 * is created, and sends all six back when the update button is pressed. Both server calls go
 * through requester objects that report back to this fragment through the delegate callbacks. A
 * single progress dialog is shown before each call and hidden in each callback. The six boolean
 * fields mirror the switches: onCheckedChanged keeps them in step with user taps, and the update
 * request sends these fields. The update button is wired only after a load reply with code 0, so
 * nothing can be sent before the switches hold server values.
 */
package com.solnono.everypost.module_settings.child_fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnGetNotificationSettingsResult;
import com.solnono.everypost.interfaces.OnUpdateNotificationSettingsResult;
import com.solnono.everypost.volleyrequester.GetNotificationSettingRequester;
import com.solnono.everypost.volleyrequester.UpdateNotificationSettingsRequester;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment  extends Fragment implements OnGetNotificationSettingsResult,
        OnUpdateNotificationSettingsResult, CompoundButton.OnCheckedChangeListener {


    SessionManagement session;
    /**
     * Kept from getActivity() so the callbacks can show toasts after the request returns.
     */
    private Context context;

    /**
     * Shown before each request, hidden in each callback, and dismissed in onDestroyView.
     */
    private ProgressDialog pDialog;

    /**
     * Credentials and device ID sent with both the load and the update request; filled in
     * onCreateView before the first request.
     */
    private String session_uuid = "";
    private String session_pswd = "";
    private String app_device_id = "";
    /**
     * Mirrors of the six switches, false until a load reply or a user tap sets them; the update
     * request sends these values.
     */
    private boolean new_order_status = false;
    private boolean auto_accept_order_status = false;
    private boolean start_collect_data_status = false;
    private boolean receive_review_result_status = false;
    private boolean end_collect_data_status = false;
    private boolean fixed_point_status = false;

    private Button tv_update;
    private SwitchCompat sw_new_order;
    private SwitchCompat sw_auto_order;
    private SwitchCompat sw_data_order;
    private SwitchCompat sw_exam_result;
    private SwitchCompat sw_order_complete;
    private SwitchCompat sw_point_established;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notification_settings, container, false);

        context = getActivity();

        // The null check keeps one dialog for the whole fragment instance when its view is created
        // again.
        if (pDialog == null)
            pDialog = AppData.getPDialog(context);

        session = new SessionManagement(getActivity());

        // Must run before notificationData(), because the request is built from these fields.
        getSessionData();
        app_device_id = session.getAppDeviceID();

        // Switches are looked up before the load starts, since the reply calls setChecked on them.
        findViewByID(view);

        notificationData();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // dismiss() rather than hide() so the dialog window does not outlive the view.
        if (pDialog != null)
            pDialog.dismiss();
    }


    private void getSessionData() {

        // The map is read by the keys "pswd" and "user_id"; a missing key leaves the field null.
        HashMap<String, String> user = session.getUserDetails();

        session_pswd = user.get("pswd");
        session_uuid = user.get("user_id");
    }


    private void findViewByID(final View view) {
        tv_update = (Button) view.findViewById(R.id.tv_update);
        sw_new_order = (SwitchCompat) view.findViewById(R.id.sw_new_order);
        sw_auto_order = (SwitchCompat) view.findViewById(R.id.sw_auto_order);
        sw_data_order = (SwitchCompat) view.findViewById(R.id.sw_data_order);
        sw_exam_result = (SwitchCompat) view.findViewById(R.id.sw_exam_result);
        sw_order_complete = (SwitchCompat) view.findViewById(R.id.sw_order_complete);
        sw_point_established = (SwitchCompat) view.findViewById(R.id.sw_point_established);

        // One listener serves all six switches; onCheckedChanged tells them apart by view id.
        sw_new_order.setOnCheckedChangeListener(this);
        sw_auto_order.setOnCheckedChangeListener(this);
        sw_data_order.setOnCheckedChangeListener(this);
        sw_exam_result.setOnCheckedChangeListener(this);
        sw_order_complete.setOnCheckedChangeListener(this);
        sw_point_established.setOnCheckedChangeListener(this);
    }


    private void notificationData() {
        if (AppData.internetOnline(getActivity())) {
            pDialog.show();

            // Drops any load still pending under this tag before a new one starts, for example
            // when a failed update triggers a reload.
            AppController.getInstance().cancelPendingRequests(R.id.get_notification_settings);
            GetNotificationSettingRequester requester = new GetNotificationSettingRequester(getActivity(),
                    session_uuid, session_pswd, app_device_id);
            requester.setDelegate(this);
            requester.response_getNotificationSetting();

        } else
            Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onGetNotificationSettingsResult(JSONObject obj) {

        // A reply without "code" counts as 1, so like any non-zero code it only hides the dialog:
        // no toast, and the switches and button stay as they were.
        int code = obj.optInt("code", 1);
        if (code == 0) {
            try {
                // Throws if "notifications" is missing or not an object; the catch then leaves
                // every switch unchanged, yet clickEvents() still runs. The optBoolean calls below
                // cannot throw, so either all six switches are set or none.
                JSONObject notification = obj.getJSONObject("notifications");
                boolean new_order = notification.optBoolean("new_order", false);
                boolean auto_accept_order = notification.optBoolean("auto_accept_order", false);
                boolean start_collect_data = notification.optBoolean("start_collect_data", false);
                boolean receive_review_result = notification.optBoolean("receive_review_result", false);
                boolean end_collect_data = notification.optBoolean("end_collect_data", false);
                boolean fixed_point = notification.optBoolean("fixed_point", false);

                // setChecked fires onCheckedChanged, which already stores the same value in the
                // matching field; the explicit assignments give the same state.
                sw_new_order.setChecked(new_order);
                new_order_status = new_order;
                sw_auto_order.setChecked(auto_accept_order);
                auto_accept_order_status = auto_accept_order;
                sw_data_order.setChecked(start_collect_data);
                start_collect_data_status = start_collect_data;
                sw_exam_result.setChecked(receive_review_result);
                receive_review_result_status = receive_review_result;
                sw_order_complete.setChecked(end_collect_data);
                end_collect_data_status = end_collect_data;
                sw_point_established.setChecked(fixed_point);
                fixed_point_status = fixed_point;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs after every successful load and replaces the button's listener each time
            // instead of adding a second one.
            clickEvents();
        }

        if (pDialog != null)
            pDialog.hide();
    }

    @Override
    public void onGetNotificationSettingsResultError() {
        pDialog.hide();
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }


    private void clickEvents() {
        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppData.internetOnline(getActivity())) {
                    pDialog.show();

                    // All six flags are sent on every update, whichever switches changed, with
                    // their values at the moment of the tap.
                    UpdateNotificationSettingsRequester updateRequester = new UpdateNotificationSettingsRequester(getActivity(), session_uuid, session_pswd, app_device_id, new_order_status,
                            auto_accept_order_status, start_collect_data_status, receive_review_result_status, end_collect_data_status,
                            fixed_point_status);
                    updateRequester.setDelegate(NotificationFragment.this);
                    updateRequester.response_updateNotificationSetting();
                } else
                    Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onUpdateNotificationSettingsResult(JSONObject obj) {
        if (pDialog != null)
            pDialog.hide();

        // A missing code counts as 1. Traced: 0 shows update_success, -1 shows update_failed, and
        // 1 or any other value shows unknown_error.
        int code = obj.optInt("code", 1);
        if (code == 0) {
            Toast.makeText(context, R.string.update_success, Toast.LENGTH_LONG).show();
        } else if (code == -1) {
            Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();

        // After any failed update the settings are loaded again, so the switches go back to the
        // server's values and the user's unsaved toggles are lost.
        if (code != 0)
            notificationData();
    }

    @Override
    public void onUpdateNotificationSettingsResultError() {
        if (pDialog != null)
            pDialog.hide();
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // A view id not listed here changes no field.
        switch (buttonView.getId()) {
            case R.id.sw_new_order:
                new_order_status = isChecked;
                break;
            case R.id.sw_auto_order:
                auto_accept_order_status = isChecked;
                break;
            case R.id.sw_data_order:
                start_collect_data_status = isChecked;
                break;
            case R.id.sw_exam_result:
                receive_review_result_status = isChecked;
                break;
            case R.id.sw_order_complete:
                end_collect_data_status = isChecked;
                break;
            case R.id.sw_point_established:
                fixed_point_status = isChecked;
                break;
        }
    }
}
