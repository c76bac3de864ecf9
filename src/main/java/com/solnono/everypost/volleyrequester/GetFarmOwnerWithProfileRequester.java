/*
 * Posts the stored uuid and password as a JSON array to the farm-owner-with-profile endpoint and
 * passes the reply object, unparsed, to the delegate. The constructor captures the credentials and
 * the context. A call to response_getFarmOwnerWithProfile builds a CustomRequest with a JSON
 * content-type header and queues it through AppController. Unlike the sibling requesters, the
 * error path also shows a long Toast, so the context must still be able to show one when the error
 * arrives. setDelegate must be called first.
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
import com.solnono.everypost.interfaces.OnGetFarmOwnerWithProfileResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFarmOwnerWithProfileRequester {

    /**
     * Rebuilt on every request. Index 0 is the uuid and index 1 the password.
     */
    private List<String> owner_itemList;

    private String uuid;
    private String password;

    private Context context;

    OnGetFarmOwnerWithProfileResult delegate ;

    public GetFarmOwnerWithProfileRequester(Context c, String uuid,String password) {
        this.context = c;
        this.uuid = uuid;
        this.password = password;
    }

    public void setDelegate(OnGetFarmOwnerWithProfileResult delegate) {
        this.delegate = delegate;
    }

    // Sending user data to server request
    public void response_getFarmOwnerWithProfile() {

        owner_itemList = new ArrayList<String>();

        owner_itemList.add(uuid);
        owner_itemList.add(password);

        JSONArray mJSONArray = new JSONArray(owner_itemList);

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_GET_FARM_OWNER_WITH_PROFILE, mJSONArray,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("GetFarmOwnerWithProfReq" , response.toString());

                        // The reply is forwarded whatever code it carries, so checking the result
                        // is left to the delegate.
                        delegate.onGetFarmOwnerWithProfileResult(response);


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("GetFarmOwnerWithProfReq", " error: " + volleyError);

                // The delegate is told first and the toast comes after, so the toast appears even
                // if the delegate changes the screen.
                delegate.onGetFarmOwnerWithProfileResultError();
                // Shows the VolleyError's toString text as given, with no translation.
                Toast.makeText(context,volleyError.toString(), Toast.LENGTH_LONG).show();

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

        AppController.getInstance().addToRequestQueue(jsonObjectRequest, R.id.login);

    }

}
