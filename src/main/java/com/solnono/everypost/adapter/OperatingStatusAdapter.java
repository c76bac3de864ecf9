/*
 * Builds the pages of a swipeable view, one OperatingStatusChildFragment per order in
 * AppData.orderDataMap whose state is CollectingStateAllow, each given its order ID under the
 * "STATUS_ORDER_ID" argument. The page list is fixed when the adapter is constructed. When the
 * pager asks where an existing fragment now belongs, getItemPosition answers from that same list
 * of order IDs.
 */
package com.solnono.everypost.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.fragments.OperatingStatusChildFragment;
import com.solnono.everypost.utils.OrderDetails;

import java.util.ArrayList;
import java.util.Set;

public class OperatingStatusAdapter extends FragmentStatePagerAdapter
{
    private ArrayList<String> uuids = new ArrayList<>();
    private ArrayList<OperatingStatusChildFragment> fragments = new ArrayList<>();

    public OperatingStatusAdapter(FragmentManager fm)
    {
        super(fm);

        // get UUID
        Set<String> keys = AppData.orderDataMap.keySet();

        // Walks the map in insertion order, so pages appear in the order the IDs were put into
        // orderDataMap.
        for (String uuid: keys)
        {
            if (AppData.orderDataMap.get(uuid).orderD.getSetState() == OrderDetails.OrderState.CollectingStateAllow )
            {
                uuids.add(uuid);
                // create data for each fragment
                OperatingStatusChildFragment frag = new OperatingStatusChildFragment();
                Bundle args = new Bundle();
                args.putString("STATUS_ORDER_ID", uuid);
                frag.setArguments(args);

                fragments.add(frag);
            }
        }

        if (fragments.size() != 0)
            fragments.get(0).loadingCalledOnce = false;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        int index;
        OperatingStatusChildFragment f = (OperatingStatusChildFragment) object;
        // A fragment whose ID is no longer in uuids gets POSITION_NONE, which tells the pager to
        // drop its page; otherwise its index in uuids is its page number.
        index = uuids.indexOf(f.getUUID());
        if (index < 0) {
            return POSITION_NONE;
        } else {
            return index;
        }
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

}
