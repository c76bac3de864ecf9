/*
 * Sends a user's uuid and password to the server and passes the raw JSON reply to an
 * OnGetUserResult without checking its code. setDelegate must be called before
 * response_getUserAccountDetails, because the listeners read the delegate when the reply arrives.
 * Transport errors go to onGetUserResultError and are also shown as a long Toast built from the
 * constructor's Context.
 */
package com.solnono.everypost.volleyrequester;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnGetUserResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserRequester {

    private Context context;
    private String uuid, password;
    private List<String> owner_itemList;
    OnGetUserResult delegate;


    public void setDelegate(OnGetUserResult delegate) {
        this.delegate = delegate;
    }

    public GetUserRequester(Context context, String uuid, String password) {
        this.context = context;
        this.uuid = uuid;
        this.password = password;
    }

    public void response_getUserAccountDetails() {

        // The list is rebuilt on each call, so the body is always the two-element array [uuid,
        // password] in that order.
        owner_itemList = new ArrayList<>();
        owner_itemList.add(uuid);
        owner_itemList.add(password);

        final JSONArray mJSONArray = new JSONArray(owner_itemList);

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_GET_USER,
                mJSONArray, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.d("GetUserRequester", response.toString());

                // The whole reply goes through unchecked, so the delegate must read "code" itself.
                delegate.onGetUserResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("GetUserRequester", " error: " + volleyError);
                delegate.onGetUserResultError();

                // The Toast runs after the delegate call and needs the Context given to the
                // constructor.
                Toast.makeText(context, volleyError.toString(), Toast.LENGTH_LONG).show();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(jsonObjectRequest, R.id.get_user);
    }
}
