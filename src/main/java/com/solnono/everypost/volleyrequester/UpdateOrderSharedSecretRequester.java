/*
 * Posts a shared secret for one order, sending the user's credentials with it. The constructor
 * stores the four values, and response_sharedSecret sends them as a positional JSON array through
 * the shared AppController queue. The server's reply reaches the delegate unchanged, and a network
 * failure produces a no-argument error callback. The delegate must be set before the request
 * completes, because both listeners call it directly.
 */
package com.solnono.everypost.volleyrequester;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnUpdateSharedSecretResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateOrderSharedSecretRequester {

    private Context context;
    private String userId;
    private String password;
    private String order_id;
    private String sharedSecret;
    OnUpdateSharedSecretResult delegate;
    /**
     * Replaced on each call to response_sharedSecret, so it only ever holds the values of the
     * latest request.
     */
    private List<String> shared_secret_item_list;

    public void setDelegate(OnUpdateSharedSecretResult delegate) {
        this.delegate = delegate;
    }


    public UpdateOrderSharedSecretRequester(Context context, String userId, String password, String order_id,
                                            String sharedSecret) {

        this.context = context;
        this.userId = userId;
        this.password = password;
        this.order_id = order_id;
        this.sharedSecret = sharedSecret;
    }

    public void response_sharedSecret() {

        // The order of these adds sets the body layout: 0 user id, 1 password, 2 order id, 3
        // secret, for example ["u1","pw","o42","s"]. Reordering them changes what the server reads
        // in each slot.
        shared_secret_item_list = new ArrayList<String>();
        shared_secret_item_list.add(userId);
        shared_secret_item_list.add(password);
        shared_secret_item_list.add(order_id);
        shared_secret_item_list.add(sharedSecret);

        JSONArray mJSONArray = new JSONArray(shared_secret_item_list);
        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_UPDATE_ORDER_SHARED_SECRET,
                mJSONArray,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("UpdOrderSharedSecretReq", response.toString());
                        // No result code is checked here; the delegate receives the full reply and
                        // decides whether the update took effect.
                        delegate.onUpdateSharedSecretResult(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("UpdOrderSharedSecretReq", " error: " + volleyError);

                // Called after logging, and without the VolleyError, so the cause of a failure is
                // only visible in the log.
                delegate.onUpdateSharedSecretResultError();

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
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "update shared secret");

    }
}
