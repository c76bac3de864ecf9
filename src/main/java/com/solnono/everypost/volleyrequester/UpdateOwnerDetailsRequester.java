/*
 * Posts a JSON array that the caller has already built to the owner-update endpoint. Unlike the
 * other requesters, this one builds no body itself, so the caller must supply the layout the
 * server expects. A reply is handed to the delegate unchanged. A network failure calls the error
 * callback, logs the error and shows it in a long Toast, which is why the Context is kept.
 */
package com.solnono.everypost.volleyrequester;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnUpdateOwnerDetailsResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateOwnerDetailsRequester {
    OnUpdateOwnerDetailsResult delegate;

    /**
     * Used only to show the error Toast, so it must still be valid for showing UI when a failure
     * arrives.
     */
    private Context context;

    public void setDelegate(OnUpdateOwnerDetailsResult delegate) {
        this.delegate = delegate;
    }


    public UpdateOwnerDetailsRequester(Context context
    ) {

        this.context = context;
    }

    /**
     * The data is sent as the body as given, with no checks here; an empty array is still posted.
     */
    public void response_UpdateOwner(JSONArray data) {

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_UPDATE_OWNER,
                data,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {

                        Log.d("UpdateOwnerDetailsReq", obj.toString());
                        delegate.onUpdateOwnerDetailsResult(obj);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The delegate is told about the failure before the log line and the Toast run.
                delegate.onUpdateOwnerDetailsResultError();
                Log.d("UpdateOwnerDetailsReq", " error: " + volleyError);
                // Shows the VolleyError's text to the user, in addition to the no-argument error
                // callback.
                Toast.makeText(context, volleyError.toString(), Toast.LENGTH_LONG).show();

            }
        }
        ) {


            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");

                return headers;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "update owner");

    }
}
