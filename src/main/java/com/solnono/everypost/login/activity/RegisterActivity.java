/*
 * Runs the registration screen: on creation it asks for phone-state, location and body-sensor
 * permissions, and shows either the registration form or a web view of the contract. The device
 * ID, model, manufacturer and combined name go into static AppData fields as soon as phone-state
 * access is held, either at once in onCreate or later in onRequestPermissionsResult. All screens
 * go into the holder container through addFragment. Back presses go through popFragment, which
 * ends the activity and the process once fewer than two back-stack entries remain.
 */
package com.solnono.everypost.login.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.fragments.CustomizedWebViewFragment;
import com.solnono.everypost.login.Fragment.FragmentRegister;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before any fragment is added; addFragment and popFragment rely on it,
     * so they must not run before onCreate.
     */
    public FragmentManager fragmentManager;

    /**
     * request permissions, read the device info and show the first fragment
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login);

        TelephonyManager mTelephonyMgr;

        // Without phone-state access the device fields stay unset here, and phone-state and fine
        // location are requested together. The device fields are filled in
        // onRequestPermissionsResult once the user answers.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION},
                    AppData.MY_PERMISSIONS_REQUEST_READ_DEVICE_ID);
        } else {
            mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            AppData.device_ID = mTelephonyMgr.getDeviceId();
            AppData.device_Model = Build.MODEL;
            AppData.device_Manufacturer = Build.MANUFACTURER;
            // Example: manufacturer "Maker" and model "M1" give the device name "Maker M1".
            AppData.device_name = AppData.device_Manufacturer + " " + AppData.device_Model;

        }

        // Fine location alone is requested if either location permission is missing, so a device
        // missing only coarse access still gets the fine-location prompt.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    AppData.MY_PERMISSIONS_REQUEST_LOCATION);

        }

        // Body sensors are only checked on API level 20 and above. The result for this request
        // code is not handled in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) !=
                    PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BODY_SENSORS},
                        397);

            }
        }
        fragmentManager = getSupportFragmentManager();
        // On recreation the FragmentManager restores the shown fragment itself, so adding one
        // again here would stack a duplicate.
        if (savedInstanceState == null) {
            SessionManagement session = new SessionManagement(this);
            boolean contract_accepted = session.getIfContractAccepted();
            // The contract view is added without a back-stack entry, so back on it finds zero
            // entries and exits. The register form gets one entry, so back on it also exits (1 <
            // 2).
            if(contract_accepted) {
                addFragment(new FragmentRegister(), true);
            }

            else {
                addFragment(CustomizedWebViewFragment.newInstance(
                        RegisterActivity.this.getString(R.string.application_contract_url)), false);
            }
        }

    }

    /**
     * receive the result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the phone-state request is acted on. grantResults[0] is READ_PHONE_STATE because it
        // is first in the array requested in onCreate. The location and sensor answers are ignored
        // here.
        if (requestCode == AppData.MY_PERMISSIONS_REQUEST_READ_DEVICE_ID) {
            TelephonyManager mTelephonyMgr;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                AppData.device_ID = mTelephonyMgr.getDeviceId();
                AppData.device_Model = Build.MODEL;
                AppData.device_Manufacturer = Build.MANUFACTURER;
                AppData.device_name = AppData.device_Manufacturer + " " + AppData.device_Model;


            } else {
                // Denying phone-state access closes the activity and ends the process, so
                // registration never runs without a device ID.
                finish();
                System.exit(0);
            }
        }
    }

    /**
     * instructed fragment to replace the current
     */
    public void addFragment(Fragment frag, boolean addToBackstack) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (addToBackstack) {
            // Entries are named by the fragment's simple class name, e.g. "FragmentRegister".
            ft.addToBackStack(frag.getClass().getSimpleName());

        }
        ft.replace(R.id.holder, frag);
        ft.commit();
    }

    /**
     * back the Fragment, or close the app when only one is left
     */
    public void popFragment() {
        // Example: with two entries the top one is popped and the earlier fragment shows again;
        // with one or zero entries the app closes instead.
        if (fragmentManager.getBackStackEntryCount() < 2) {
            finish();
            System.exit(0);

        } else {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onBackPressed() {
        popFragment();
    }
}
