/*
 * Handles a scheduled broadcast for one order by refreshing that order's details and then its
 * sensor list from the server, and stores both in the shared AppData.orderDataMap. If the map is
 * empty, it is first rebuilt from the order JSON kept by SessionManagement. Control runs through
 * chained callbacks: onReceive starts the details request, onGetOrderDetailsResult starts the
 * sensor request, and onGetSensorResult stores the sensors and marks the order as having sensor
 * data. A failure in either request calls startSchedule on the order. The orderID and context
 * fields carry state from onReceive into these callbacks.
 */
package com.solnono.everypost.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnGetOrderDetailsResult;
import com.solnono.everypost.interfaces.OnGetSensorResult;
import com.solnono.everypost.utils.OrderDetails;
import com.solnono.everypost.utils.OrderListParser;
import com.solnono.everypost.utils.SensorDetails;
import com.solnono.everypost.volleyrequester.GetOrderDetailsRequester;
import com.solnono.everypost.volleyrequester.GetSensorListRequester;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;

public class SensorReceiver extends BroadcastReceiver implements OnGetOrderDetailsResult,OnGetSensorResult{


  /**
   * Saved in onReceive so that onGetSensorResultError can build its toast.
   */
  private   Context context;
    public SensorReceiver(){
        super();
    }


    /**
     * Set from the last broadcast; the sensor callbacks and both error callbacks look the order up
     * by this field, not by an id in the result.
     */
    private String orderID = "";
    private String TAG=getClass().getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null) {

            // Restore the order list from the session if it is not loaded yet
            if(AppData.orderDataMap == null || AppData.orderDataMap.size() == 0){
                String serverDataStr = new SessionManagement(context).getOrders();
                // Parsing runs only when the stored text is non-null, non-empty and not "[]"; any
                // parse exception is printed and the receiver continues with whatever the map
                // holds.
                if(serverDataStr != null && !serverDataStr.equals("") && !serverDataStr.equals("[]")){
                    try{
                        JSONArray serverDatajArray = new JSONArray(serverDataStr);
                        if(serverDatajArray.length()!=0) {
                            OrderListParser.parse(context,serverDatajArray);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            orderID = intent.getStringExtra("Schedule_OrderID");
            this.context = context;
            if (AppData.orderDataMap!= null && AppData.orderDataMap.containsKey(orderID)) {


                GetOrderDetailsRequester requester = new GetOrderDetailsRequester(context, orderID, TAG);
                requester.setDelegate(this);
                requester.response_getOrderDetails();
                // Cleared while the refresh is in flight and set back to true only in
                // onGetSensorResult.
                AppData.orderDataMap.get(orderID).orderD.hasReachedSensorData = false;

            }
        }

    }



    @Override
    public void onGetOrderDetailsResult(OrderDetails oD) {

        // Orders that have ended, been deleted or left the map are dropped here: no sensor request
        // is made and the stored details stay as they were.
        if (!oD.getSetState().equals(OrderDetails.OrderState.EndCollectingState)
                && !oD.getSetState().equals(OrderDetails.OrderState.DeletedState)
                && AppData.orderDataMap.containsKey(oD.getOrderId())) {

            ArrayList<String> sensorIds = new ArrayList<>();
            // The keys of the order's sensor id map become the id list sent in the sensor request.
            Set<String> key_set = oD.getSensorIdList().keySet();

            for (Iterator<String> iterator = key_set.iterator(); iterator.hasNext(); ) {

                sensorIds.add(iterator.next());
            }

            GetSensorListRequester requester_s = new GetSensorListRequester(TAG);
            requester_s.setDelegate(this);
            requester_s.response_getSensor(sensorIds);
            // Copies isFirstTime from the old details before the next line replaces them with oD,
            // so the flag survives the swap.
            AppData.orderDataMap.get(oD.getOrderId()).isFirstTime = AppData.orderDataMap.get(oD.getOrderId()).orderD.isFirstTime;
            AppData.orderDataMap.get(oD.getOrderId()).orderD = oD;

        }
    }

    @Override
    public void onGetOrderDetailsLoadingError() {

        // A failed details request puts the order back on its schedule.
        AppData.orderDataMap.get(orderID).startSchedule();
    }

    @Override
    public void onGetSensorResult(ArrayList<SensorDetails> sD) {

        // The sensors, the updateSensorData call and the flag all go to the order named by the
        // orderID field.
        AppData.orderDataMap.get(orderID).sensors = sD;
        AppData.orderDataMap.get(orderID).updateSensorData();
        AppData.orderDataMap.get(orderID).orderD.hasReachedSensorData = true;
    }


    @Override
    public void onGetSensorResultError() {

        AppData.orderDataMap.get(orderID).startSchedule();
        // The toast uses the application context with the server_failed message.
        Toast.makeText(context.getApplicationContext(), context.getString(R.string.server_failed),
                Toast.LENGTH_LONG).show();


    }


}
