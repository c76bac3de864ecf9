package com.solnono.everypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.solnono.everypost.fragments.CustomizedWebViewFragment;
import com.solnono.everypost.login.activity.RegisterActivity;

import org.junit.Test;

/** Job 1, the start: the launcher routes by the session. */
public class StartTest extends AppHarness {

    @Test
    public void freshInstallLandsOnTheContractPage() {
        Activity activity = launch();

        assertTrue(activity instanceof RegisterActivity);
        Fragment shown = ((RegisterActivity) activity).getSupportFragmentManager().findFragmentById(R.id.holder);
        assertTrue(shown instanceof CustomizedWebViewFragment);
        WebView page = (WebView) shown.getView().findViewById(R.id.webview);
        assertEquals(activity.getString(R.string.application_contract_url), shadowOf(page).getLastLoadedUrl());
    }
}
