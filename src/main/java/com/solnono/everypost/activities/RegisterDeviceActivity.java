/*
 * Links a phone to the signed-in user's server account, either by binding it to an existing device
 * or by creating a new one, then sends the push token and, for an enabled device, its sensor
 * settings before opening the home screen. Requests chain through the implemented callbacks: list
 * or create devices, add the token, fetch device info, update it, finish. Device identity and
 * token travel through static AppData fields that each step reads or rewrites. One progress dialog
 * is shown before each request and hidden wherever the chain stops.
 */
package com.solnono.everypost.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnAddDeviceTokenResult;
import com.solnono.everypost.interfaces.OnCreateDeviceWithProfileResult;
import com.solnono.everypost.interfaces.OnDeviceWithProfileResult;
import com.solnono.everypost.interfaces.OnGetDeviceInfoResult;
import com.solnono.everypost.interfaces.OnUpdateDeviceInfo;
import com.solnono.everypost.login.activity.RegisterActivity;
import com.solnono.everypost.push_notification.RegistrationIntentService;
import com.solnono.everypost.utils.DeviceDetails;
import com.solnono.everypost.utils.MySensor;
import com.solnono.everypost.volleyrequester.AddDeviceTokenRequester;
import com.solnono.everypost.volleyrequester.CheckDeviceRequester;
import com.solnono.everypost.volleyrequester.CreateDeviceWithProfileRequester;
import com.solnono.everypost.volleyrequester.GetDeviceInfoRequester;
import com.solnono.everypost.volleyrequester.UpdateDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceActivity extends AppCompatActivity implements OnAddDeviceTokenResult, OnCreateDeviceWithProfileResult, OnDeviceWithProfileResult, OnGetDeviceInfoResult, OnUpdateDeviceInfo
{

    /**
     * Account credentials read from SessionManagement in getSessionData; every request below is
     * authenticated with this pair.
     */
    private String session_pswd = "", session_uuid = "";

    private Button tv_alreadyRegistered;
    private Button tv_new_register;

    /**
     * Name and uuid of the row the user tapped; both stay null until a row is tapped, which the
     * already-registered button checks.
     */
    private String device_name;
    private String device_uuid;

    private LinearLayout lv_registered_device;

    /**
     * Copied from the "new" intent extra; only the exact string "true" skips listing devices and
     * creates a new one at once.
     */
    private String createNewDevice = "false";
    SessionManagement session;
    /**
     * One progress dialog shared by all requests; success paths leave it showing so the next
     * chained request continues under it.
     */
    ProgressDialog pDialog;

    /**
     * Entries from the last non-empty device list, index 0 the display name and index 1 the uuid;
     * a row's integer tag indexes into it.
     */
    ArrayList<String[]> deviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Start the push notification registration service.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);


        if (pDialog == null)
        {
            pDialog = AppData.getPDialog(this);
        }

        // Guarded because the theme may provide no support action bar; without one the custom
        // title layout is skipped.
        if (getSupportActionBar() != null)
        {
            this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            this.getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        }

        setContentView(R.layout.activity_register_device);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            // Defaults to empty rather than null, so the equals check in initialization never sees
            // null; with no extras at all the field keeps "false".
            this.createNewDevice = bundle.getString("new", "");
        }

        // Order matters: initialization looks up the buttons and clickEvents attaches listeners to
        // them, so swapping these would hit null views.
        initialization();

        clickEvents();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the phone-state request made in initialization is handled; a grant fills the
        // hardware id that could not be read earlier.
        if (requestCode == AppData.MY_PERMISSIONS_REQUEST_READ_DEVICE_ID)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService( Context.TELEPHONY_SERVICE );
                AppData.device_ID = telephonyManager.getDeviceId();

                AppData.device_Model = Build.MODEL;//get Device Model Name
                AppData.device_Manufacturer = Build.MANUFACTURER;// get Device company name
                AppData.device_name = AppData.device_Manufacturer + " " + AppData.device_Model;
            } else
            {
                // Denial ends the whole process, not just this screen, so registration cannot go
                // on without the device id.
                finish();
                System.exit(0);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Asks AppController to drop outstanding login and device-info requests so late replies do
        // not drive a destroyed activity, and dismisses the dialog with the activity.
        AppController.getInstance().cancelPendingRequests(R.id.login, R.id.get_device_info);
        if (pDialog != null)
        {
            pDialog.dismiss();
        }
    }

    /**
     * Loads credentials, fills device identity in AppData, binds views, then starts the first
     * request: either creating a device directly or asking the server for the user's existing
     * devices, whose reply lands in onDeviceWithProfileResult.
     */
    private void initialization()
    {
        session = new SessionManagement(this);
        getSessionData();
        deviceList = new ArrayList<>();

        // The name needs no permission, so a device created below gets it at once; when permission
        // is missing, the device ID is filled later in onRequestPermissionsResult.
        AppData.device_Model = Build.MODEL;//get Device Model Name
        AppData.device_Manufacturer = Build.MANUFACTURER;// get Device company name
        AppData.device_name = AppData.device_Manufacturer + " " + AppData.device_Model;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            // The answer arrives in onRequestPermissionsResult; until then AppData.device_ID keeps
            // whatever value it had.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, AppData.MY_PERMISSIONS_REQUEST_READ_DEVICE_ID);
        }
        else
        {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService( Context.TELEPHONY_SERVICE );
            AppData.device_ID = telephonyManager.getDeviceId();
        }

        tv_alreadyRegistered = (Button) findViewById(R.id.tv_alreadyRegistered);
        tv_new_register = (Button) findViewById(R.id.tv_new_register);
        lv_registered_device = (LinearLayout) findViewById(R.id.lv_registered_device);

        if (createNewDevice.equals("true"))
        {
            createDeviceWithProfile();
        }else {
            if (AppData.internetOnline(this))
            {
                if (pDialog == null)
                {
                    pDialog = AppData.getPDialog(this);
                }
                pDialog.show();

                // Clears any earlier login or device-info request before queuing the device check.
                AppController.getInstance().cancelPendingRequests(R.id.login, R.id.get_device_info);

                CheckDeviceRequester checkDeviceRequester = new CheckDeviceRequester(this, session_uuid, session_pswd);
                checkDeviceRequester.setDelegate(this);
                checkDeviceRequester.response_getDeviceWithProfile();
            } else
            {
                // Offline on the list path only shows a toast; the screen stays with no rows and
                // nothing retries.
                Toast.makeText(this, R.string.internet_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void clickEvents()
    {
        tv_alreadyRegistered.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both fields are set together by a row tap, so this passes only once a row was
                // chosen, and the chosen uuid is already in AppData.app_device_ID.
                if (device_name == null && device_uuid == null)
                {
                    Toast.makeText(getApplicationContext(), R.string.select_device_request, Toast.LENGTH_LONG).show();
                }else if (AppData.device_token != null && !AppData.device_token.equals("")){
                   updateDeviceToken();
                }else{
                    Toast.makeText(getApplicationContext(), R.string.no_device_token_message, Toast.LENGTH_LONG).show();
                }
            }
        });

        tv_new_register.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Creates a fresh device even when rows are listed; its success continues into
                // updateDeviceToken.
                createDeviceWithProfile();
            }
        });
    }

    /**
     * Sends AppData.device_token for AppData.app_device_ID, so that id must be set first, either
     * by a row tap or by onCreateDeviceWithProfileResult; the reply arrives in
     * onAddDeviceTokenResult.
     */
    private void updateDeviceToken()
    {
        if (AppData.internetOnline(this))
        {
            if (pDialog == null)
            {
                pDialog = AppData.getPDialog(this);
            }
            pDialog.show();

            AppController.getInstance().cancelPendingRequests(R.id.login, R.id.get_device_info);

            AddDeviceTokenRequester addDeviceTokenRequester = new AddDeviceTokenRequester(this, session_uuid, session_pswd, AppData.app_device_ID, AppData.device_token);
            addDeviceTokenRequester.setDelegate(this);
            addDeviceTokenRequester.response_getDeviceTokenResult();
        } else
        {
            Toast.makeText(this, R.string.internet_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the map lacks a key, get returns null and that null is what every later request carries.
     */
    private void getSessionData()
    {
        HashMap<String, String> user = session.getUserDetails();
        session_pswd = user.get("pswd");
        session_uuid = user.get("user_id");
    }

    @Override
    public void onAddDeviceTokenResult(JSONObject obj)
    {
        // Saves the current id before the code is looked at, so it is stored even when the reply
        // reports failure.
        session.setAppDeviceID(AppData.app_device_ID);
        // A reply without "code" counts as 1 and takes the unknown-error branch; for example an
        // empty object shows unknown_error and returns to RegisterActivity.
        int failed_flag = obj.optInt("code", 1);
        if (failed_flag == 0)
        {
            // The server's uuid replaces the id that was sent, in both the session and AppData,
            // and the dialog stays open for the device-info request.
            String uuid = obj.optString("uuid");
            session.setAppDeviceID(uuid);
            AppData.app_device_ID = uuid;

            registerDeviceCompletion();

        } else if (failed_flag == -1)
        {
            Toast.makeText(this, R.string.device_not_found_message, Toast.LENGTH_LONG).show();
        } else if (failed_flag == -2)
        {
            Toast.makeText(this, R.string.authentication_failed, Toast.LENGTH_LONG).show();
        } else
        {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }

        if (failed_flag != 0)
        {
            if (pDialog != null)
            {
                pDialog.hide();
            }

            // Any failure except device-not-found sends the user back to RegisterActivity; on -1
            // the user stays here to pick another device.
            if(failed_flag != -1)
            {
                Intent i = new Intent(this, RegisterActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }

    /**
     * Request-level failure: hides the dialog and stays on this screen, unlike the code failures
     * above that may leave it.
     */
    @Override
    public void onAddDeviceTokenResultError()
    {
        if (pDialog != null)
        {
            pDialog.hide();
        }
        Toast.makeText(this, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Third step of the chain: needs app_device_ID already replaced by the server uuid; the reply
     * goes to onGetDeviceInfoResult or its error callback.
     */
    private void registerDeviceCompletion()
    {
        GetDeviceInfoRequester getDeviceInfoRequester = new GetDeviceInfoRequester(this, session_uuid, session_pswd, AppData.app_device_ID);
        getDeviceInfoRequester.setDelegate(this);
        getDeviceInfoRequester.response_getDeviceInfo();
    }

    /**
     * Creates a device for this account named after AppData.device_name; unlike the other requests
     * it cancels only the login tag, and its reply goes to onCreateDeviceWithProfileResult.
     */
    private void createDeviceWithProfile()
    {
        if (AppData.internetOnline(this))
        {
            if (pDialog == null)
            {
                pDialog = AppData.getPDialog(this);
            }
            pDialog.show();
            AppController.getInstance().cancelPendingRequests(R.id.login);

            CreateDeviceWithProfileRequester createDeviceWithProfileRequester = new CreateDeviceWithProfileRequester(session_uuid, session_pswd, getString(R.string.device_class), AppData.device_name);
            createDeviceWithProfileRequester.setDelegate(this);
            createDeviceWithProfileRequester.response_createDeviceWithProfile();
        } else
        {
            Toast.makeText(this, R.string.internet_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateDeviceWithProfileResult(JSONObject obj)
    {
        int failed_flag = obj.optInt("code", 1);
        if (failed_flag == 0)
        {
            // On success the new uuid becomes the current device id and the chain goes straight to
            // sending the token, skipping the row-selection and token checks that the
            // already-registered button makes.
            AppData.app_device_ID = obj.optString("uuid");
            updateDeviceToken();
        } else if (failed_flag == -1)
        {
            Toast.makeText(this, R.string.request_failed, Toast.LENGTH_LONG).show();
        } else if (failed_flag == -2)
        {
            Toast.makeText(this, R.string.authentication_failed, Toast.LENGTH_LONG).show();
        } else
        {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }

        // Failures hide the dialog and leave the user here to try again.
        if (failed_flag != 0)
        {
            if (pDialog != null)
            {
                pDialog.hide();
            }
        }
    }

    @Override
    public void onCreateDeviceWithProfileResultError()
    {
        if (pDialog != null)
        {
            pDialog.hide();
        }
        Toast.makeText(getApplicationContext(), R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeviceWithProfileResult(ArrayList<String[]> devices)
    {
        // An empty list means the account has no devices yet, so one is created automatically and
        // the dialog stays up for that request.
        if (devices.size() > 0)
        {
            deviceList = devices;
            // Clears old rows so a repeated reply does not append duplicates.
            if (lv_registered_device.getChildCount() > 0)
            {
                lv_registered_device.removeAllViews();
            }

            LinearLayout linearLayout;
            float dp;
            LinearLayout.LayoutParams params;
            View view, view2;
            RadioButton radio_item;
            TextView tv_device_name;
            TextView tv_device_uuid;
            for (int i = 0; i < devices.size(); i++)
            {

                linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                dp = getResources().getDisplayMetrics().density;

                // Card styling (background, 2dp margin, 3dp padding, elevation) is applied only on
                // Lollipop and newer, where elevation exists; older versions get a divider below
                // each row instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // getColor with a theme argument exists from M on; earlier versions use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        linearLayout.setBackgroundColor(getResources().getColor(R.color.background_list, null));
                    }else {
                        linearLayout.setBackgroundColor(getResources().getColor(R.color.background_list));
                    }
                    // The cast binds before the multiply, so a density of 1.5 gives (int)1.5 * 2 =
                    // 2 pixels of margin, and a density of 3.0 gives 6.
                    para.setMargins((int) dp * 2, (int) dp * 2, (int) dp * 2, (int) dp * 2);

                    linearLayout.setLayoutParams(para);
                    linearLayout.setPadding((int) dp * 3, (int) dp * 3, (int) dp * 3, (int) dp * 3);
                    linearLayout.setElevation(this.getResources().getDimension(R.dimen.elevation));
                }

                view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device_list_item, null);

                // The row's position is stored as its plain tag and its radio button under
                // R.id.clickedDevice, so the click handler can find both without keeping its own
                // references.
                linearLayout.setTag(i);

                tv_device_name = (TextView) view.findViewById(R.id.tv_device_name);
                tv_device_uuid = (TextView) view.findViewById(R.id.tv_device_uuid);
                radio_item = (RadioButton) view.findViewById(R.id.radio_item);

                tv_device_name.setText(deviceList.get(i)[0]);
                tv_device_uuid.setText(deviceList.get(i)[1]);

                linearLayout.setTag(R.id.clickedDevice, radio_item);

                linearLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Unchecks every row's radio button first, since each sits in a separate
                        // row and no RadioGroup enforces a single choice.
                        int pos = (Integer) view.getTag();
                        for (int x = 0; x < lv_registered_device.getChildCount(); x++)
                        {
                            RadioButton r = (RadioButton) lv_registered_device.getChildAt(x).getTag(R.id.clickedDevice);
                            if (r.isChecked())
                            {
                                r.setChecked(false);
                            }
                        }
                        ((RadioButton) view.getTag(R.id.clickedDevice)).setChecked(true);

                        device_name = deviceList.get(pos)[0];
                        device_uuid = deviceList.get(pos)[1];

                        // Selecting a row sets the device id that updateDeviceToken will send.
                        AppData.app_device_ID = device_uuid;

                    }
                });

                linearLayout.addView(view);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    view2 = new View(this);
                    // Divider height is (int) dp pixels, so a density of 1.5 gives a 1-pixel line.
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) dp);
                    view2.setLayoutParams(params);
                    view2.setBackgroundColor(Color.argb(204, 204, 204, 204));
                    linearLayout.addView(view2);
                }
                lv_registered_device.addView(linearLayout);
            }
            // On the success path the dialog is hidden only here, once all rows are built.
            if (pDialog != null)
            {
                pDialog.hide();
            }
        }else {
            createDeviceWithProfile();
        }

    }

    @Override
    public void onDeviceWithProfileResultError()
    {
        if (pDialog != null)
        {
            pDialog.hide();
        }
        Toast.makeText(this, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onGetDeviceInfoResult(DeviceDetails deviceDetails)
    {
        // Reads the server's sensor list, then refreshes AppData.sensors from this phone so
        // availability can be looked up by sensor name.
        ArrayList<MySensor> sensors = deviceDetails.getObj_My_sensor();
        AppData.sensors.setAllSensors(this);

        // Enabled devices send one JSON object per server sensor, mixing the server's uuid and
        // location fields with this phone's availability; a disabled device skips the update and
        // finishes at once.
        if (deviceDetails.isDevice_enabled())
        {
            JSONArray sensorJSONArray = new JSONArray();
            for (int i = 0; i < sensors.size(); i++)
            {
                JSONObject sensor = new JSONObject();
                try
                {
                    sensor.put("uuid", sensors.get(i).getUuid());
                    sensor.put("enabled", AppData.sensors.getAvailabilityOfSensor(sensors.get(i).getName()));
                    sensor.put("location_type", sensors.get(i).getLocation_type());
                    sensor.put("location_point_prefectures", sensors.get(i).getLocation_point_prefectures());
                    sensor.put("location_point_city", sensors.get(i).getLocation_point_city());
                    sensor.put("location_point_address", sensors.get(i).getLocation_point_address());
                    sensor.put("location_in_out", sensors.get(i).getLocation_in_out());
                    sensor.put("location_detail", sensors.get(i).getLocation_detail());

                    sensorJSONArray.put(sensor);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            UpdateDeviceInfo updateDeviceRequester = new UpdateDeviceInfo(this);
            updateDeviceRequester.setDelegate(this);
            // Device uuid and name come from the fetched details, not from the local fields; the
            // reply arrives in onUpdateDeviceInfo.
            updateDeviceRequester.update(session_uuid, session_pswd, deviceDetails.getDevice_uuid(), deviceDetails.getDevice_name(), true, sensorJSONArray);

        } else
        {
            deviceIsRegistered();
        }
    }

    @Override
    public void onGetDeviceInfoResultError()
    {
        if (pDialog != null)
        {
            pDialog.hide();
        }
        Toast.makeText(this, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Final step: clears stored order data, closes this screen and opens HomeActivity on a cleared
     * task, reached after code 0 from onUpdateDeviceInfo or directly for a disabled device.
     */
    void deviceIsRegistered()
    {

        session.removeAllOrderData();
        finish();
        Intent in = new Intent(RegisterDeviceActivity.this, HomeActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(in);
        Toast.makeText(this, R.string.device_register_text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUpdateDeviceInfo(int responseCode)
    {
        // Code 1 has an empty block with no break, so it falls through to default and shows
        // unknown_error like any unlisted code.
        switch (responseCode)
        {
            case 0:
            {
                deviceIsRegistered();
                break;
            }
            case -1:
            {
                Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show();
                break;
            }
            case -2:
            {
                Toast.makeText(this, R.string.authentication_failed, Toast.LENGTH_LONG).show();
                break;
            }
            case 2:
            {
                Toast.makeText(this, R.string.server_failed, Toast.LENGTH_LONG).show();
                break;
            }
            case 1:
            {
            }
            default:
            {
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            }
        }
        // Runs for every code, including 0 after deviceIsRegistered has already finished the
        // activity.
        if (pDialog != null)
        {
            pDialog.hide();
        }
    }
}
