/*
 * Sends one message payload tied to an order UUID and reports success or failure for that UUID to
 * an OnMessageSendResult. The UUID is carried into both listeners, so a caller with several sends
 * in flight can tell which one finished. setDelegate must come before response_sendData.
 */
package com.solnono.everypost.volleyrequester;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnMessageSendResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendMessageRequester {

    private Context context;

    private OnMessageSendResult delegate;

    public SendMessageRequester(Context context) {
        this.context = context;
    }

    public void setDelegate(OnMessageSendResult delegate) {
        this.delegate = delegate;
    }


    public void response_sendData(final String orderUUID, JSONArray data) {

        // The body is [orderUUID, data], with data nested as the second element, e.g. ["u1",
        // [...]].
        final JSONArray orderData = new JSONArray();
        orderData.put(orderUUID);
        orderData.put(data);

        CustomRequest customRequest = new CustomRequest(Request.Method.POST, AppData.URL_SEND_MESSAGE, orderData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("SendMessageRequest_in", orderUUID + " " + response.toString());

                        // A missing code reads as 1, so only an explicit 0 is reported as sent;
                        // every other reply reports failure for the same UUID.
                        if (response.optInt("code", 1) == 0) {
                            delegate.messageSentSuccess(orderUUID);
                        } else {
                            delegate.messageSendFailure(orderUUID);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("SendMessageRequester", " error: " + error);
                delegate.messageSendFailure(orderUUID);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // Up to 3 retries, with Volley growing each timeout by 0.25 of itself: 20000, 25000,
        // 31250, then 39062 ms.
        customRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 0.25f));
        AppController.getInstance().addToRequestQueue(customRequest, "send message");
    }


}
