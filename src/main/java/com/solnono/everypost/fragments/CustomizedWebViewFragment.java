/*
 * Displays a service page in a WebView from a URL passed in the fragment arguments. newInstance
 * stores the URL there so it survives recreation. onCreateView loads it and, only when it equals
 * the contract URL resource, shows and wires the accept button, which saves the acceptance in the
 * session and moves the host RegisterActivity on to the registration form.
 */
package com.solnono.everypost.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.login.Fragment.FragmentRegister;
import com.solnono.everypost.login.activity.RegisterActivity;

/**
 * Shows one web page of the service. On the contract page it offers the accept button, which
 * records the acceptance and goes on to the registration menu.
 */
public class CustomizedWebViewFragment extends Fragment {

    private static final String ARG_URL = "url";

    /**
     * Public no-argument constructor the framework uses when it recreates the fragment;
     * newInstance is the way to pass a URL.
     */
    public CustomizedWebViewFragment() {
    }

    public static CustomizedWebViewFragment newInstance(String url) {
        CustomizedWebViewFragment fragment = new CustomizedWebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        // Without arguments the URL is null: nothing is loaded, and the accept button stays hidden
        // because the contract URL never equals null.
        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;

        WebView webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        if (url != null) {
            webView.loadUrl(url);
        }

        if (getString(R.string.application_contract_url).equals(url)) {
            View acceptBtn = view.findViewById(R.id.btn_accept_contract);
            acceptBtn.setVisibility(View.VISIBLE);
            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The acceptance is saved before the switch. The cast means this button only
                    // works when the host is a RegisterActivity.
                    new SessionManagement(getActivity()).setIfContractAccepted(true);
                    ((RegisterActivity) getActivity()).addFragment(new FragmentRegister(), true);
                }
            });
        }
        return view;
    }
}
