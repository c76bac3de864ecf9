package com.solnono.everypost;

import android.app.Activity;
import android.os.Bundle;

import com.solnono.everypost.appdata.SessionManagement;

/**
 * The launcher: routes to the screen the session calls for and closes.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SessionManagement(this).checkLogin();
        finish();
    }
}
