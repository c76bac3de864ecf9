/*
 * Counts the orders in the shared AppData.orderDataMap whose state is CollectingStateAllow, and
 * decides from that count how the screen looks. With none, it shows the "no operating orders"
 * message and a toast and leaves the ViewPager without an adapter. Otherwise it hides the message
 * and pages through the orders with an OperatingStatusAdapter.
 */
package com.solnono.everypost.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solnono.everypost.R;
import com.solnono.everypost.adapter.OperatingStatusAdapter;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.utils.OrderDetails;

/**
 * A simple {@link Fragment} subclass.
 */
public class OperatingStatusFragment extends Fragment {
    OperatingStatusAdapter adapterViewPager;
    TextView operatingMessage;

    public OperatingStatusFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_operating_status, container, false);

        operatingMessage=(TextView)view.findViewById(R.id.tv_operatingMessage);

        int orderCount=0;

        // Only orders in CollectingStateAllow are counted. Orders in any other state neither show
        // the message nor enable the pager.
        for(String eachOrder:AppData.orderDataMap.keySet()){
            if(AppData.orderDataMap.get(eachOrder).orderD.getSetState()== OrderDetails.OrderState.CollectingStateAllow){
                orderCount++;
            }
        }

        if(orderCount==0){
            operatingMessage.setVisibility(View.VISIBLE);
        }else{
            operatingMessage.setVisibility(View.GONE);
        }

        ViewPager vPager=(ViewPager) view.findViewById(R.id.viewpager_operating_status);
        if(orderCount>0){
            // The adapter field survives view recreation, so an existing adapter is reused instead
            // of being rebuilt.
            if(adapterViewPager==null){
                // The child fragment manager is used because the pages are fragments nested inside
                // this one.
                adapterViewPager=new OperatingStatusAdapter(getChildFragmentManager());
            }
            vPager.setAdapter(adapterViewPager);
            // Keeps up to three pages on each side of the current one alive, so their child
            // fragments keep their loaded graphs while the user swipes.
            vPager.setOffscreenPageLimit(3);
        }else{
            Toast.makeText(getContext(),R.string.no_orders,Toast.LENGTH_LONG).show();
        }

        return view;
    }

}
