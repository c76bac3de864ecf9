/*
 * Lists orders in a RecyclerView, with filter and sort spinners and two pull-to-refresh layouts.
 * Each fetch clears the list and then branches. Online, it requests device info, whose callback
 * refreshes the sensor names and states in the session and in AppData.sensorStateMap, or falls
 * back to the saved states, and then calls getOrderList. Offline, it loads the saved states and
 * calls getOrderList directly. onGetOrderListResult rebuilds the list from AppData.orderDataMap,
 * marks each order's sensor flags from sensorStateMap, and reapplies the current filter and sort.
 * A device code of -1 clears all orders and sends the user to device registration, and -2 stops
 * every scheduled order.
 */
package com.solnono.everypost.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.solnono.everypost.R;
import com.solnono.everypost.activities.HomeActivity;
import com.solnono.everypost.activities.RegisterDeviceActivity;
import com.solnono.everypost.adapter.OrderListAdapter;
import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.interfaces.OnGetDeviceInfoResult;
import com.solnono.everypost.interfaces.OnGetOrderListResult;
import com.solnono.everypost.utils.DeviceDetails;
import com.solnono.everypost.utils.MySensor;
import com.solnono.everypost.utils.OrderDetails;
import com.solnono.everypost.utils.SensorData;
import com.solnono.everypost.volleyrequester.GetDeviceInfoRequester;
import com.solnono.everypost.volleyrequester.GetOrderListRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OrderListFragment extends Fragment implements OnGetOrderListResult, OnGetDeviceInfoResult {

    private Spinner spinner_filter, spinner_sort;
    private Button tv_past_order;
    private RecyclerView orderLV;
    private SwipeRefreshLayout error_srl, swRefreshLayout;
    OrderListAdapter adapter;
    /**
     * Handed to the adapter at creation. onGetOrderListResult later replaces this reference and
     * passes the new list through updateData.
     */
    ArrayList<OrderDetails> orderDetailsArrayList=new ArrayList<OrderDetails>();
    private SessionManagement sessionM;

    private Context context;
    private ProgressDialog pDialog;

    public OrderListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_order_list, container, false);
        context=getActivity();

        spinner_filter=(Spinner)view.findViewById(R.id.spinner_filter);
        spinner_sort=(Spinner)view.findViewById(R.id.spinner_sort);
        tv_past_order=(Button)view.findViewById(R.id.tv_past_order);
        orderLV=(RecyclerView)view.findViewById(R.id.lv_order_list);
        error_srl=(SwipeRefreshLayout)view.findViewById(R.id.no_order_srl);
        swRefreshLayout=(SwipeRefreshLayout)view.findViewById(R.id.refreshOrderListLayout);

        sessionM=new SessionManagement(getActivity());

        // The adapter and refresh listeners must exist before the first fetch, because its
        // callbacks use them. The dialog is created afterward but still before the fetch, so the
        // first fetch shows it.
        initialization();
        clickEvents();

        if (pDialog == null) {
            pDialog = AppData.getPDialog(context);
        }

        fetchAndUpdateData();

        return view;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        //cancel pending getOrderList and getDeviceInfo requests from this fragment
        AppController.getInstance().cancelPendingRequests(R.id.get_device_info, R.id.get_order_list);
        if(pDialog!=null){
            pDialog.dismiss();
        }
        pDialog=null;
    }

    private void initialization(){
        // The position chosen in each of these arrays is what the spinner listeners later pass to
        // the adapter.
        ArrayAdapter<CharSequence> adapterFilter=ArrayAdapter.createFromResource(getActivity(),R.array.filter,android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> adapterSelect=ArrayAdapter.createFromResource(getActivity(),R.array.sorting,android.R.layout.simple_spinner_item);
        adapterFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_filter.setAdapter(adapterFilter);
        spinner_sort.setAdapter(adapterSelect);

        adapter=new OrderListAdapter(getActivity(),orderDetailsArrayList);
        LinearLayoutManager llm=new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        orderLV.setLayoutManager(llm);
        orderLV.setAdapter(adapter);

        // error_srl is the layout shown when there are no orders, and swRefreshLayout wraps the
        // list. A pull on either one refetches.
        error_srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchAndUpdateData();
            }
        });

        swRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing is turned off again in onGetOrderListResult.
                swRefreshLayout.setRefreshing(true);
                fetchAndUpdateData();

            }
        });
    }

    private void clickEvents(){
        tv_past_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).addFragment(CustomizedWebViewFragment.newInstance(getString(R.string.old_order_url)));
            }
        });
    }


    //fetch order data and update related views with the data
    private void fetchAndUpdateData(){
        // The dialog is shown on every fetch. onGetOrderListResult hides it rather than dismissing
        // it, so the same dialog can be shown again.
        if(pDialog!=null){
            pDialog.show();
        }

        // The list is emptied before fetching; the result handler swaps in a freshly built list.
        orderDetailsArrayList.clear();

        if(AppData.internetOnline(getActivity())){
            //online
            GetDeviceInfoRequester sensorRequester=new GetDeviceInfoRequester(getContext(), sessionM.getUserID(), sessionM.getUserDetails().get("pswd"), sessionM.getAppDeviceID());
            sensorRequester.setDelegate(this);
            // Cancels pending requests with these tags before issuing a new one, so repeated pulls
            // do not queue duplicates.
            AppController.getInstance().cancelPendingRequests(R.id.get_device_info,R.id.get_order_list);
            sensorRequester.response_getDeviceInfo();
        }else{
            //offline
            AppData.sensorStateMap=sessionM.getSensorStatus();
            getOrderList();
        }

    }

    /**
     * Called from onGetOrderListResult each time orders arrive, so the listeners are attached only
     * once there is data. Setting them again replaces the previous listeners.
     */
    private void setFilterAndSortingEvent(){
        spinner_filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The filter constraint is the selected position as text; for example, the third
                // item filters with "2".
                adapter.getFilter().filter(String.valueOf(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinner_sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                adapter.sort(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }


    @Override
    public void onGetDeviceInfoResult(DeviceDetails deviceD) {
        // Code 0 is success. Each sensor's uuid is mapped to its display name and to its state,
        // "true" or "false" from isEnabled.
        if(deviceD.getCode()==0){

            ArrayList<MySensor> tempSensors=deviceD.getObj_My_sensor();
            Map<String, String> sensor_nameMap=new HashMap<String, String>();
            for(int i=0;i<tempSensors.size();i++){
                sensor_nameMap.put(tempSensors.get(i).getUuid(),tempSensors.get(i).getDisplay_name());

                AppData.sensorStateMap.put(tempSensors.get(i).getUuid(),String.valueOf(tempSensors.get(i).isEnabled()));
                // When the sensor's name is not available, "invalid" overwrites the state; for
                // example, an enabled but unavailable sensor ends up "invalid" instead of "true".
                if(!AppData.sensors.getAvailabilityOfSensor(tempSensors.get(i).getName())){
                    //invalid means not available for EveryPost
                    AppData.sensorStateMap.put(tempSensors.get(i).getUuid(), "invalid");

                }
            }
            // The names and states are saved so that offline fetches and failed requests can reuse
            // them.
            sessionM.saveSensorName(sensor_nameMap);
            sessionM.saveSensorStatus(AppData.sensorStateMap);
            AppData.farm_name = deviceD.getDevice_name();
        }else if(deviceD.getCode()==-1){
            // For -1, every order's schedule is cancelled and the map is cleared before the
            // activity finishes and RegisterDeviceActivity starts with CLEAR_TOP and NEW_TASK.
            for(String eachOrder:AppData.orderDataMap.keySet()){
                AppData.orderDataMap.get(eachOrder).cancelSchedule();
            }
            AppData.orderDataMap.clear();

            Toast.makeText(context, R.string.no_such_device, Toast.LENGTH_LONG).show();

            getActivity().finish();
            Intent go_to = new Intent(getActivity(), RegisterDeviceActivity.class);
            go_to.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            go_to.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(go_to);

        }else if(deviceD.getCode()==-2){
            // For -2, the schedules are stopped but the orders stay in the map, and the list still
            // loads below.
            Toast.makeText(context, R.string.authentication_failed, Toast.LENGTH_LONG).show();

            //STOP ALL SCHEDULED ORDERS
            for(String eachOrder:AppData.orderDataMap.keySet()){
                AppData.orderDataMap.get(eachOrder).cancelSchedule();
            }

        }else{
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
        }

        if(deviceD.getCode()!=0){ //If device information could not be updated because of some reason, use sensor state map which was saved before
            // Any non-zero code discards the states changed in memory and reloads the saved ones
            // before loading orders.
            AppData.sensorStateMap=sessionM.getSensorStatus();
        }

        getOrderList();
    }

    @Override
    public void onGetDeviceInfoResultError() {
        // A failed request falls back the same way, so the list still loads from cached data.
        AppData.sensorStateMap=sessionM.getSensorStatus();
        getOrderList();
        Toast.makeText(context, R.string.server_failed, Toast.LENGTH_LONG).show();
    }

    public void getOrderList(){
        // No request is made once the fragment has no activity.
        if(getActivity()!=null){
            GetOrderListRequester orderRequester=new GetOrderListRequester(getActivity());
            orderRequester.setDelegate(this);

            orderRequester.response_getOrderList(true); //after this one is finished, control goes to - onGetOrderListResult of this class
        }

    }

    @Override
    public void onGetOrderListResult() {
        //new order will be always at the top
        ArrayList<OrderDetails> tempOrderList=new ArrayList<OrderDetails>();
        Iterator<SensorData> iter=AppData.orderDataMap.values().iterator();
        while (iter.hasNext()) {
            // Inserting at index 0 reverses the iteration order; a map iterated as A, B, C gives
            // the list C, B, A.
            tempOrderList.add(0, iter.next().orderD);
        }

        swRefreshLayout.setRefreshing(false);
        error_srl.setRefreshing(false);
        if(pDialog!=null){
            // hide keeps the dialog object for the next fetch, unlike the dismiss in
            // onDestroyView.
            pDialog.hide();
        }

        // The callback can arrive after the fragment is detached. isAdded guards getString and the
        // view updates.
        if(context!=null && isAdded()){
            // With no orders, the list is hidden and the pull-to-refresh error layout is shown
            // instead.
            if(tempOrderList.size()<=0){
                //data==0
                Toast.makeText(context,getString(R.string.noOrders),Toast.LENGTH_LONG).show();
                orderLV.setVisibility(View.GONE);
                error_srl.setVisibility(View.VISIBLE);
            }else{
                error_srl.setVisibility(View.GONE);
                orderLV.setVisibility(View.VISIBLE);

                orderDetailsArrayList=tempOrderList;

                for(int i=0;i<orderDetailsArrayList.size();i++){
                    // An empty state map means no states were ever fetched or saved, so every
                    // order is marked as not enabled.
                    if(AppData.sensorStateMap.size()!=0){
                        //We have connected once to the server and cached the sensor state data to the local memory
                        ArrayList<String> sensor_state_arr=new ArrayList<String>();
                        for(String eachSensorUUID:orderDetailsArrayList.get(i).getSensorIdList().keySet()){
                            // A sensor missing from the state map adds null, which matches neither
                            // "false" nor "invalid" below.
                            sensor_state_arr.add(AppData.sensorStateMap.get(eachSensorUUID));
                        }

                        // Any single "false" marks the order as not fully enabled; for example,
                        // ["true","false"] gives false. An order whose states are only "true" and
                        // "invalid" still counts as enabled.
                        if(sensor_state_arr.contains(String.valueOf(false))){
                            orderDetailsArrayList.get(i).setAllOrderSensorsEnabled(false);
                        }else{
                            orderDetailsArrayList.get(i).setAllOrderSensorsEnabled(true);
                        }

                        if(sensor_state_arr.contains("invalid")){
                            // This loop only sets the flag to true and never clears it, and the
                            // OrderDetails objects come from the shared map on every refresh.
                            orderDetailsArrayList.get(i).hasUnavailableSensor=true;
                        }

                    }else{
                        //If we couldn't make a connection and the sensor list is empty, we disable all the sensors by default
                        orderDetailsArrayList.get(i).setAllOrderSensorsEnabled(false);
                    }
                }
                setFilterAndSortingEvent();

                // After the data update, the spinners' current positions are reapplied, so a
                // refresh keeps the user's chosen filter and sort.
                adapter.updateData(orderDetailsArrayList);
                adapter.getFilter().filter(String.valueOf(spinner_filter.getSelectedItemPosition()));
                adapter.sort(spinner_sort.getSelectedItemPosition());
            }

        }
    }
}
