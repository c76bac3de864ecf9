/*
 * Builds the settings menu. It shows the app version and turns each button into navigation to
 * either a native settings screen or a web page shown by CustomizedWebViewFragment. Every screen
 * is pushed through HomeActivity.addFragment, so the host activity must be a HomeActivity or the
 * cast fails. The owner settings URL needs an owner ID, which is cached in AppData.realOwnerID,
 * where -1 means not yet known. While it is -1, a tap asks the server through GetOwnerIDRequester,
 * whose callbacks open the page or show an error toast.
 */
package com.solnono.everypost.module_settings.parent_fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solnono.everypost.R;
import com.solnono.everypost.activities.HomeActivity;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.fragments.CustomizedWebViewFragment;
import com.solnono.everypost.interfaces.OnGetOwnerIDResult;
import com.solnono.everypost.module_settings.child_fragment.AccountFragment;
import com.solnono.everypost.module_settings.child_fragment.AutoapprovalFragment;
import com.solnono.everypost.module_settings.child_fragment.DeviceFragment;
import com.solnono.everypost.module_settings.child_fragment.NotificationFragment;
import com.solnono.everypost.volleyrequester.GetOwnerIDRequester;

import java.util.HashMap;

public class SettingsFragment extends Fragment implements OnGetOwnerIDResult {
    private Button deviceBtn;
    private Button ownerBtn;
    private Button accountBtn;
    private Button notifyBtn;
    private Button autoBtn;
    private Button aboutBtn;
    private Button termsBtn;
    private Button privacyBtn;
    private Button inquiryBtn;
    private Button faqBtn;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        TextView versionTV = (TextView) view.findViewById(R.id.version_tv);
        try {
            // Looks up this app's own package with no extra flags; versionName is inserted into
            // the R.string.version format.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionTV.setText(getString(R.string.version, pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version text keeps whatever the layout defines.
            e.printStackTrace();
        }


        deviceBtn = (Button) view.findViewById(R.id.device_settings_btn);
        ownerBtn = (Button) view.findViewById(R.id.owner_settings_btn);
        accountBtn = (Button) view.findViewById(R.id.account_settings_btn);
        notifyBtn = (Button) view.findViewById(R.id.notification_settings_btn);
        autoBtn = (Button) view.findViewById(R.id.automatic_settings_tbn);
        aboutBtn = (Button) view.findViewById(R.id.about_solnono_btn);
        termsBtn = (Button) view.findViewById(R.id.terms_of_service_btn);
        privacyBtn = (Button) view.findViewById(R.id.privacy_policy_btn);
        inquiryBtn = (Button) view.findViewById(R.id.inquiry_button);
        faqBtn = (Button) view.findViewById(R.id.faq_btn);

        // Listeners are attached only after all ten buttons have been found.
        clickEvents();

        return view;
    }


    private void clickEvents() {

        // Each tap pushes a fresh fragment instance; repeated taps stack repeated screens.
        deviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).addFragment(new DeviceFragment());
            }
        });

        ownerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button checks connectivity, because only it may start a request from
                // this menu; the web-page buttons open their pages regardless.
                if (AppData.internetOnline(getContext())) {
                    // -1 means no owner ID is cached yet, so one must be fetched before the URL
                    // can be built.
                    if (AppData.realOwnerID == -1) {

                        // Credentials are read from the session on each tap that needs a fetch,
                        // not kept in fields.
                        SessionManagement session = new SessionManagement(getContext());
                        HashMap<String, String> user = session.getUserDetails();

                        String session_uuid = user.get("user_id");
                        String session_pswd = user.get("pswd");

                        GetOwnerIDRequester ownerIDRequester = new GetOwnerIDRequester(session_uuid, session_pswd);
                        ownerIDRequester.setDelegate(SettingsFragment.this);
                        // The result comes back in onGetOwnerIDResult on success or in
                        // onGetOwnerIDError otherwise.
                        ownerIDRequester.response_owner_id();

                    } else {
                        ((HomeActivity) getActivity()).addFragment(CustomizedWebViewFragment.
                                newInstance(getString(R.string.owner_settings_url, AppData.realOwnerID)));
                    }
                } else {
                    Toast.makeText(getContext(), R.string.internet_error, Toast.LENGTH_LONG).show();
                }

            }
        });

        accountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).addFragment(new AccountFragment());
            }
        });

        notifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).addFragment(new NotificationFragment());
            }
        });

        autoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).addFragment(new AutoapprovalFragment());
            }
        });

        // Each page button opens a URL held in a string resource; only the owner page has a
        // formatted argument.
        aboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).addFragment(CustomizedWebViewFragment.
                        newInstance(getString(R.string.about_solnono_url)));
            }
        });

        termsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).addFragment(CustomizedWebViewFragment.
                        newInstance(getString(R.string.terms_of_service_url)));
            }
        });

        privacyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).addFragment(CustomizedWebViewFragment.
                        newInstance(getString(R.string.privacy_policy_url)));
            }
        });

        inquiryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).addFragment(CustomizedWebViewFragment.
                        newInstance(getString(R.string.contact_us_url)));
            }
        });

        faqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).addFragment(CustomizedWebViewFragment.
                        newInstance(getString(R.string.faq_url)));
            }
        });
    }

    @Override
    public void onGetOwnerIDResult(int id) {
        // The reply can arrive after the user left the menu or the app; then the page is not
        // opened, and the next tap opens it with the cached ID.
        if (isAdded() && !isStateSaved())
            ((HomeActivity) getActivity()).addFragment(CustomizedWebViewFragment.
                    newInstance(getString(R.string.owner_settings_url, id)));
        // Stored whether or not the page was opened. Because nothing here sets it back to -1,
        // later taps open the page without asking the server again.
        AppData.realOwnerID = id;
    }

    @Override
    public void onGetOwnerIDError(int code) {
        // No toast without a context, once the user left the menu.
        if (getContext() == null)
            return;
        // Maps error codes to messages: -1 gives request_failed, -2 gives authentication_failed,
        // 9999 gives server_failed, and any other value, for example -3, gives unknown_error.
        switch (code) {
            case -1:
                Toast.makeText(getContext(), R.string.request_failed, Toast.LENGTH_LONG).show();
                break;
            case -2:
                Toast.makeText(getContext(), R.string.authentication_failed, Toast.LENGTH_LONG).show();
                break;
            case 9999:
                Toast.makeText(getContext(), R.string.server_failed, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
