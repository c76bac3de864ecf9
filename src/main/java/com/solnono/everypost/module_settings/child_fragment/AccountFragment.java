/*
 * Shows and edits the signed-in user's email and password against the server. onCreateView reads
 * the stored user ID and password from SessionManagement, then fetches the account. Only when that
 * response arrives does onGetUserResult fill the login name and email and attach the button and
 * field listeners. Pressing update runs validate, which both checks the fields and sets
 * new_password, then sends the user ID, stored password, email and new_password. On success the
 * session is rewritten with the new password and re-read; on any other code the account is fetched
 * again. One ProgressDialog is shown for each request, hidden in every callback, and dismissed and
 * nulled with the view.
 */
package com.solnono.everypost.module_settings.child_fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnGetUserResult;
import com.solnono.everypost.interfaces.OnUpdateUserResult;
import com.solnono.everypost.volleyrequester.GetUserRequester;
import com.solnono.everypost.volleyrequester.UpdateUserRequester;

import java.util.HashMap;

import org.json.JSONObject;

public class AccountFragment extends Fragment implements OnGetUserResult, OnUpdateUserResult {

    SessionManagement session;
    private Button tv_update;
    private TextView tv_login_name;
    private EditText et_email;
    private EditText et_current_pswd;
    private EditText et_new_pswd;
    private EditText et_new_pswd_cnfrm;


    private Context context;

    private ProgressDialog pDialog;


    /**
     * The stored credentials are sent with every request. login holds the name from the last fetch
     * and is written back into the session after an update. new_password is only meaningful after
     * validate returns true.
     */
    private String session_uuid = "";
    private String session_pswd = "";
    private String login = "";
    private String new_password = "";

    public AccountFragment() {


    }

