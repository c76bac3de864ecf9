/*
 * Builds, without showing, a dialog that reports GPS is off. Its positive button opens the system
 * location-source settings, and the negative one only dismisses.
 */
package com.solnono.everypost.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.solnono.everypost.R;

/**
 * Tells that GPS is off and offers the location settings.
 */
public class GPSAlertDialog {

    private final Context context;

    public GPSAlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog.Builder getDialogBuilder() {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.gps_off_message)
                .setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The context may not be an Activity, and starting an activity from any
                        // other context needs a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
    }
}
