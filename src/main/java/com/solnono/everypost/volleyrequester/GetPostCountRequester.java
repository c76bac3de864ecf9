/*
 * Gets post counts for an order, either from the server or from a string saved earlier, and hands
 * them to the delegate as an ordered map. Both sources hold an array of two-element arrays, each a
 * key followed by a count. response_getPostCount posts the user uuid, password and order uuid. It
 * then saves the received results array in the session under the order uuid, in the format that
 * offline_postCount reads back.
 */
package com.solnono.everypost.volleyrequester;

import android.app.Activity;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnGetPostCount;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPostCountRequester {
    private OnGetPostCount delegate = null;
    private SessionManagement session;

    public GetPostCountRequester(Activity context) {
        session = new SessionManagement(context);
    }

    public void setDelegate(OnGetPostCount delegate) {
        this.delegate = delegate;
    }


    /**
     * An empty string, "[]" or text that is not a JSON array leaves the array empty, and then the
     * delegate is not called at all.
     */
    public void offline_postCount(String postCountData) {
        JSONArray arr = new JSONArray();
        if (!postCountData.equals("") && !postCountData.equals("[]")) {
            try {
                arr = new JSONArray(postCountData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (arr.length() > 0) {
            LinkedHashMap<String, Integer> postMap =
                    new LinkedHashMap<>();
            // The LinkedHashMap keeps array order. A repeated key keeps its first position but
            // takes the later count, so [["a",1],["b",2],["a",3]] gives {a=3, b=2}.
            for (int i = 0; i < arr.length(); i++) {
                postMap.put(arr.optJSONArray(i).optString(0),
                        arr.optJSONArray(i).optInt(1));
            }
            delegate.onGetPostCountResult(postMap);
        }

    }

    /**
     * The order uuid is kept as the third element of data, which the listener reads back as the
     * session key.
     */
    public void response_getPostCount(String userUUID, String pwd, String orderUUID) {
        final ArrayList<String> data = new ArrayList<>();
        data.add(userUUID);
        data.add(pwd);
        data.add(orderUUID);
        JSONArray mJSONArray = new JSONArray(data);

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST,
                AppData.URL_GET_POSTCOUNT, mJSONArray, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                Log.d("GetPostCountRequester", obj.toString());
                // A non-zero code goes to the delegate's error callback.
                if (obj.optInt("code", 1) == 0) {
                    LinkedHashMap<String, Integer> postMap =
                            new LinkedHashMap<>();
                    JSONArray results = obj.optJSONArray("results");
                    for (int i = 0; i <results.length(); i++) {
                        postMap.put(results.optJSONArray(i).optString(0),
                                results.optJSONArray(i).optInt(1));
                    }

                    // The delegate gets the map before the results are saved, so the stored copy
                    // is written only after the callback returns.
                    delegate.onGetPostCountResult(postMap);
                    // The raw results array is saved as a string, which is exactly the input
                    // offline_postCount parses.
                    session.saveOrderPostCount(data.get(2), results.toString());

                } else {
                    delegate.onGetPostCountError();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("GetPostCountRequester", " error: " + error);
                // Only this error path checks the delegate for null; the response path calls it
                // directly.
                if(delegate != null) {
                    delegate.onGetPostCountError();
                }
            }
        }) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };


        AppController.getInstance().addToRequestQueue(jsonObjectRequest, R.id.get_post_count);
    }

}
