/*
 * Volley request that sends a JSONArray as its body and expects a JSON object in reply. The
 * constructor turns the array into its string form, or sends no body when it is null.
 * parseNetworkResponse decodes the bytes with the charset named in the response headers and parses
 * them. deliverResponse passes the result to the listener kept in this class.
 */
package com.solnono.everypost.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomRequest extends JsonRequest<JSONObject> {
    private Map params;
    private Response.Listener<JSONObject> listener;

    public CustomRequest(int method, String url, JSONArray jArray, Response.Listener<JSONObject> reponseListener,
                         Response.ErrorListener errorListener) {
        super(method, url, (jArray== null) ? null : jArray.toString(), reponseListener, errorListener);
        listener = reponseListener;
    }

    @Override
    protected Map getParams() throws AuthFailureError {
        return params;
    }
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> temp = null;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry built from the response headers lets Volley cache the reply as those
            // headers allow.
            temp = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both decoding and JSON failures become a ParseError, which Volley passes to the
            // error listener instead of the response listener.
            temp = Response.error(new ParseError(e));
        } catch (JSONException je) {
            temp = Response.error(new ParseError(je));
        }
        return temp;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley calls this with the object parsed above, on the main thread by default.
        listener.onResponse(response);
    }
}
