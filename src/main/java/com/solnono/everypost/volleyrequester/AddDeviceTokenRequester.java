/*
 * Posts one device's token to the server and reports the outcome to a delegate. The constructor
 * stores the account credentials, device id and token. response_getDeviceTokenResult packs these
 * into a JSON array, wraps it in a CustomRequest aimed at AppData.URL_ADD_DEVICE_TOKEN and queues
 * it through the shared AppController. setDelegate has to be called before the reply comes back,
 * because both listeners call the delegate.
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
import com.solnono.everypost.interfaces.OnAddDeviceTokenResult;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddDeviceTokenRequester {
	
	private Context context;
	private String uuid;
	private String password;
	private String device_id;
	private String device_token;
	
	OnAddDeviceTokenResult delegate;
	public void setDelegate(OnAddDeviceTokenResult delegate) {
		this.delegate = delegate;
	}
	
	public AddDeviceTokenRequester (Context context, String uuid, String password, String device_id, String device_token) {
		this.context = context;
		this.uuid = uuid;
		this.password = password;
		this.device_id = device_id;
		this.device_token = device_token;
	}
	
	public void response_getDeviceTokenResult() {
		
		// The array is positional: uuid, password, device id, then token.
		List<String> owner_itemList = new ArrayList<String>();
		owner_itemList.add(uuid);
		owner_itemList.add(password);
		owner_itemList.add(device_id);
		owner_itemList.add(device_token);
		
		// convert array list to JSONArray
		final JSONArray mJSONArray = new JSONArray(owner_itemList);
		
		CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST,
				AppData.URL_ADD_DEVICE_TOKEN, mJSONArray, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("AddDeviceTokenRequester", response.toString());
						
						// The raw response is passed on unparsed; reading its contents is left to
						// the delegate.
						delegate.onAddDeviceTokenResult(response);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("AddDeviceTokenRequester", " error: " + error);
				// The delegate hears of the failure first, then the error text is shown in a long
				// toast using the stored context.
				delegate.onAddDeviceTokenResultError();
				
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
