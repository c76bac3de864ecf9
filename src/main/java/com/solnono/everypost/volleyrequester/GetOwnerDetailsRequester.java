/*
 * Loads the owner's profile fields from the server, using the uuid and password given at
 * construction. It hands the result to one of two delegates, and the details delegate takes
 * precedence when both are set. With the details delegate, the response is parsed into OwnerFields
 * objects placed in a fixed order. That list is published in the static ownerDetails and in
 * AppData.ownerDetails, and the delegate is told of success or failure. Otherwise the raw JSON
 * object goes to the JSON delegate. With neither delegate set, a response is only logged.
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
import com.solnono.everypost.interfaces.OnGetOwnerResult;
import com.solnono.everypost.interfaces.OnGetOwnerResult2;
import com.solnono.everypost.utils.CustomRequest;
import com.solnono.everypost.utils.OwnerFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOwnerDetailsRequester {

    OnGetOwnerResult2 details = null;
    OnGetOwnerResult detailsJson = null;
    private Context context;
    /**
     * This field is static, so every instance shares it. It is replaced by a new list at the start
     * of each code-0 parse, even one that later fails.
     */
    public static ArrayList<OwnerFields> ownerDetails;
    private String uuid;
    private String password;

    public GetOwnerDetailsRequester(Context context, String uuid, String password){
        this.context = context;
        this.uuid = uuid;
        this.password = password;
    }

    public void setDelegateDetails(OnGetOwnerResult2 delegate) {
        this.details = delegate;
    }

    public void setDelegateJSON(OnGetOwnerResult delegate){
        this.detailsJson = delegate;
    }


    public void response_getOwner() {

        // The body is a two-element JSON array: the uuid first, then the password.
        List<String> owner_itemList = new ArrayList<>();
        owner_itemList.add(uuid);
        owner_itemList.add(password);
        JSONArray mJSONArray= new JSONArray(owner_itemList);


        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST,
                AppData.URL_GET_OWNER, mJSONArray, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {

                Log.d("GetOwnerDetailsReq", obj.toString());
                if(details != null) {

                    // The default of 1 makes a response without a code count as an unknown error.
                    int code = obj.optInt("code", 1);


                    if (code == 0) {

                        ownerDetails = new ArrayList<>();
                        try {
                            JSONArray owner_fields_array = obj.getJSONArray("owner_fields");
                            JSONObject row;
                            // The list is pre-filled with nulls so that set() can place fields by
                            // slot: the 20 named slots and one more for each field received. The
                            // slots no field fills are removed after the loop.
                            for (int k = 0; k < owner_fields_array.length() + 20; k++) {

                                ownerDetails.add(null);
                            }

                            // Fields that match no fixed slot fill indices from 20 upward, in the
                            // order they were received.
                            int idx = 20;
                            for (int i = 0; i < owner_fields_array.length(); i++) {
                                OwnerFields ownerFields = new OwnerFields();
                                row = owner_fields_array.getJSONObject(i);

                                ownerFields.setName(row.optString("name"));
                                ownerFields.setType(row.optString("type"));
                                ownerFields.setValue(row.optString("value"));
                                ownerFields.setStatus_private(row.optBoolean("private"));
                                ownerFields.setVariable_name(row.optString("variable_name"));
                                ownerFields.setRequired(row.optBoolean("required", false));
                                // Only LIST and RADIO fields read "collections". getJSONArray
                                // throws if that key is absent, which makes the whole load fail.
                                if (row.optString("type").equals("LIST") || row.optString("type")
                                        .equals("RADIO")) {
                                    String[] collectionsDetails;
                                    JSONArray collections_array = row.getJSONArray("collections");
                                    // setObj_collections is called once for each label/value pair,
                                    // in array order.
                                    for (int j = 0; j < collections_array.length(); j++) {
                                        collectionsDetails = new String[2];
                                        JSONObject row2 = collections_array.getJSONObject(j);
                                        collectionsDetails[0] = row2.optString("label");
                                        collectionsDetails[1] = row2.optString("value");
                                        ownerFields.setObj_collections(collectionsDetails);
                                    }

                                }

                                // Slots 0 to 19 follow a fixed order keyed by field name. The five
                                // fields named 住所 are told apart by variable_name (zipcode,
                                // prefecture, city, address1, address2). A second field with the
                                // same key overwrites the first.
                                if (ownerFields.getName().equals("氏名(もしくは法人名)")) {
                                    ownerDetails.set(0, ownerFields);
                                } else if (ownerFields.getName().equals("業種")) {
                                    ownerDetails.set(1, ownerFields);
                                } else if (ownerFields.getName().equals("ウェブサイトURL")) {
                                    ownerDetails.set(2, ownerFields);
                                } else if (ownerFields.getName().equals("電話番号")) {
                                    ownerDetails.set(3, ownerFields);
                                } else if (ownerFields.getName().equals("担当者名")) {
                                    ownerDetails.set(4, ownerFields);
                                } else if (ownerFields.getName().equals("担当者メールアドレス")) {
                                    ownerDetails.set(5, ownerFields);
                                } else if (ownerFields.getName().equals("技術担当者名")) {
                                    ownerDetails.set(6, ownerFields);
                                } else if (ownerFields.getName().equals("技術担当者メールアドレス")) {
                                    ownerDetails.set(7, ownerFields);
                                } else if (ownerFields.getName().equals("経理担当者名")) {
                                    ownerDetails.set(8, ownerFields);
                                } else if (ownerFields.getName().equals("経理担当者メールアドレス")) {
                                    ownerDetails.set(9, ownerFields);
                                } else if (ownerFields.getName().equals("表示名")) {
                                    ownerDetails.set(10, ownerFields);
                                } else if (ownerFields.getName().equals("性別")) {
                                    ownerDetails.set(11, ownerFields);
                                } else if (ownerFields.getName().equals("生年月日")) {
                                    ownerDetails.set(12, ownerFields);
                                } else if (ownerFields.getName().equals("職業")) {
                                    ownerDetails.set(13, ownerFields);
                                } else if (ownerFields.getName().equals("住所") && ownerFields.getVariable_name().equals("zipcode")) {
                                    ownerDetails.set(14, ownerFields);
                                } else if (ownerFields.getName().equals("住所") && ownerFields.getVariable_name().equals("prefecture")) {
                                    ownerDetails.set(15, ownerFields);
                                } else if (ownerFields.getName().equals("住所") && ownerFields.getVariable_name().equals("city")) {
                                    ownerDetails.set(16, ownerFields);
                                } else if (ownerFields.getName().equals("住所") && ownerFields.getVariable_name().equals("address1")) {
                                    ownerDetails.set(17, ownerFields);
                                } else if (ownerFields.getName().equals("住所") && ownerFields.getVariable_name().equals("address2")) {
                                    ownerDetails.set(18, ownerFields);
                                } else if (ownerFields.getName().equals("キーワード")) {
                                    ownerDetails.set(19, ownerFields);

                                } else if (owner_fields_array.length() > 20) {

                                    ownerDetails.set(idx, ownerFields);
                                    idx = idx + 1;
                                }

                            }
                            // Removing the empty slots shifts later fields down. For example, if
                            // no field filled slot 2, the field from slot 3 ends up at index 2, so
                            // positions only match the fixed order when every named field arrived.
                            ownerDetails.removeAll(Collections.singleton(null));
                        } catch (JSONException e) {
                            // A JSON error stops the loop, and the load counts as failed: the
                            // partly filled list is not published.
                            e.printStackTrace();
                            details.onGetOwnerResult2Error();
                            return;
                        }
                        // The global copy is updated only after a parse that finished without an
                        // exception.
                        AppData.ownerDetails = ownerDetails;
                        details.onGetOwnerResult2();
                    } else if (code == -1) {//Request failed
                        // For any non-zero code details is told the load failed, and a toast
                        // then shows the reason.
                        details.onGetOwnerResult2Error();
                        Toast.makeText(context, R.string.request_failed, Toast.LENGTH_LONG).show();
                    } else if (code == -2) {//Authentication failed
                        details.onGetOwnerResult2Error();
                        Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();
                    } else {
                        details.onGetOwnerResult2Error();
                        Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();

                    }

                }else if(detailsJson != null){
                    // On this path the JSON delegate gets the whole response whatever its code,
                    // and the code is not checked here.
                    detailsJson.onGetOwnerResult(obj);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("GetOwnerDetailsReq", " error: " + error);
                // A network error goes to the same delegate that would have received the response.
                // The toast is shown in every case, even when neither delegate is set.
                if(details != null){
                    details.onGetOwnerResult2Error();
                }else if(detailsJson != null){
                    detailsJson.onGetOwnerResultError();
                }
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(jsonObjectRequest,
                R.id.get_owner_details);


    }



}
