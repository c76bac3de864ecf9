/*
 * Tests where launching the app's launcher leads, depending on the stored session. On a fresh
 * install, launch gives a RegisterActivity whose shown fragment is a CustomizedWebViewFragment
 * with the contract URL loaded. Pressing accept switches the shown fragment to FragmentRegister
 * and stores the acceptance in SessionManagement, so a later launch opens that fragment directly.
 * After a registered device signs in, launch gives HomeActivity.
 */
package com.solnono.everypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.solnono.everypost.activities.HomeActivity;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.fragments.CustomizedWebViewFragment;
import com.solnono.everypost.login.Fragment.FragmentRegister;
import com.solnono.everypost.login.activity.RegisterActivity;

import org.junit.Test;

/** The start and the contract: the launcher routes by the session. */
public class StartTest extends AppHarness {

    @Test
    public void freshInstallLandsOnTheContractPage() {
        Activity activity = launch();

        assertTrue(activity instanceof RegisterActivity);
        Fragment shown = shown((RegisterActivity) activity);
        assertTrue(shown instanceof CustomizedWebViewFragment);
        WebView page = (WebView) shown.getView().findViewById(R.id.webview);
        // Robolectric's WebView shadow records the last URL passed to it, which the test compares
        // with the contract URL resource.
        assertEquals(activity.getString(R.string.application_contract_url), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void acceptingTheContractShowsTheMenuAndLaterStartsSkipIt() {
        RegisterActivity activity = (RegisterActivity) launch();
        activity.findViewById(R.id.btn_accept_contract).performClick();
        // waitFor polls the condition, so the check does not depend on when the fragment switch
        // completes after the click.
        waitFor(() -> shown(activity) instanceof FragmentRegister);
        assertTrue(new SessionManagement(app).getIfContractAccepted());

        // A second launch in the same test reads the acceptance stored by the first, so it must
        // skip the contract page.
        assertTrue(shown((RegisterActivity) launch()) instanceof FragmentRegister);
    }

    @Test
    public void relaunchOfARegisteredDeviceLandsOnHome() {
        signInRegisteredDevice();

        assertTrue(launch() instanceof HomeActivity);
    }
}
