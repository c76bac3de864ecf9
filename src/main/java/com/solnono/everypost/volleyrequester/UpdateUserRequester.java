/*
 * Changes a user's email address and password on the server. The constructor takes the current
 * uuid and password and the new values. response_updateUser posts them as [uuid, password,
 * {"mail", "password"}], using the current credentials for the call and the nested object for the
 * new values. The reply goes to the delegate unchanged; a network failure is logged, shown in a
 * Toast and reported through the error callback.
 */
package com.solnono.everypost.volleyrequester;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnUpdateUserResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserRequester {
    private String uuid;
    private String password;
    /**
     * Sent under the "mail" key of the nested object, not as a top-level element.
     */
    private String new_email;
    private String new_password;

    private Context context;
    OnUpdateUserResult delegate;

    public void setDelegate(OnUpdateUserResult delegate) {
        this.delegate = delegate;
    }


    public UpdateUserRequester(Context context, String uuid, String password, String new_email, String new_password) {
        this.context = context;
        this.uuid = uuid;
        this.password = password;
        this.new_email = new_email;
        this.new_password = new_password;
    }

    public void response_updateUser() {
        // The nested object carries the new values, while the top-level elements carry the current
        // credentials, for example ["u1","oldpw",{"mail":"a@b","password":"newpw"}].
        JSONArray mJSONArray = new JSONArray();
        JSONObject data = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so a null new email or new
            // password is left out of the object rather than sent as null.
            data.put("mail", new_email);
            data.put("password", new_password);

            // These array puts share the try block with the object puts, so if an object put
            // threw, the array would be sent with fewer than three elements.
            mJSONArray.put(uuid);
            mJSONArray.put(password);
            mJSONArray.put(data);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_UPDATE_USER, mJSONArray,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("UpdateUserRequester", response.toString());
                        // The server's reply is forwarded as is; the delegate must inspect it to
                        // tell whether the change was accepted.
                        delegate.onUpdateUserResult(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("UpdateUserRequester", " error: " + volleyError);
                // Uses the stored Context to show the error text to the user before the delegate
                // is notified.
                Toast.makeText(context, volleyError.toString(), Toast.LENGTH_LONG).show();
                delegate.onUpdateUserResultError();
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
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "update user");
    }
}
