/*
 * Asks the server to delete one order and reports back through an OnDeleteOrder delegate. The
 * constructor stores the user id, password and order id, which response_deleteOrder sends as a
 * positional three-string JSON array. The raw JSON response goes to onDeleteOrderResult and any
 * Volley error to onDeleteOrderResultError; no toast is shown here.
 */
package com.solnono.everypost.volleyrequester;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.interfaces.OnDeleteOrder;
import com.solnono.everypost.utils.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteOrderRequester {

	private String userId;
	private String password;
	private String order_id;
	
	OnDeleteOrder delegate;
	
	public void setDelegate(OnDeleteOrder delegate) {
		this.delegate = delegate;
	}
	
	public DeleteOrderRequester (String userId, String password, String order_id) {
		this.userId = userId;
		this.password = password;
		this.order_id = order_id;
	}
	
	public void response_deleteOrder() {
		
		// Positional order: user id, password, order id.
		List<String> delete_order_item_list = new ArrayList<String>();
		delete_order_item_list.add(userId);
		delete_order_item_list.add(password);
		delete_order_item_list.add(order_id);
		
		final JSONArray mJSONArray = new JSONArray(delete_order_item_list);
		
		CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_DELETE_ORDER, mJSONArray, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d("DeleteOrderRequester", response.toString());
				delegate.onDeleteOrderResult(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("DeleteOrderRequester", " error: " + error);
				delegate.onDeleteOrderResultError();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				return headers;
			}
		};
		
		// A single attempt with a 20 second timeout, so the delete is not resent automatically
		// after a timeout.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
			    20000, //  20 sec
			    0,
			    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonObjectRequest, "delete order");
	}
	
}
