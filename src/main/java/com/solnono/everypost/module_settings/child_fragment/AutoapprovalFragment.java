/*
 * Loads and edits seven automatic order-approval flags, shown as six switches and one checkbox.
 * onCreateView attaches this fragment as the change listener of every control, reads the stored
 * user ID and password, wires the update button and fetches the current settings. Seven boolean
 * fields mirror the controls. onCheckedChanged copies each toggle into its field, and a successful
 * fetch sets both the controls and the fields. The update button sends the fields exactly as they
 * stand; the result only shows a message and nothing is reloaded. The ProgressDialog follows the
 * same show, hide and dismiss pattern as the other settings screens.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnGetAutoAcceptOrderSettingResult;
import com.solnono.everypost.interfaces.OnUpdateAutomaticOrderApprovalSettingResult;
import com.solnono.everypost.volleyrequester.GetAutoAcceptOrderSettingsRequester;
import com.solnono.everypost.volleyrequester.UpdateAutoAcceptOrderApprovalSettingRequester;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The fragment is itself the checked-change listener for all seven controls and tells them apart
 * by view id in onCheckedChanged.
 */
public class AutoapprovalFragment extends Fragment implements OnGetAutoAcceptOrderSettingResult,
        OnUpdateAutomaticOrderApprovalSettingResult, CompoundButton.OnCheckedChangeListener {

    private SwitchCompat sw_comm;
    private SwitchCompat sw_noncomm;
    private SwitchCompat sw_data_order;
    private SwitchCompat sw_three_point;
    private SwitchCompat sw_nonprov_third_prty;
    private SwitchCompat sw_no_point;
    private CheckBox checkbox_undefined_third_party;

    private Button tv_update;
    private Context context;
   private ProgressDialog pDialog;
    SessionManagement session;
    private String session_uuid = "";
    private String session_pswd = "";

    /**
     * All seven start false. If the fetch fails or returns a non-zero code they stay false, and
     * pressing update sends those values unless the user toggles controls first.
     */
    private boolean commercial_use_status = false;
    private boolean non_commercial_use_status = false;
    private boolean third_party_use = false;
    private boolean undefined_third_party = false;
    private boolean non_third_party_use = false;
    private boolean reward_points = false;
    private boolean non_reward_points = false;

    public AutoapprovalFragment() {

    }


    /**
     * inflate the main layout and custom callbacks in the Fragment class
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auto_approve_settings, container, false);

        context = getActivity();
        if(pDialog == null) {
            pDialog = AppData.getPDialog(context);
        }

        tv_update = (Button) view.findViewById(R.id.tv_update);
        sw_comm = (SwitchCompat) view.findViewById(R.id.sw_comm);
        sw_noncomm = (SwitchCompat) view.findViewById(R.id.sw_noncomm);
        sw_data_order = (SwitchCompat) view.findViewById(R.id.sw_data_order);
        sw_nonprov_third_prty = (SwitchCompat) view.findViewById(R.id.sw_nonprov_third_prty);
        sw_three_point = (SwitchCompat) view.findViewById(R.id.sw_three_point);
        sw_no_point = (SwitchCompat) view.findViewById(R.id.sw_no_point);
        checkbox_undefined_third_party = (CheckBox) view.findViewById(R.id.checkbox_undefined_third_party);

        // The listeners are attached before the fetch, so the setChecked calls in
        // onGetAutoAcceptOrderSettingResult also reach onCheckedChanged when a control's state
        // changes.
        sw_comm.setOnCheckedChangeListener(this);
        sw_noncomm.setOnCheckedChangeListener(this);
        sw_data_order.setOnCheckedChangeListener(this);
        checkbox_undefined_third_party.setOnCheckedChangeListener(this);
        sw_nonprov_third_prty.setOnCheckedChangeListener(this);
        sw_three_point.setOnCheckedChangeListener(this);
        sw_no_point.setOnCheckedChangeListener(this);

        session = new SessionManagement(getActivity());
        // Order matters: the credentials must be loaded before the fetch sends them, and
        // clickEvents only needs the button bound above.
        getSessionData();
        clickEvents();
        LoadAutoAcceptOrderSettingData();

        return view;
    }

    /**
     * Remove the progressDialog
     */

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(pDialog != null){
            pDialog.dismiss(); }
        // Nulling the dialog lets callbacks that arrive after the view is gone skip hiding it.
        pDialog = null;
    }
    /**
     * get data from server
     */
    private void LoadAutoAcceptOrderSettingData() {
        if (AppData.internetOnline(getActivity())) {
            pDialog.show();
            // Any queued request under the get_auto_accept_order id is cancelled before a new
            // fetch is sent.
            AppController.getInstance().cancelPendingRequests(R.id.get_auto_accept_order);
            GetAutoAcceptOrderSettingsRequester getAutoAcceptOrderSetting = new GetAutoAcceptOrderSettingsRequester(getActivity(), session_uuid, session_pswd);
            getAutoAcceptOrderSetting.setDelegate(this);
            getAutoAcceptOrderSetting.response_getAutoAcceptOrder();

        } else {
            Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * event listener for the view
     */
    private void clickEvents() {
        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAutoApprovalOrderSetting();
            }
        });
    }

    /**
     * get stored session login in Credentials
     */
    private void getSessionData() {
        HashMap<String, String> user = session.getUserDetails();
        session_pswd = user.get("pswd");
        session_uuid = user.get("user_id");
    }

    /**
     * show the loaded auto approval settings
     */

    @Override
    public void onGetAutoAcceptOrderSettingResult(JSONObject obj) {
        // A response without "code" counts as 1 and shows the unknown-error message.
        int code = obj.optInt("code", 1);

        if (code == 0) {

            // optBoolean without a default yields false for a missing key, the same as the
            // explicit false defaults below, so the controls and fields agree.
            sw_comm.setChecked(obj.optBoolean("commercial_use"));

            sw_noncomm.setChecked(obj.optBoolean("non_commercial_use"));
            sw_data_order.setChecked(obj.optBoolean("third_party_use"));
            sw_nonprov_third_prty.setChecked(obj.optBoolean("non_third_party_use"));
            sw_three_point.setChecked(obj.optBoolean("reward_points"));
            sw_no_point.setChecked(obj.optBoolean("non_reward_points"));
            checkbox_undefined_third_party.setChecked(obj.optBoolean("undefined_third_party"));

            // The fields are assigned directly as well. setChecked calls onCheckedChanged only
            // when a control's state actually changes, so this keeps the fields equal to the
            // server values even where a control already showed them.
            commercial_use_status = obj.optBoolean("commercial_use",false);
            non_commercial_use_status = obj.optBoolean("non_commercial_use",false);
            third_party_use = obj.optBoolean("third_party_use",false);
            non_third_party_use = obj.optBoolean("non_third_party_use",false);
            reward_points = obj.optBoolean("reward_points",false);
            non_reward_points = obj.optBoolean("non_reward_points",false);
            undefined_third_party = obj.optBoolean("undefined_third_party",false);


        } else if (code == -1) {
            Toast.makeText(context, R.string.no_auto_accept_settings_found_message, Toast.LENGTH_LONG).show();
        } else if (code == -2) {
            Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
        if (pDialog != null) {
            pDialog.hide(); }

    }


    /**
     * set error callback
     */
    @Override
    public void onGetAutoAcceptOrderSettingsResultError() {
        if (pDialog != null) {
            pDialog.hide(); }

        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Automatic approval process during ordering
     */
    private void updateAutoApprovalOrderSetting() {
        if (AppData.internetOnline(getActivity())) {
            pDialog.show();
            UpdateAutoAcceptOrderApprovalSettingRequester updateAutoAcceptOrderApprovalSettingRequester =
                    new UpdateAutoAcceptOrderApprovalSettingRequester(getActivity(), session_uuid, session_pswd,
                            commercial_use_status, non_commercial_use_status, third_party_use, undefined_third_party, non_third_party_use, reward_points, non_reward_points);
            updateAutoAcceptOrderApprovalSettingRequester.setDelegate(this);
            updateAutoAcceptOrderApprovalSettingRequester.response_updateAutoAcceptOrderSetting();

        } else {
            Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * result after response requesting the API server
     */

    @Override
    public void onUpdateAutomaticOrderApprovalSettingResult(JSONObject obj) {
        int code = obj.optInt("code", 1);
        // Unlike the account screen, a failed update does not refetch, so the controls keep the
        // user's choices for another try.
        if (pDialog != null) {
            pDialog.hide(); }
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
    public void onUpdateAutomaticOrderApprovalSettingsResultError() {
        if (pDialog != null) {
             pDialog.hide(); }
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();

    }

    /**
     * store the new state of the toggled setting
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Each case stores the new state in the field matching that control; the update request
        // later sends these fields. Ids not listed are ignored.
        switch (buttonView.getId()) {
            case R.id.sw_comm:
                commercial_use_status = isChecked;
                break;

            case R.id.sw_noncomm:
                non_commercial_use_status = isChecked;
                break;
            case R.id.sw_data_order:
                third_party_use = isChecked;
                break;

            case R.id.checkbox_undefined_third_party:
                undefined_third_party = isChecked;
                break;
            case R.id.sw_nonprov_third_prty:
                non_third_party_use = isChecked;
                break;
            case R.id.sw_three_point:
                reward_points = isChecked;
                break;
            case R.id.sw_no_point:
                non_reward_points = isChecked;
                break;
        }
    }
}
