/*
 * Loads one order's details by uuid, either from the server or from the order list cached in
 * SessionManagement, and keeps that cache in step. response_getOrderDetails posts [orderUUID],
 * turns a code-0 reply into OrderDetails for the delegate, then overwrites the cached entry that
 * has the same uuid. offlineOrder reads the cached copy instead and then shows an internet-error
 * toast. deleteOrder cancels the order's schedule and removes the order from the cache, the step
 * and post counts and AppData.orderDataMap. offlineOrderList parses the cache for deleteOrder and
 * offlineOrder, and createOrderFromJSON builds the OrderDetails for both load paths. setDelegate
 * must be called before offlineOrder or before a reply arrives.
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
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnGetOrderDetailsResult;
import com.solnono.everypost.utils.CustomRequest;
import com.solnono.everypost.utils.OrderDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderDetailsRequester {

    /**
     * The key for every path: the request body, the cache lookup, the count removal and the map
     * entry.
     */
    private String orderUUID = "";

    /**
     * Used as the request-queue tag for the server request.
     */
    private String TAG = "";

    private Context context;

    OnGetOrderDetailsResult delegate;

    private SessionManagement session;

    public GetOrderDetailsRequester(Context context, String orderID, String TAG) {
        this.context = context;
        this.orderUUID = orderID;

        session = new SessionManagement(context);
        this.TAG = TAG;
    }

    public void setDelegate(OnGetOrderDetailsResult delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns null both when nothing is cached and when the stored text is not a JSON array.
     * Callers treat null as having no cache.
     */
    private JSONArray offlineOrderList(){
        String order_list =  session.getOrders();
        JSONArray order = null;
        if (!order_list.equals("")) {
            //OfflineMode

            try {
                order = new JSONArray(order_list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return order;
    }

    /**
     * Needs AppData.orderDataMap to hold orderUUID. If it does not, get returns null and the
     * cancelSchedule call below throws before any cache change.
     */
    public boolean deleteOrder(){

        //オーダーのスケジュールを削除
        AppData.orderDataMap.get(orderUUID).cancelSchedule();

        // Ends true when the uuid was found in the cache or the cache is an empty array. It stays
        // false when there is no readable cache or the uuid is absent.
        boolean result = false;

        JSONArray offlineOrderListJSONArray = offlineOrderList();
        JSONArray newOrderListJSONArray = new JSONArray();

        // With no readable cache nothing below runs: counts and the map entry stay in place and
        // false is returned.
        if (offlineOrderListJSONArray != null){

            for (int i = 0; i< offlineOrderListJSONArray.length(); i++){

                try {
                    // 削除FLG
                    if (offlineOrderListJSONArray.getJSONObject(i).optString("uuid", "").equals(orderUUID)){
                        result = true;
                    }else {
                        newOrderListJSONArray.put(offlineOrderListJSONArray.getJSONObject(i));
                    }

                } catch (JSONException e) {
                    // An entry that is not an object throws before put, so it is also left out of
                    // the rewritten list.
                    e.printStackTrace();
                }
            }

            // 書き換え オフラインモード用
            session.setOrders(newOrderListJSONArray.toString());
            session.deleteOrderStepCount(orderUUID);

            session.removeOrderPostCount(orderUUID);

            // Removed only after the rewrite, because the entry was still needed above for
            // cancelSchedule.
            AppData.orderDataMap.remove(orderUUID);

            // An empty cache counts as a successful delete even though nothing matched.
            if (offlineOrderListJSONArray.length() == 0){
                result = true;
            }
        }

        return result;
    }

    /**
     * If several cached entries share the uuid, the last one is used. An exception from
     * createOrderFromJSON, such as a bad date, is caught and reported as a loading error.
     */
    public void offlineOrder(){
        JSONArray offlineOrderListJSONArray = offlineOrderList();
        JSONObject order = null;
        boolean isLoadError = false;

        if (offlineOrderListJSONArray != null){

            try {

                for (int i = 0; i< offlineOrderListJSONArray.length(); i++){
                    // 対象のorder
                    if (offlineOrderListJSONArray.getJSONObject(i).optString("uuid", "").equals(orderUUID)){
                        order = offlineOrderListJSONArray.getJSONObject(i);
                    }
                }

                // 対象のorderが無かった
                if (order == null){
                    isLoadError = true;
                }

                if (isLoadError){
                    //order = null & loadError
                    delegate.onGetOrderDetailsLoadingError();
                }else{
                    //JSONObject値をOrderDetailsの各フィールドにセット
                    delegate.onGetOrderDetailsResult( createOrderFromJSON(order));

                }

            } catch (Exception e) {
                e.printStackTrace();
                delegate.onGetOrderDetailsLoadingError();
            }

        }else{
            //orderList = null & loadError
            delegate.onGetOrderDetailsLoadingError();
        }

        // Runs after the result or error has been delivered, so it also appears when the cached
        // order loads.
        Toast.makeText(context,R.string.internet_error, Toast.LENGTH_LONG).show();

    }

    // Sending user data to server request
    public void response_getOrderDetails() {


        // The body is the single-element array [orderUUID] and carries no credentials.
        JSONArray mJSONArray = new JSONArray();

        mJSONArray.put(orderUUID);

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, AppData.URL_GET_ORDER, mJSONArray,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The response carries the order's shared secret, so only the code is logged
                        Log.d("GetOrderDetailsReq" , "code: " + response.optInt("code", 1));

                        // Only code 0 counts as success. A missing code reads as 1, and non-zero
                        // replies are reported as a loading error.
                        if (response.optInt("code", 1) == 0) {
                            try {
                                //JSONObject値をOrderDetailsの各フィールドにセット
                                delegate.onGetOrderDetailsResult( createOrderFromJSON(response));


                                // 現在のオフラインオーダーリストJSONArray

                                JSONArray offlineOrderListJSONArray = new JSONArray(session.getOrders());

                                JSONArray newOfflineOrderList = new JSONArray();

                                // Only existing entries are replaced, and an order not yet cached
                                // is not added. Example: cache [A,B] with a reply for B becomes
                                // [A, reply].
                                for (int j = 0; j< offlineOrderListJSONArray.length(); j++){

                                    if (offlineOrderListJSONArray.optJSONObject(j).optString("uuid").equals(response.optString("uuid"))){
                                        // 上書き
                                        newOfflineOrderList.put(response);
                                    }else {
                                        // 埋め込み
                                        newOfflineOrderList.put(offlineOrderListJSONArray.get(j));
                                    }
                                }

                                // An empty list is written back only when it has entries, so an
                                // empty cache stays as it was.
                                if (newOfflineOrderList.length() > 0){
                                    session.setOrders(newOfflineOrderList.toString());
                                }



                            } catch (ParseException e) {
                                // A bad date leaves the order unread, so no result was delivered.
                                e.printStackTrace();
                                delegate.onGetOrderDetailsLoadingError();
                            } catch (Exception e) {
                                // Any other exception, including one thrown inside
                                // createOrderFromJSON that is not a ParseException, is only
                                // printed. The delegate gets no callback in that case.
                                e.printStackTrace();
                            }
                        } else {
                            delegate.onGetOrderDetailsLoadingError();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("GetOrderDetailsReq", " error: " + volleyError);
                delegate.onGetOrderDetailsLoadingError();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Content-Type", "application/json");
                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, TAG);
    }

    /**
     * Maps an order object, from the server or the cache, into OrderDetails. Missing ints default
     * to -1, most strings to "" and booleans to false. Each of the five parsed dates must be
     * present and well formed, because an empty default makes parse throw ParseException.
     */
    private OrderDetails createOrderFromJSON(JSONObject obj) throws ParseException {

        // Text must match year-month-day, then hours:minutes:seconds, then a time-zone name.
        // Anything else fails to parse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        OrderDetails orderD = new OrderDetails(context);
        orderD.setDeviceId(obj.optString("deviceId"));
        orderD.setOrderId(obj.optString("uuid"));
        orderD.setOrgName(obj.optString("organization", ""));
        orderD.setRestaurantOwnerRank(obj.optInt("restaurant_owner_rank", -1));
        orderD.setRestaurantOwnerBusinessType(obj.optString("restaurant_owner_type_of_business", ""));
        orderD.setRecipeName(obj.optString("recipe", ""));
        orderD.setOrderDescription(obj.optString("description", ""));
        orderD.setPurpose(obj.optString("purpose", ""));
        orderD.setFarmId(obj.optString("farm_uuid", ""));
        orderD.setFarmClassName(obj.optString("farm_class", ""));
        orderD.setSubmissionStartDate(sdf.parse(obj.optString("application_period_start", "")));
        orderD.setSubmissionEndDate(sdf.parse(obj.optString("application_period_end", "")));
        orderD.setDataQueryStartDate(sdf.parse(obj.optString("collection_period_start", "")));
        orderD.setDataQueryEndDate(sdf.parse(obj.optString("collection_period_end", "")));
        orderD.setFarmStatus(obj.optString("farm_status", ""));
        orderD.setRecipeStatus(obj.optString("recipe_status", ""));
        orderD.setTimeInterval(obj.optInt("time_interval", -1));
        orderD.setEventTrigger(obj.optString("event_trigger", ""));
        orderD.setTimeUnit(obj.optString("time_unit", ""));
        orderD.setTimeMaximumLatency(obj.optInt("time_maximum_latency", -1));
        orderD.setTimeMaximumLatencyUnit(obj.optString("time_maximum_latency_unit", ""));
        orderD.setTimePermissibleRange(obj.optInt("time_permissible_range", -1));
        orderD.setTimePermissibleRangeUnit(obj.optString("time_permissible_range_unit", ""));
        orderD.setUpdateDate(sdf.parse(obj.optString("updated_at", "")));
        // deleted_at is kept as raw text and not parsed, so a missing value does no harm.
        orderD.setDeleteDate(obj.optString("deleted_at", ""));
        orderD.setThirdParty(obj.optBoolean("third_party", false));
        // Defaults to null, unlike the other strings, which default to "".
        orderD.setThirdPartyName(obj.optString("third_party_name", null));
        orderD.setCommercialUse(obj.optBoolean("commercial_use", false));
        orderD.setMismatched(obj.optBoolean("mismatched", false));
        orderD.setOrderDisabled(obj.optBoolean("order_disabled", false));
        orderD.setSharedSecret(obj.optString("shared_secret", ""));

        // Stored as a boolean that is true only when judge_type is exactly "judge".
        orderD.setJudgeType(obj.optString("judge_type","").equals("judge"));
        orderD.setJudgeStatus(obj.optString("judge_status",""));

        orderD.setPointSupplyEnabled(obj.optBoolean("point_supply_enabled", false));
        orderD.setPointRate(obj.optString("point_rate", ""));
        orderD.setMinimumPostCountToPoint(obj.optInt("minimum_post_count_to_point", -1));
        orderD.setBonusPoint(obj.optInt("bonus_point", -1));
        orderD.setMinimumPostCountToComplete(obj.optInt("minimum_post_count_to_complete", -1));
        orderD.setNowPostCount(obj.optInt("now_post_count", -1));
        orderD.setMaximumPostCount(obj.optInt("maximum_posts", -1));
        orderD.setOrderScorePostRate(obj.optInt("order_score_post_rate", -1));
        // Read as a double under the key as it is written in the code.
        orderD.setMaximumGainPoint(obj.optDouble("maxmum_gain_point", -1));
        orderD.setRestaurantOwnerWebUrl(obj.optString("restaurant_owner_web_url", ""));

        Map<String, String> sensors = new HashMap<>();

        JSONArray sensorUIDsJSONArray;

        // optJSONArray returns null when sensor_uuids is missing. The length call then throws, and
        // each caller's catch handles that.
        sensorUIDsJSONArray = obj.optJSONArray("sensor_uuids");

        for (int i = 0; i < sensorUIDsJSONArray.length(); i++) {
            // Maps each sensor uuid to its output_level, with missing fields defaulting to a
            // single space. A repeated uuid keeps the last level, so [{uuid s1, level x}, {uuid
            // s1, level y}] gives {s1: y}.
            sensors.put(sensorUIDsJSONArray.optJSONObject(i).optString("uuid", " "), sensorUIDsJSONArray.optJSONObject(i).optString("output_level", " "));
        }

        orderD.setSensorIdList(sensors);

        return orderD;
    }
}
