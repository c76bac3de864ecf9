/*
 * Runs the sign-in screen: after local validation it chains up to four server calls, and each
 * reply handler starts the next one. A successful login stores the uuid and credentials in the
 * session, reads them back, and reuses them to fetch the owner details and then the farm-owner
 * profile. A profile reply with code -1 triggers creating a profile. Both profile-success paths
 * save the owner id to AppData and the session, open RegisterDeviceActivity and finish the host.
 * One progress dialog stays up through the whole chain and is hidden on any non-zero code or error
 * callback.
 */
package com.solnono.everypost.login.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnono.everypost.R;
import com.solnono.everypost.activities.RegisterDeviceActivity;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnCreateFarmOwnerWithProfileResult;
import com.solnono.everypost.interfaces.OnGetFarmOwnerWithProfileResult;
import com.solnono.everypost.interfaces.OnGetOwnerResult;
import com.solnono.everypost.interfaces.OnLogInResult;
import com.solnono.everypost.login.activity.RegisterActivity;
import com.solnono.everypost.volleyrequester.CreateFarmOwnerWithProfileRequester;
import com.solnono.everypost.volleyrequester.GetFarmOwnerWithProfileRequester;
import com.solnono.everypost.volleyrequester.GetOwnerDetailsRequester;
import com.solnono.everypost.volleyrequester.LogInRequester;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The fragment is the delegate for all four requesters, so every server reply arrives in one of
 * the callbacks below.
 */
public class FragmentLogin extends Fragment implements OnLogInResult, OnGetOwnerResult, OnGetFarmOwnerWithProfileResult, OnCreateFarmOwnerWithProfileResult {

    private Button tv_login, tv_cancel;
    private EditText et_username, et_password;
    /**
     * Every step of the chain shares this dialog; onDestroyView sets it to null, which is why each
     * callback checks it before hiding it.
     */
    private ProgressDialog pDialog;
    private Context context;

