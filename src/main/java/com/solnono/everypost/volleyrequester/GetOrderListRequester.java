/*
 * Fetches the device's orders from the server and keeps a merged copy of them in the session.
 * response_getOrderList builds a POST body from the device id and a time span, then queues it.
 * When the response arrives, the listener reverses the received orders and may filter them. It
 * then hands them to OrderListParser and merges them into the stored JSON string through
 * mergeJSON. The session holds both the stored orders and the last update time, and the next call
 * reads that time to choose its span. Both listeners call the delegate without a null check, so
 * setDelegate must run before a response or error arrives.
 */
package com.solnono.everypost.volleyrequester;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnGetOrderListResult;
import com.solnono.everypost.utils.CustomRequest;
import com.solnono.everypost.utils.OrderListParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderListRequester {

    OnGetOrderListResult delegate;
    private SessionManagement session;
    private Activity context;

    public void setDelegate(OnGetOrderListResult delegate) {
        this.delegate = delegate;
    }

    public GetOrderListRequester(Activity context) {
        this.context = context;
        session = new SessionManagement(context);
    }

    /**
     * When existingOnly is true, orders with a non-empty deleted_at are dropped before parsing and
     * storing, unless a copy of the order is stored already, which then takes the deletion. The
     * delegate is notified after a success, after a non-zero code and after a network error.
     */
    public void response_getOrderList(boolean existingOnly) {


        // The pattern yields a 14-digit timestamp in UTC, so the span sent does not depend on the
        // device's time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        final String currentDateAndTime = sdf.format(new Date());
        List<String> order_requestList = new ArrayList<>();
        // The request body is a two-element JSON array: the device id first, then the time span.
        order_requestList.add(session.getAppDeviceID());
        String timeSpan;
        Date lastOrderUpdateDate = session.getLastOrderUpdate();
        if (lastOrderUpdateDate != null) {
            // With a stored update time, the span has the form "<last>-<now>", which asks only for
            // the period since the last stored update.
            timeSpan = sdf.format(lastOrderUpdateDate) + "-" + currentDateAndTime;
            // If no orders are held in memory, the start is dropped and the span becomes "-<now>",
            // so the whole list is asked for again.
            if (AppData.orderDataMap.size() == 0) {
                timeSpan = "-" + currentDateAndTime;
            }
        } else {
            timeSpan = "-" + currentDateAndTime;
        }


        order_requestList.add(timeSpan);
        JSONArray mJSONArray= new JSONArray(order_requestList);

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST,
                AppData.URL_GET_ORDER_LIST, mJSONArray, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The update time is taken when the response arrives, not when the request was
                // sent.
                Date updateDate = new Date();
                Log.d("GetOrderListRequester", response.toString());
                JSONArray remoteObj = response.optJSONArray("orders");
                // The stored orders are read as a string: the filter below searches it as text,
                // and the merge parses it as a JSON array.
                String localOrderString = session.getOrders();

                // optInt defaults to 1, so a missing code counts as failure. On failure or an
                // empty list nothing is stored, but the delegate is still called below.
                if (response.optInt("code", 1) == 0 && remoteObj.length() > 0) {
                    int i;
                    JSONArray oldToNew = new JSONArray();
                    // The loop copies from the last index down to 0, so [a, b, c] becomes [c, b,
                    // a].
                    for (i = remoteObj.length() - 1; i > -1; i--) {
                        oldToNew.put(remoteObj.opt(i));
                    }
                    remoteObj = oldToNew;
                    if(existingOnly){
                        JSONArray newOrderArr = new JSONArray();
                        for (i = 0; i < remoteObj.length(); i++) {
                            // optString returns "" for a missing key, so orders with no deleted_at
                            // are kept. A deleted order whose copy is stored is kept as well, so the
                            // merge replaces that copy.
                            if(remoteObj.optJSONObject(i).optString("deleted_at") == null ||
                                    remoteObj.optJSONObject(i).optString("deleted_at").equals("") ||
                                    localOrderString.contains("\"" + remoteObj.optJSONObject(i).optString("uuid") + "\"")){
                                newOrderArr.put(remoteObj.optJSONObject(i));

                            }
                        }
                        remoteObj = newOrderArr;
                    }
                    try {
                        // A parse failure is only logged, and the merge and store still go on.
                        OrderListParser.parse(context, remoteObj);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONArray tmp;
                        // If the stored string is not a valid JSON array, the merge is skipped and
                        // only the received orders are stored.
                        tmp = new JSONArray(localOrderString);
                        if (tmp.length() > 0) {
                            remoteObj = mergeJSON(tmp, remoteObj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Nothing is stored when filtering left no orders, so the update time stays
                    // unchanged and the next call asks for the same span again.
                    if(remoteObj.length() > 0){
                        session.setLastOrderListUpdate(updateDate);
                        session.setOrders(remoteObj.toString());
                    }
                }
                delegate.onGetOrderListResult();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("GetOrderListRequester", " error: " + error);
                delegate.onGetOrderListResult();
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };


        AppController.getInstance().addToRequestQueue(jsonObjectRequest,
                R.id.get_order_list);

    }

    /**
     * Keeps every local order in place, replacing each one whose uuid matches a received order
     * with that received order, then appends the received orders not yet in the list. For example,
     * local [A1, B1] and remote [B2, C2] (uuids A, B, C) give [A1, B2, C2].
     */
    private JSONArray mergeJSON(JSONArray local, JSONArray remote) throws JSONException {
        ArrayList<JSONObject> tmp = new ArrayList<>();
        for (int i = 0; i < local.length(); i++) {
            tmp.add(local.optJSONObject(i));
        }
        int i, j;
        for (i = 0; i < local.length(); i++) {
            for (j = 0; j < remote.length(); j++) {
                // The inner loop does not stop at a match, so when several received orders share a
                // uuid, the last one wins.
                if (local.optJSONObject(i).optString("uuid").equals(
                        remote.optJSONObject(j).optString("uuid"))) {
                    tmp.set(i, remote.optJSONObject(j));
                }
            }
        }
        // contains compares object references, so received objects already placed by set() above
        // are not added twice. The list grows as objects are appended, but after the first pass
        // every received object is in it, so later passes add nothing.
        for (i = 0; i < tmp.size(); i++) {
            for (j = 0; j < remote.length(); j++) {
                if (!tmp.contains(remote.getJSONObject(j))) {
                    tmp.add(remote.getJSONObject(j));
                }
            }
        }
        return new JSONArray(tmp);
    }
}
