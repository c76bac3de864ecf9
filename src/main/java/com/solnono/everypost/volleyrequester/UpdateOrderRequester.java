/*
 * Asks the server to move one order to a new state and turns the reply into a success or error
 * callback. The constructor keeps the order id and a SessionManagement built from the Activity.
 * result_updateOrder reads the logged-in user's stored credentials at call time, posts them
 * together with the order id and new state, and reports the outcome through the delegate.
 */
package com.solnono.everypost.volleyrequester;

import android.app.Activity;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnUpdateOrderResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateOrderRequester {

    OnUpdateOrderResult delegate;
    private String orderUUID;
    /**
     * Source of the stored credentials; it is read on each request rather than once in the
     * constructor.
     */
    private SessionManagement session;

    public void setDelegate(OnUpdateOrderResult delegate) {
        this.delegate = delegate;
    }

    public UpdateOrderRequester(Activity context, String orderID) {
        orderUUID = orderID;
        session = new SessionManagement(context);
    }

    public void  result_updateOrder(final String newState) {
        List<String> order_requestList = new ArrayList<String>();
        // Read here so that each call uses the credentials currently stored under "user_id" and
        // "pswd".
        HashMap<String, String> user = session.getUserDetails();

        // The array is positional: 0 user id, 1 password, 2 order id, 3 new state.
        order_requestList.add(user.get("user_id"));
        order_requestList.add(user.get("pswd"));
        order_requestList.add(orderUUID);
        order_requestList.add(newState);

        JSONArray mJSONArray = new JSONArray(order_requestList);


        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_UPDATE_ORDER, mJSONArray,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("UpdateOrderRequester", response.toString());
                        // optInt defaults to 1, so a reply with no numeric "code" is treated as a
                        // failure: {"code":0} calls onOrderUpdateResult, while {"code":2} or {}
                        // passes the whole reply to the error callback.
                        if(response.optInt("code", 1) == 0) {
                            delegate.onOrderUpdateResult();
                        }else {
                            delegate.onOrderUpdateResultError(response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("UpdateOrderRequester", " error: " + volleyError);
                // null tells the delegate that the failure happened in transport, with no server
                // body, as opposed to a failure code sent by the server.
                delegate.onOrderUpdateResultError(null);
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
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "update order");


    }
}
