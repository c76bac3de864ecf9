/*
 * Posts the stored uuid and password as a two-element JSON array to the auto-confirm endpoint and
 * hands the reply, unparsed, to the delegate. The constructor only captures the values. Each call
 * to response_getAutoAcceptOrder rebuilds the body from them and builds a CustomRequest with a
 * JSON content-type header. It then queues the request through AppController under the
 * get_auto_accept_order id. setDelegate has to be called before the reply arrives, since both
 * listeners call the delegate directly.
 */
package com.solnono.everypost.volleyrequester;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnGetAutoAcceptOrderSettingResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAutoAcceptOrderSettingsRequester {

    /**
     * Rebuilt on every request. Position carries meaning: index 0 is the uuid and index 1 the
     * password.
     */
    private List<String> owner_itemList;

    private String uuid;
    private String password;

    private Context context;

    OnGetAutoAcceptOrderSettingResult delegate ;

    public void setDelegate(OnGetAutoAcceptOrderSettingResult delegate) {
        this.delegate = delegate;
    }

    public GetAutoAcceptOrderSettingsRequester(Context context, String uuid,String password) {
        this.context = context;
        this.uuid = uuid;
        this.password = password;
    }

    // Sending user data to server request
    public void response_getAutoAcceptOrder() {

        owner_itemList = new ArrayList<String>();

        owner_itemList.add(uuid);
        owner_itemList.add(password);

        // Serialises the list as a bare array, for example ["u1","p1"], rather than as a keyed
        // object.
        JSONArray mJSONArray = new JSONArray(owner_itemList);

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_GET_AUTO_CONFIRM, mJSONArray,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("GetAutoAcceptOrderSet" , response.toString());

                        // Success here only means an HTTP reply parsed as a JSON object. Any code
                        // inside it is left for the delegate to check.
                        delegate.onGetAutoAcceptOrderSettingResult(response);


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("GetAutoAcceptOrderSet", " error: " + volleyError);

                // The error callback takes no arguments, so the VolleyError reaches only the log.
                delegate.onGetAutoAcceptOrderSettingsResultError();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Content-Type", "application/json");
                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, R.id.get_auto_accept_order);

    }

}
