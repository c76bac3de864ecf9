/*
 * Posts a login id and password to the login endpoint and forwards the raw JSON reply to an
 * OnLogInResult through processFinish, leaving the result code to the delegate. The delegate is
 * read inside the listeners, so setDelegate must run before response_login. Failures go to
 * processError and are also shown as a long Toast.
 */
package com.solnono.everypost.volleyrequester;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnLogInResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogInRequester {

    private Context context;
    private String loginId, password;
    private List<String> login_itemlist;
    OnLogInResult delegate;

    public void setDelegate(OnLogInResult delegate) {
        this.delegate = delegate;
    }


    public LogInRequester(Context context, String loginId, String password) {
        this.context = context;
        this.loginId = loginId;
        this.password = password;
    }

    public void response_login() {

        // The body is [loginId, password] in that order, rebuilt on each call.
        login_itemlist = new ArrayList<>();
        login_itemlist.add(loginId);
        login_itemlist.add(password);

        final JSONArray mJSONArray = new JSONArray(login_itemlist);

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_LOGIN,
                mJSONArray, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.d("LogInRequester", response.toString());

                delegate.processFinish(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("LogInRequester", " error: " + volleyError);
                delegate.processError();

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
        // A 20000 ms timeout with 0 retries means a single attempt, so a slow login fails after
        // about 20 s instead of being sent again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued under the R.id.login tag.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, R.id.login);
    }
}
