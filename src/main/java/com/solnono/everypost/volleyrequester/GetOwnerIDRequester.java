/*
 * Asks the server for the numeric owner id that belongs to a uuid and password, which are posted
 * as a two-element JSON array. response_owner_id queues the request, and the response listener
 * gives the delegate the id on code 0 or the code otherwise. A network error is reported with code
 * 9999. The delegate is called without a null check, so setDelegate must run before a response
 * arrives.
 */
package com.solnono.everypost.volleyrequester;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnGetOwnerIDResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOwnerIDRequester {
    OnGetOwnerIDResult delegate;
    private String uuid;
    private String password;

    public void setDelegate(OnGetOwnerIDResult delegate) {
        this.delegate = delegate;
    }

    public GetOwnerIDRequester(String uuid, String password) {
        this.uuid = uuid;
        this.password = password;
    }

    public void response_owner_id() {

        ArrayList<String> ownerID_itemlist = new ArrayList<>();
        ownerID_itemlist.add(uuid);
        ownerID_itemlist.add(password);
        JSONArray mJSONArray = new JSONArray(ownerID_itemlist);

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST,
                AppData.URL_GET_OWNER_ID, mJSONArray,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        Log.d("GetOwnerIDRequester", obj.toString());
                        // A missing code defaults to 1 and is passed on as error code 1. On
                        // success, a missing id arrives as 0 through optInt.
                        if (obj.optInt("code", 1) == 0) {
                            delegate.onGetOwnerIDResult(obj.optInt("id"));
                        }else{
                            delegate.onGetOwnerIDError(obj.optInt("code", 1));
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("GetDeviceInfoRequester", " error: " + error);
                // A network error has no server code, so 9999 is passed instead. The delegate sees
                // it through the same callback as server codes.
                delegate.onGetOwnerIDError(9999);
            }
        }) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "get_id");
    }
}
