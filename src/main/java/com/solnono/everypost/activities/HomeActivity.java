/*
 * Hosts a registered device's main screens in one container. Creation registers the sensors in
 * AppData, wires the three buttons to showFragment, and shows the order list only on a fresh
 * start, because after recreation the fragment manager brings the previous screen back.
 * showFragment clears the back stack so the main screens replace one another. addFragment, used
 * for the owner profile and open to fragments, stacks sub-screens that back unwinds. getOrderList
 * refetches the orders with this activity as the requester's delegate.
 */
package com.solnono.everypost.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solnono.everypost.R;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.fragments.OperatingStatusFragment;
import com.solnono.everypost.fragments.OrderListFragment;
import com.solnono.everypost.module_settings.child_fragment.OwnerFragment;
import com.solnono.everypost.module_settings.parent_fragment.SettingsFragment;
import com.solnono.everypost.interfaces.OnGetOrderListResult;
import com.solnono.everypost.volleyrequester.GetOrderListRequester;

/**
 * Home of a registered device: the order list, the operating status and the settings, each
 * opened by its button; sub-screens go onto the back stack. The options menu opens the owner
 * profile and logs out.
 */
public class HomeActivity extends AppCompatActivity implements OnGetOrderListResult {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, before the layout and the first fragment exist.
        AppData.sensors.setAllSensors(this);
        setContentView(R.layout.activity_home);

        findViewById(R.id.btn_orders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new OrderListFragment());
            }
        });
        findViewById(R.id.btn_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new OperatingStatusFragment());
            }
        });
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SettingsFragment());
            }
        });

        // Skipped on recreation: the restored fragment is already in home_container, and replacing
        // it would drop the screen the user was on.
        if (savedInstanceState == null) {
            showFragment(new OrderListFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are added in code with ids from resources; returning true lets the menu be
        // shown.
        menu.add(Menu.NONE, R.id.menu_owner_profile, Menu.NONE, R.string.owner_profile);
        menu.add(Menu.NONE, R.id.menu_logout, Menu.NONE, R.string.logout);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_owner_profile) {
            // Stacked with addFragment, so back leaves the profile for the screen under it.
            addFragment(new OwnerFragment());
            return true;
        }
        if (item.getItemId() == R.id.menu_logout) {
            new SessionManagement(this).logoutUser();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows one of the three main screens, dropping any sub-screens.
     */
    private void showFragment(Fragment frag) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so a sub-screen
        // opened over one main screen does not come back under the next one.
        getSupportFragmentManager().popBackStackImmediate(null,
                android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, frag).commit();
    }

    /**
     * Opens a sub-screen; back returns to the one before.
     */
    public void addFragment(Fragment frag) {
        // The class's simple name becomes the entry's name; the replaced fragment returns when the
        // entry is popped.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_container, frag)
                .addToBackStack(frag.getClass().getSimpleName())
                .commit();
    }

    /**
     * Refetches the orders into AppData.orderDataMap.
     */
    public void getOrderList() {
        GetOrderListRequester requester = new GetOrderListRequester(this);
        // Set before the request is sent, so the reply has a delegate to call.
        requester.setDelegate(this);
        requester.response_getOrderList(true);
    }

    @Override
    public void onGetOrderListResult() {
    }
}
