/*
 * Asks the server for the devices tied to an account and hands them back as name/uuid pairs. The
 * stored Activity supplies the device class string resource and the context for toasts.
 * response_getDeviceWithProfile posts uuid, password and that device class as a JSON array, then
 * branches on the response's code. Code 0 parses the device list and -1 reports an empty list. -2
 * and any other code only show a toast, without calling the delegate, while network failures go to
 * onDeviceWithProfileResultError.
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
import com.solnono.everypost.interfaces.OnDeviceWithProfileResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckDeviceRequester {
	
	private Activity context;
	private String uuid;
	private String password;
	
	OnDeviceWithProfileResult delegate;
	public void setDelegate(OnDeviceWithProfileResult delegate) {
		this.delegate = delegate;
	}
	
	public CheckDeviceRequester(Activity context, String uuid, String password) {
		this.context = context;
		this.uuid = uuid;
		this.password = password;
	}
	
	public void response_getDeviceWithProfile() {
		
		List<String> owner_itemList = new ArrayList<String>();
		owner_itemList.add(uuid);
		owner_itemList.add(password);
		owner_itemList.add(context.getString(R.string.device_class));
		
		// convert array list to JSONArray
		final JSONArray mJSONArray = new JSONArray(owner_itemList);
		
		CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_GET_DEVICE_WITH_PROFILE, mJSONArray, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d("CheckDeviceRequester", response.toString());
				
				// A missing code defaults to 1, which falls into the unknown-error branch.
				int code = response.optInt("code", 1);
				if (code == 0) {
					delegate.onDeviceWithProfileResult(deviceDetailsJSONParser(response));
								
				} else if (code == -1){
					// Code -1 reuses the success callback with no devices, so callers handle "none
					// found" the same way as a found list.
					delegate.onDeviceWithProfileResult(new ArrayList<String[]>());
					
				} else if (code == -2) {
					Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
					
				} else {
					Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("CheckDeviceRequester", " error: " + error);
				delegate.onDeviceWithProfileResultError();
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
	
	
	/**
	 * Builds one {name, uuid} pair per entry of the "devices" array; a field missing from an entry
	 * becomes an empty string through optString. If the array is missing or malformed, the
	 * exception is printed and the pairs built so far are returned, possibly none.
	 */
	private ArrayList<String[]> deviceDetailsJSONParser(JSONObject obj) {
		ArrayList<String[]> devices = new ArrayList<String[]>();
    	try {
			JSONArray device_array = obj.getJSONArray("devices");
			for (int i=0; i<device_array.length(); i++) {
				JSONObject row = device_array.getJSONObject(i);
				String[] device = {row.optString("name"), row.optString("uuid")};
				devices.add(device);
			}
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    	return devices;
	}
}