    /**
     * inflate the main layout and custom callbacks in the Fragment class
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_settings, container, false);
        context = getActivity();
        // The dialog is reused across view recreations only while it survives. onDestroyView nulls
        // it, so the next view builds a fresh one.
        if (pDialog == null) {
            pDialog = AppData.getPDialog(context);
        }

        session = new SessionManagement(getActivity());
        // Must run before userAccountSettingsData, which sends session_uuid and session_pswd.
        getSessionData();

        tv_login_name = (TextView) view.findViewById(R.id.tv_login_name);
        tv_update = (Button) view.findViewById(R.id.tv_update);
        et_email = (EditText) view.findViewById(R.id.et_email);
        et_new_pswd = (EditText) view.findViewById(R.id.et_new_pswd);
        et_new_pswd_cnfrm = (EditText) view.findViewById(R.id.et_new_pswd_cnfrm);
        et_current_pswd = (EditText) view.findViewById(R.id.et_current_pswd);

        userAccountSettingsData();

        return view;
    }

    /**
     * Remove the progressDialog
     */

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pDialog != null) {
            pDialog.dismiss();
        }
        // Nulling the dialog lets the callbacks' null checks skip hiding it when a response
        // arrives after the view is gone.
        pDialog = null;
    }

    /**
     * get stored session login in Credentials
     */
    private void getSessionData() {
        // The map keys "pswd" and "user_id" must match what SessionManagement stores. Missing keys
        // leave the fields null.
        HashMap<String, String> user = session.getUserDetails();
        session_pswd = user.get("pswd");
        session_uuid = user.get("user_id");
    }

    /**
     * get the user data
     */
    private void userAccountSettingsData() {
        if (AppData.internetOnline(getActivity())) {
            pDialog.show();
            // Any queued request under the get_user id is cancelled before a new one is sent, so a
            // refetch after a failed update does not run alongside an older fetch.
            AppController.getInstance().cancelPendingRequests(R.id.get_user);
            GetUserRequester getUserRequester = new GetUserRequester(getActivity(), session_uuid, session_pswd);
            getUserRequester.setDelegate(this);
            getUserRequester.response_getUserAccountDetails();

        } else {
            Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * set up the listeners and show the loaded login name and mail
     */

    @Override
    public void onGetUserResult(JSONObject obj) {

        // The listeners are attached only here, so the update button does nothing until a fetch
        // response arrives, and nothing after a fetch error.
        clickEvents();
        // A response without "code" counts as 1. That matches neither branch, so the fields stay
        // as they were and no message is shown.
        int code = obj.optInt("code", 1);
        if (code == 0) {

            login = obj.optString("login");
            String mail = obj.optString("mail");
            tv_login_name.setText(login);
            et_email.setText(mail);
        } else if (code == -2) {
            Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
        }

        if (pDialog != null) {
            pDialog.hide();
        }
    }

    /**
     * set error callbacks
     */
    @Override
    public void onGetUserResultError() {
        if (pDialog != null) {
            pDialog.hide();
        }
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }


    /**
     * Every field is checked without returning early, so all failing fields get their error marks
     * in one pass. The result is true only if none failed.
     */
    private boolean validate() {
        boolean val = true;
        if (TextUtils.isEmpty(et_current_pswd.getText())) {
            et_current_pswd.setError(context.getString(R.string.password_empty_message));
            val = false;

        } else if (!et_current_pswd.getText().toString().equals(session_pswd)) {
            et_current_pswd.setError(context.getString(R.string.wrong_password_message));
            val = false;
        }
        if (TextUtils.isEmpty(et_email.getText())) {
            et_email.setError(context.getString(R.string.email_empty_message));
            val = false;

        } else if (!et_email.getText().toString().trim().toLowerCase().matches("^[a-z0-9!#$%&'*+/=\\?\\^_`\\{\\|\\}~-]+(\\.[a-z0-9!#$%&'*+/=\\?\\^_`\\{\\|\\}~-]+)*@[a-z0-9]+([.-][a-z0-9]+)*\\.[a-z]{2,6}$")) {
            et_email.setError(context.getString(R.string.invalid_mail_message));
            val = false;
        }
        if (TextUtils.isEmpty(et_new_pswd.getText())) {

            // An empty new password keeps the stored one, so the update sends the current password
            // unchanged. The confirm field is then not checked.
            new_password = session_pswd;
        } else if (!et_new_pswd.getText().toString().trim().equals(et_new_pswd_cnfrm.getText().toString().trim())) {
            et_new_pswd.setError(context.getString(R.string.confirm_new_password_mismatch_message));
            et_new_pswd_cnfrm.setError(context.getString(R.string.confirm_new_password_mismatch_message));
            val = false;
        } else if (!et_new_pswd.getText().toString().matches("[a-zA-Z0-9`~!@#$\\^&\\*\\(\\)_\\=\\+\\{\\}\\|\\[\\]/:\\.;\\'<>\\,\\?\\\\-]*")) {
            et_new_pswd.setError(context.getString(R.string.password_may_only_contain));
            val = false;
        } else {
            // Example: new "abc1" and confirm "abc1" give new_password "abc1", which updateUser
            // sends and onUpdateUserResult saves.
            new_password = et_new_pswd.getText().toString().trim();

        }
        return val;
    }

    private void clickEvents() {
        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateUser runs only when validate passes, because new_password is set only
                // during validate.
                if (validate())
                    updateUser();
            }
        });

        et_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This only recolours the border while typing; the error text comes from validate
                // on submit.
                if (!et_email.getText().toString().trim().toLowerCase().matches("^[a-z0-9!#$%&'*+/=\\?\\^_`\\{\\|\\}~-]+(\\.[a-z0-9!#$%&'*+/=\\?\\^_`\\{\\|\\}~-]+)*@[a-z0-9]+([.-][a-z0-9]+)*\\.[a-z]{2,6}$")) {
                    et_email.setBackgroundResource(R.drawable.rounded_corner_grey_border_error);

                } else {
                    et_email.setBackgroundResource(R.drawable.rounded_corner_grey_border);

                }
            }
        });

        et_new_pswd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!et_new_pswd.getText().toString().matches("[a-zA-Z0-9`~!@#$\\^&\\*\\(\\)_\\=\\+\\{\\}\\|\\[\\]/:\\.;\\'<>\\,\\?\\\\-]*")) {
                    et_new_pswd.setBackgroundResource(R.drawable.rounded_corner_grey_border_error);

                } else {
                    et_new_pswd.setBackgroundResource(R.drawable.rounded_corner_grey_border);

                }
            }
        });

        et_new_pswd_cnfrm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Example with new password "secret": confirm "sec" gets the normal border, "sex" gets
            // the error border, and "secrets" gets the error border through the length test. That
            // length test comes first, so substring never gets an end index beyond the new
            // password's length.
            @Override
            public void afterTextChanged(Editable s) {
                // the confirmation must be a prefix of the new password
                if ((et_new_pswd_cnfrm.getText().toString().length() > 0) && ((et_new_pswd_cnfrm.getText().length() > et_new_pswd.getText().length()) || (!(et_new_pswd_cnfrm.getText().toString().equals(et_new_pswd.getText().toString().substring(0, et_new_pswd_cnfrm.getText().length())))))) {
                    et_new_pswd_cnfrm.setBackgroundResource(R.drawable.rounded_corner_grey_border_error);

                } else {
                    et_new_pswd_cnfrm.setBackgroundResource(R.drawable.rounded_corner_grey_border);

                }
            }
        });
    }

    private void updateUser() {
        if (AppData.internetOnline(getActivity())) {
            pDialog.show();
            // The stored password, not the typed current one, is sent as the credential. validate
            // has already required the two to be equal.
            UpdateUserRequester updateUserRequester = new UpdateUserRequester(getActivity(), session_uuid, session_pswd,
                    et_email.getText().toString().trim(), new_password);
            updateUserRequester.setDelegate(this);
            updateUserRequester.response_updateUser();

        } else {
            Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUpdateUserResult(JSONObject obj) {
        // A missing "code" counts as 1, so it falls through to the unknown-error message.
        int code = obj.optInt("code", 1);
        if (code == 0) {
            // The session gets the new password, and getSessionData reloads it into session_pswd.
            // Later updates then authenticate with it and validate compares the current-password
            // field against it.
            session.createLogInSession(session_uuid, login, new_password);
            getSessionData();

            Toast.makeText(context, R.string.update_success, Toast.LENGTH_LONG).show();
        } else if (code == -1) {
            Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
        } else if (code == -2) {
            Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }
        if (pDialog != null) {
            pDialog.hide();
        }

        // After any failure the account is fetched again, which resets the email field to the
        // server's value.
        if (code != 0) {
            userAccountSettingsData();
        }
    }

    @Override
    public void onUpdateUserResultError() {
        if (pDialog != null) {
            pDialog.hide();
        }
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();

    }

}
