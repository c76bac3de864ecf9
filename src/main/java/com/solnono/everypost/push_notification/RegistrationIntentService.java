/*
 * Fetches a GCM registration token on the IntentService worker thread and puts it in the shared
 * AppData.device_token field. The sender id comes from a string resource. On success only that
 * in-memory field changes and no preferences are written. If getToken throws IOException, the
 * token stays empty, and the default shared preferences record SENT_TOKEN_TO_SERVER as false and
 * store that empty token under GCM_TOKEN.
 */
package com.solnono.everypost.push_notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppData;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Random;

public class RegistrationIntentService extends IntentService {



    // abbreviated tag name
    private static final String TAG = "RegIntentService";

    static final String SERVER_URL = "http://192.168.3.141/gcm/register.php";

    private static final Random random = new Random();
    /**
     * Maximum number of attempts.
     */
    private static final int MAX_ATTEMPTS = 15;

    /**
     * Backoff time between attempts (in milliseconds).
     */
    private static final int BACKOFF_MILLI_SECONDS =2000;

    public static final String GCM_TOKEN                = "gcmToken";

    public static final String SENT_TOKEN_TO_SERVER     = "sentTokenToServer";


    public RegistrationIntentService() {
        // IntentService uses this name for the background thread that runs onHandleIntent, so the
        // blocking token call below stays off the main thread.
        super(TAG);

    }


    @Override
    protected void onHandleIntent (Intent intent) {
        String token="";
        InstanceID instanceID = InstanceID.getInstance(this);

        final String senderId=getString(R.string.google_app_id);
        SharedPreferences sharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // getToken blocks while it contacts the service, so it must stay inside
            // onHandleIntent; if it throws, token keeps its initial value for the catch block.
            token = instanceID.getToken(senderId, "GCM", null);

            Log.d(TAG,"GCM Registration Token received");

           AppData.device_token = token;
        }catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "Failed to complete token refresh", e);
            // Mark the token as not sent and store the (empty) token
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
            // The two values go through separate editors, and apply writes each one
            // asynchronously.
            sharedPreferences.edit().putString(GCM_TOKEN,token).apply();
        }
        }

}
