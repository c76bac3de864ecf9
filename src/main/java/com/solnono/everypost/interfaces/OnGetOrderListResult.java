package com.solnono.everypost.interfaces;

/**
 * The interface On get order list result.
 */
public interface OnGetOrderListResult {
    /**
     * On get order list result.
     */
    public void onGetOrderListResult();
}
