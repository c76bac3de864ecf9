/*
 * Serves as the landing screen of the registration flow: each control pushes a fragment onto the
 * host RegisterActivity by calling addFragment with true. The login button opens a new
 * FragmentLogin. The sign-up button and all six text links each open a CustomizedWebViewFragment,
 * built by newInstance from a URL held in a string resource. The progress dialog and the session
 * are created with the view, and onDestroyView dismisses the dialog and clears it.
 */
package com.solnono.everypost.login.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.fragments.CustomizedWebViewFragment;
import com.solnono.everypost.login.activity.RegisterActivity;

/**
 * All navigation casts getActivity() to RegisterActivity, so this fragment has to be hosted by
 * that activity.
 */
public class FragmentRegister extends Fragment {

    private Button tv_login, tv_sign_up;
    private TextView tv_forgotPassword, tv_email_confirmation, tv_about, tv_terms, tv_privacy, tv_about_point;
    CustomizedWebViewFragment cwf;
    private ProgressDialog pDialog;

    SessionManagement session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        Context context=getActivity();
        // The dialog is reused only while it is not null; onDestroyView clears it, so the next
        // view gets a new one.
        if(pDialog == null){
            pDialog = AppData.getPDialog(context);
        }
        cwf = new CustomizedWebViewFragment();
        tv_login = (Button) view.findViewById(R.id.tv_login);
        tv_sign_up = (Button) view.findViewById(R.id.tv_sign_up);
        tv_forgotPassword = (TextView) view.findViewById(R.id.tv_forgotPassword);
        tv_email_confirmation = (TextView) view.findViewById(R.id.tv_email_confirmation);
        tv_about = (TextView) view.findViewById(R.id.tv_about);
        tv_terms = (TextView) view.findViewById(R.id.tv_terms);
        tv_privacy = (TextView) view.findViewById(R.id.tv_privacy);
        tv_about_point = (TextView) view.findViewById(R.id.tv_about_point);
        session = new SessionManagement(getActivity());
        clickEvents();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing the dialog with the view keeps its window from staying attached to the
        // activity.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        pDialog=null;
    }

    private void clickEvents() {
        // Every tap pushes a new FragmentLogin instead of reusing an earlier one.
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegisterActivity) getActivity()).addFragment(new FragmentLogin(), true);
            }
        });
        // Each web link passes a URL string resource to newInstance, so changing where a link goes
        // means editing that resource, not this code.
        tv_sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegisterActivity) getActivity()).addFragment(CustomizedWebViewFragment.newInstance(getString(R.string.register_user_url)),true);
            }
        });
        tv_email_confirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegisterActivity) getActivity()).addFragment(CustomizedWebViewFragment.newInstance(getString(R.string.confirm_mail_url)),true);
            }
        });
        tv_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegisterActivity) getActivity()).addFragment(CustomizedWebViewFragment.newInstance(getString(R.string.about_solnono_url)),true);
            }
        });
        tv_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegisterActivity) getActivity()).addFragment(CustomizedWebViewFragment.newInstance(getString(R.string.terms_of_service_url)),true);
            }
        });
        tv_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegisterActivity) getActivity()).addFragment(CustomizedWebViewFragment.newInstance(getString(R.string.privacy_policy_url)),true);
            }
        });
        tv_about_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegisterActivity) getActivity()).addFragment(CustomizedWebViewFragment.newInstance(getString(R.string.about_point_url)),true);
            }
        });
        // Password reset opens in the in-app web view as well, in the same way as the other links.
        tv_forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegisterActivity) getActivity()).addFragment(CustomizedWebViewFragment.newInstance(getString(R.string.reset_password_url)),true);

            }
        });
    }
}
