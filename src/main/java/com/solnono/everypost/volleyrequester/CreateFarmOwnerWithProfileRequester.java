/*
 * Creates a farm owner record on the server from a form-like JSON object and reports the reply to
 * a delegate. response_createFarmOwnerWithProfile builds a JSON array of session uuid, session
 * password and a list of {name, value} objects copied from the input's "owner_fields" array. It
 * posts the array through CustomRequest and passes the raw response or an error signal to the
 * delegate. On error it also shows the error text in a toast.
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
import com.solnono.everypost.interfaces.OnCreateFarmOwnerWithProfileResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateFarmOwnerWithProfileRequester {
	
	OnCreateFarmOwnerWithProfileResult delegate;
	Context context;
	
	public CreateFarmOwnerWithProfileRequester(Context context) {
		this.context = context;
	}
	
	public void setDelegate(OnCreateFarmOwnerWithProfileResult delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * obj must carry an "owner_fields" array; each entry is reduced to its name and value, and any
	 * other keys are dropped.
	 */
	public void response_createFarmOwnerWithProfile(final String session_uuid, String session_pswd, JSONObject obj) {
		
		// convert array list to JSONArray
		final JSONArray parameters = new JSONArray();
		parameters.put(session_uuid);
		parameters.put(session_pswd);
		
		JSONArray owner_fields_array = obj.optJSONArray("owner_fields");
		JSONArray temp = new JSONArray();
		JSONObject o;
		
		for (int i=0; i<owner_fields_array.length(); i++) {
			o = new JSONObject();
			try {
				// optString with a null fallback yields null for a missing field, and putting null
				// removes the key, so such an entry is sent without that key.
				o.put("name", owner_fields_array.optJSONObject(i).optString("name", null));
				o.put("value", owner_fields_array.optJSONObject(i).optString("value", null));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			temp.put(o);
		}
		// The field list becomes the third element, nested as an array inside the outer array.
		parameters.put(temp);
		
		CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST,
				AppData.URL_CREATE_FARM_OWNER_WITH_PROFILE, parameters, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("CreateFarmOWithProfReq", response.toString());
						
						delegate.onCreateFarmOwnerWithProfileResult(response);
						
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("CreateFarmOWithProfReq", " error: " + error);
				delegate.onCreateFarmOwnerWithProfileResultError();

				Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				return headers;
			}
		};

		AppController.getInstance().addToRequestQueue(jsonObjectRequest, R.id.login);
	}
	
}
