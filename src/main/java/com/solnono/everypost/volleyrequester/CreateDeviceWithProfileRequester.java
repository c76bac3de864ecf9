/*
 * Registers a new device under an account and forwards the server's reply to a delegate. The
 * constructor stores the credentials, device class and device name.
 * response_createDeviceWithProfile sends them as a positional JSON array with a 30-second timeout
 * and no retries. The listeners then pass the raw JSON response or an error signal to the
 * delegate, which must be set before the reply arrives.
 */
package com.solnono.everypost.volleyrequester;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnCreateDeviceWithProfileResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateDeviceWithProfileRequester {
	
	private String uuid;
	private String password;
	private String deviceClassName;
	private String device_name;
	
	OnCreateDeviceWithProfileResult delegate;
	public void setDelegate(OnCreateDeviceWithProfileResult delegate) {
		this.delegate = delegate;
	}
	
	public CreateDeviceWithProfileRequester (String uuid, String password, String class_name, String device_name) {
		this.uuid = uuid;
		this.password = password;
		this.deviceClassName = class_name;
		this.device_name = device_name;
	}
	
	public void response_createDeviceWithProfile() {
		
		List<String> owner_itemList = new ArrayList<String>();
		owner_itemList.add(uuid);
		owner_itemList.add(password);
		owner_itemList.add(deviceClassName);
		owner_itemList.add(device_name);
		// The fifth position holds the string "true", not a JSON boolean, since every element here
		// is a String.
		owner_itemList.add("true");
		
		// convert array list to JSONArray
		final JSONArray mJSONArray = new JSONArray(owner_itemList);
		
		CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST,
				AppData.URL_CREATE_DEVICE_WITH_PROFILE, mJSONArray, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("CreateDeviceWithProfReq", response.toString());
						
						delegate.onCreateDeviceWithProfileResult(response);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("CreateDeviceWithProfReq", " error: " + error);
				delegate.onCreateDeviceWithProfileResultError();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				return headers;
			}
		};
		
		// Volley makes a single attempt with a 30 second timeout, so a slow create is not sent
		// again and shows up as an error once the timeout passes.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
			    30000,
			    0,
			    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		AppController.getInstance().addToRequestQueue(jsonObjectRequest, R.id.login);
	}
	
}
