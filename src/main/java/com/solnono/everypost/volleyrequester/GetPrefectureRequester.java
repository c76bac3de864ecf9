/*
 * Fetches the prefecture list and each prefecture's city names from the server in one POST and
 * hands them to an OnGetPrefectureResult. setDelegate must be called before
 * response_getPrefectures, because both Volley listeners read the delegate field when the reply
 * arrives. A reply with code 0 becomes two insertion-ordered maps, one from id to prefecture name
 * and one from prefecture key to city names. A transport or server error goes to
 * getPrefectureResultError.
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
import com.solnono.everypost.interfaces.OnGetPrefectureResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPrefectureRequester {

    private Context context;
    OnGetPrefectureResult delegate;

    public void setDelegate(OnGetPrefectureResult delegate) {
        this.delegate = delegate;
    }


    public GetPrefectureRequester(Context context) {
        this.context = context;
    }

    /**
     * The request has no body (null) and is queued under the R.id.get_prefectures tag; the result
     * arrives later in the listeners, not as a return value.
     */
    public void response_getPrefectures() {

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_GET_PREFECTURES, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("GetPrefectureRequester", response.toString());


                // A missing "code" reads as 1, so only an explicit 0 counts as success; any other
                // code ends this listener without calling the delegate.
                if (response.optInt("code", 1) == 0) {

                    LinkedHashMap<Integer, String> prefecture_idMap = new LinkedHashMap<>();
                    LinkedHashMap<String, ArrayList<String>> prefecture_citiesMap = new LinkedHashMap<>();


                    JSONArray prefJSON = response.optJSONArray("prefecures");
                    for (int i = 0; i < prefJSON.length(); i++) {
                        // Example: [{"id":13,"name":"A"}] gives {13="A"}; a repeated id keeps the
                        // last name.
                        prefecture_idMap.put(prefJSON.optJSONObject(i).optInt("id"), prefJSON.optJSONObject(i).optString("name"));
                    }

                    JSONObject citiesJSON = response.optJSONObject("cities");
                    // The keys are gathered into prefArray first and then looked up one by one, so
                    // the city map follows the order keys() yields them.
                    Iterator<String> it = citiesJSON.keys();
                    ArrayList<String> prefArray = new ArrayList<>();
                    while (it.hasNext()) {
                        prefArray.add(it.next());
                    }

                    for (String p : prefArray) {
                        JSONArray cities = citiesJSON.optJSONArray(p);
                        ArrayList<String> citiesArray = new ArrayList<>();

                        for (int i = 0; i < cities.length(); i++) {
                            // Example: "cities":{"A":[{"name":"x"},{}]} maps "A" to ["x", ""],
                            // since a city without a name becomes an empty string.
                            citiesArray.add(cities.optJSONObject(i).optString("name", ""));
                        }
                        prefecture_citiesMap.put(p, citiesArray);
                    }
                    delegate.getPrefectureResult(prefecture_idMap, prefecture_citiesMap);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("GetPrefectureRequester", " error: " + volleyError);
                delegate.getPrefectureResultError();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, R.id.get_prefectures);
    }
}