    SessionManagement session;
    /**
     * getSessionData fills these once login succeeds, and both the owner-details and farm-owner
     * requests send them; until then they are empty strings.
     */
    private String session_pswd = "", session_uuid = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        context=getActivity();
        // An existing dialog is reused; once onDestroyView has cleared it, a recreated view gets a
        // new one.
        if(pDialog == null){
            pDialog = AppData.getPDialog(context);
        }
        tv_login = (Button) view.findViewById(R.id.tv_login);
        tv_cancel = (Button) view.findViewById(R.id.tv_cancel);
        et_username = (EditText) view.findViewById(R.id.et_username);
        et_password = (EditText) view.findViewById(R.id.et_password);
        session = new SessionManagement(getActivity());
        clickEvents();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismiss, rather than hide, releases the dialog together with the view; setting the field
        // to null makes onCreateView build a new dialog next time.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        pDialog=null;
    }

    private void clickEvents() {
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before the connectivity check, so field errors show even when
                // offline.
                if (validate()) {
                    if (AppData.internetOnline(getActivity())) {
                        pDialog.show();
                        // Asks AppController to cancel pending requests under the login and
                        // owner-details tags before a new login starts, so a repeated tap does not
                        // stack another attempt on top of one still in flight.
                        AppController.getInstance().cancelPendingRequests(R.id.login, R.id.get_owner_details);
                        // Credentials are trimmed here, and processFinish trims the same fields
                        // again when it stores them in the session.
                        LogInRequester lr = new LogInRequester(getActivity(), et_username.getText().toString().trim(), et_password.getText().toString().trim());
                        lr.setDelegate(FragmentLogin.this);
                        lr.response_login();
                    } else {
                        Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            // The cast requires the host to be RegisterActivity; any other host throws
            // ClassCastException.
            @Override
            public void onClick(View v) {
                ((RegisterActivity) getActivity()).popFragment();
            }
        });
    }

    @Override
    public void processFinish(JSONObject json_result) {

        // A reply with no code defaults to 1 and lands in the unknown-error branch, as does any
        // code other than 0 or -2.
        int code = json_result.optInt("code", 1);
        if(code ==0) {
            String uuid = json_result.optString("uuid");
            session.setUserID(uuid);
            session.createLogInSession(uuid, et_username.getText().toString().trim(), et_password.getText().toString().trim());
            // This must come after createLogInSession: it copies the values just stored into
            // session_uuid and session_pswd, which the next request sends.
            getSessionData();
            GetOwnerDetailsRequester getOwnerDetailsRequester=new GetOwnerDetailsRequester(getActivity(),session_uuid,session_pswd);
            getOwnerDetailsRequester.setDelegateJSON(this);
            // The dialog stays visible here; onGetOwnerResult or its error callback decides when
            // to hide it.
            getOwnerDetailsRequester.response_getOwner();
        }else if (code == -2) {
            if(pDialog!=null) {
                pDialog.hide();
            }
            Toast.makeText(context, R.string.login_failed, Toast.LENGTH_LONG).show();
        } else {
            if(pDialog!=null) {
                pDialog.hide();
            }
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void processError() {
        if(pDialog!=null) {
            pDialog.hide();
        }
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    private boolean validate() {
        boolean val = true;
        // Both checks always run, so both fields can show an error at once; input made only of
        // spaces counts as empty because of trim.
        if (TextUtils.isEmpty(et_username.getText().toString().trim())) {
            et_username.setError(getString(R.string.username_validation));
            val = false;
        }
        if (TextUtils.isEmpty(et_password.getText().toString().trim())) {
            et_password.setError(getString(R.string.password_validation));
            val = false;
        }
        return val;
    }

    private void getSessionData() {
        // Reads the values stored under the keys pswd and user_id; a missing key leaves the field
        // null.
        HashMap<String, String> user = session.getUserDetails();
        session_pswd = user.get("pswd");
        session_uuid = user.get("user_id");
    }

    @Override
    public void onGetOwnerResult(JSONObject json_result) {
        int code = json_result.optInt("code", 1);
        // Code 0 moves the chain on; -1, -2 and any other code each show their own toast and stop
        // it.
        if(code==0){
            String owner_id = json_result.optString("uuid");
            AppData.ownerID = owner_id;
            session.setOwnerID(owner_id);
            GetFarmOwnerWithProfileRequester getFarmOwnerWithProfileRequester = new GetFarmOwnerWithProfileRequester(getActivity(), session_uuid, session_pswd);
            getFarmOwnerWithProfileRequester.setDelegate(this);
            getFarmOwnerWithProfileRequester.response_getFarmOwnerWithProfile();
        }
        else if(code==-1){
            Toast.makeText(context, R.string.request_failed, Toast.LENGTH_LONG).show();
        }
        else if(code==-2){
            Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
        }
        else{
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
        // The dialog is hidden once here for every failure code, because only code 0 passes it on
        // to the next request.
        if(code!=0){
            if(pDialog !=null){
                pDialog.hide();
            }
        }
    }

    @Override
    public void onGetOwnerResultError() {
        if(pDialog !=null){
            pDialog.hide();
        }
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onGetFarmOwnerWithProfileResult(JSONObject json_result) {
        int code =json_result.optInt("code",1);
        // Code 0 means a profile already exists; code -1 leads to creating one, with this reply
        // passed in as input.
        if(code==0){
            // With a null fallback, a missing uuid stores null here, where onGetOwnerResult would
            // store an empty string.
            String owner_id=json_result.optString("uuid",null);
            AppData.ownerID=owner_id;
            session.setOwnerID(owner_id);
            Intent in=new Intent(getActivity(), RegisterDeviceActivity.class);
            // The intent uses CLEAR_TOP and NEW_TASK, then finish() runs, so this activity does
            // not stay beneath the device screen.
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
            getActivity().finish();
            Toast.makeText(context, R.string.login_success, Toast.LENGTH_LONG).show();
        }
        else if(code==-1){
            // No farm owner profile yet: create one
            CreateFarmOwnerWithProfileRequester createFarmOwnerWithProfileRequester=new CreateFarmOwnerWithProfileRequester(getActivity());
            createFarmOwnerWithProfileRequester.setDelegate(FragmentLogin.this);
            // The dialog stays shown; onCreateFarmOwnerWithProfileResult hides it on failure.
            createFarmOwnerWithProfileRequester.response_createFarmOwnerWithProfile(session_uuid,session_pswd,json_result);
        }
        else if(code==-2){
            if(pDialog!=null) {
                pDialog.hide();
            }
            Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
        }
        else{
            if(pDialog!=null) {
                pDialog.hide();
            }
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onGetFarmOwnerWithProfileResultError() {
        if(pDialog!=null) {
            pDialog.hide();
        }
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreateFarmOwnerWithProfileResult(JSONObject json_result) {
        int code =json_result.optInt("code",1);
        if(code==0){
            String owner_id=json_result.optString("uuid",null);
            AppData.ownerID=owner_id;
            session.setOwnerID(owner_id);
            Intent in=new Intent(getActivity(), RegisterDeviceActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This extra is the only difference from the launch in onGetFarmOwnerWithProfileResult
            // for a profile that already existed.
            in.putExtra("new","true");
            startActivity(in);
            getActivity().finish();
            Toast.makeText(context, R.string.login_success, Toast.LENGTH_LONG).show();
        }
        else if(code==-1){
            Toast.makeText(context, R.string.request_failed, Toast.LENGTH_LONG).show();
        }
        else if(code==-2){
            Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
        }
        else{
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
        if(code!=0){
            if(pDialog!=null) {
                pDialog.hide();
            }
        }
    }

    @Override
    public void onCreateFarmOwnerWithProfileResultError() {
        if(pDialog!=null) {
            pDialog.hide();
        }
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }
}
