/*
 * Shows one order's settings and a bar graph of its post counts, for the order id passed in the
 * "STATUS_ORDER_ID" argument. onCreateView binds the views, reads the session credentials and
 * creates the progress dialog. initialize then fills the text fields from the shared static
 * AppData.orderDataMap and triggers the first loadOrderData. loadOrderData asks
 * GetPostCountRequester for counts from the server when online, or hands it the counts saved in
 * the session when offline. The answer returns through onGetPostCountResult or
 * onGetPostCountError, which both stop the refresh spinner and dismiss the dialog.
 */
package com.solnono.everypost.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solnono.everypost.R;
import com.solnono.everypost.activities.HomeActivity;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.common.utils.TimeUnitUtils;
import com.solnono.everypost.interfaces.OnGetPostCount;
import com.solnono.everypost.utils.PostCountParser;
import com.solnono.everypost.utils.VGraph;
import com.solnono.everypost.volleyrequester.GetPostCountRequester;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class OperatingStatusChildFragment extends Fragment implements OnGetPostCount {
    private Context context;
    /**
     * Stays "" when no arguments were supplied, and is used as the key into AppData.orderDataMap.
     */
    private String orderID="";
    private ProgressDialog pDialog;
    private SwipeRefreshLayout refreshLayout;
    private TextView orderTitleTV, sensorNamesTV, dataCollectionMethodTV, timerValueTV, startDateJST_TV, endDateJST_TV, startDateUTC_TV, endDateUTC_TV;
    private VGraph bargraph;
    private SessionManagement sm;
    String session_pswd="", session_uuid="";
    public boolean loadingCalledOnce=true;

    public OperatingStatusChildFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_operating_child_status, container, false);
        context=getActivity();

        refreshLayout=(SwipeRefreshLayout)view.findViewById(R.id.operating_scroll_view);
        orderTitleTV=(TextView)view.findViewById(R.id.tv_order_title_text);
        sensorNamesTV=(TextView)view.findViewById(R.id.tv_sensor_name_text);
        dataCollectionMethodTV=(TextView)view.findViewById(R.id.tv_data_collection_method_text);
        timerValueTV=(TextView)view.findViewById(R.id.tv_timer_value);
        startDateJST_TV=(TextView)view.findViewById(R.id.tv_start_date_jst_text);
        endDateJST_TV=(TextView)view.findViewById(R.id.tv_end_date_jst_text);
        startDateUTC_TV=(TextView)view.findViewById(R.id.tv_start_date_utc_text);
        endDateUTC_TV=(TextView)view.findViewById(R.id.tv_end_date_utc_text);
        bargraph=(VGraph)view.findViewById(R.id.bargraph);

        sm=new SessionManagement(getActivity());
        HashMap<String,String> user=sm.getUserDetails();
        session_pswd=user.get("pswd");
        session_uuid=user.get("user_id");

        if(getArguments()!=null){
            // initialize dereferences the map entry for this id without a null check, so the id
            // must already be present in AppData.orderDataMap.
            orderID=getArguments().getString("STATUS_ORDER_ID");
        }

        // A new dialog is created only when none exists. onDestroyView nulls the field, so a
        // recreated view gets a fresh dialog.
        if(pDialog==null){
            pDialog= AppData.getPDialog(context);
        }

        initialize();

        return view;
    }

    /**
     * Returns the order id taken from the arguments, or "" if there were none.
     */
    public String getUUID(){
        return orderID;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Dismissing before dropping the reference keeps the dialog from staying on screen after
        // the view is gone.
        if(pDialog!=null){
            pDialog.dismiss();
        }
        pDialog=null;
    }

    private void initialize(){
        // The dialog is shown only for the first load. The result and error callbacks null it
        // afterward, so later swipe refreshes show only the spinner.
        if(pDialog!=null){
            pDialog.show();
        }

        //pull down to refresh the data
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOrderData();
            }
        });

        // Both formatters use the same pattern. This one is pinned to UTC, while the "JST" one
        // uses the device's default zone, so a start of 00:00 UTC shows as 09:00 in a UTC+9
        // default zone.
        SimpleDateFormat sdf_utc=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss (z)");
        sdf_utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf_jst=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss (z)");
        sdf_jst.setTimeZone(TimeZone.getDefault());

        bargraph.initializeVGraph();

        // When no orders are cached it asks HomeActivity to fetch them, but the lines below still
        // read orderDataMap.get(orderID) directly.
        if (AppData.orderDataMap.size()==0){
            ((HomeActivity) getActivity()).getOrderList();
        }


        //SETTING UP ORDER PARAMETERS
        orderTitleTV.setText(AppData.orderDataMap.get(orderID).orderD.getRecipeName());

        // Goes through every saved sensor name and keeps only the sensors whose uuid is in this
        // order's sensor id list, formatting each one with sensor_name_list_format.
        String sensorNames="";
        Map<String, String> sensors=sm.getSensorName();
        for(String key_Sensor_uuid : sensors.keySet()){
            if(AppData.orderDataMap.get(orderID).orderD.getSensorIdList().keySet().contains(key_Sensor_uuid)){
                sensorNames+=getString(R.string.sensor_name_list_format,sensors.get(key_Sensor_uuid));
            }
        }
        if(!sensorNames.equals("")){
            // Cuts the string to its trimmed length minus one, which drops the trailing whitespace
            // and the last non-blank character left by the final formatted entry.
            sensorNames=sensorNames.substring(0,sensorNames.trim().length()-1);
        }
        sensorNamesTV.setText(sensorNames);

        // Only the "timer" trigger is shown as a localized label; any other trigger value is
        // displayed as received.
        if(AppData.orderDataMap.get(orderID).orderD.getEventTrigger().equals("timer")){
            dataCollectionMethodTV.setText(getString(R.string.event_trigger_timer));
        }else{
            dataCollectionMethodTV.setText(AppData.orderDataMap.get(orderID).orderD.getEventTrigger());
        }

        // For example, an interval of 5 with unit "min" shows "5 " followed by the localized
        // shortened minutes, while an unrecognized unit leaves just "5 ".
        timerValueTV.setText(AppData.orderDataMap.get(orderID).orderD.getTimeInterval()+" "+ TimeUnitUtils.convertToForeignTimeUnit(this.getContext(), AppData.orderDataMap.get(orderID).orderD.getTimeUnit()));

        startDateJST_TV.setText(sdf_jst.format(AppData.orderDataMap.get(orderID).orderD.getDataQueryStartDate().getTime()));
        endDateJST_TV.setText(sdf_jst.format(AppData.orderDataMap.get(orderID).orderD.getDataQueryEndDate().getTime()));
        startDateUTC_TV.setText(sdf_utc.format(AppData.orderDataMap.get(orderID).orderD.getDataQueryStartDate().getTime()));
        endDateUTC_TV.setText(sdf_utc.format(AppData.orderDataMap.get(orderID).orderD.getDataQueryEndDate().getTime()));

        loadOrderData();
    }

    public void loadOrderData(){
        // The spinner is turned on before the request, and both callbacks turn it off.
        refreshLayout.setRefreshing(true);

        GetPostCountRequester postCountRequester=new GetPostCountRequester(getActivity());
        postCountRequester.setDelegate(this);

        // Offline, the requester is given the post counts last saved in the session for this order
        // instead of making a request.
        if (AppData.internetOnline(getActivity())){
            //online
            postCountRequester.response_getPostCount(session_uuid,session_pswd,orderID);
        }else{
            //offline
            postCountRequester.offline_postCount(sm.getOrderPostCount(orderID));
        }

    }

    @Override
    public void onGetPostCountResult(LinkedHashMap<String, Integer> postMap) {
        // parse must run first, because the static getters used below return what it computed from
        // this map.
        PostCountParser.parse(postMap);

        // The number of bars equals the number of map entries. The loop below reads
        // values[0..size-1], so the parsed values array must have at least that many entries.
        bargraph.initializeVBars(postMap.size()); //initialize bars according to the number of data size
        bargraph.setBarColor(0xFF47A978); //Initialize bar color
        bargraph.initializeXTexts(PostCountParser.getxText(), 10, Color.BLACK);
        bargraph.initializeYTexts(PostCountParser.getyText(), 10, Color.BLACK);

        bargraph.setMaximumPostCountForADay(PostCountParser.getMaxPostADay());

        int[] values = PostCountParser.getValues();

        for(int a=0;a<postMap.size();a++){
            bargraph.setBarCurrentValue(a, values[a]);
        }

        // Forces the graph to redraw with the new bars and labels.
        bargraph.invalidate();
        refreshLayout.setRefreshing(false);

        // Nulling the dialog after dismissing it means later refreshes cannot show it again.
        if(pDialog!=null){
            pDialog.dismiss();
            pDialog=null;
        }
    }

    @Override
    public void onGetPostCountError() {
        if(pDialog!=null){
            pDialog.dismiss();
            pDialog=null;
        }

        // Uses the Context captured in onCreateView.
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
        refreshLayout.setRefreshing(false);
    }
}
