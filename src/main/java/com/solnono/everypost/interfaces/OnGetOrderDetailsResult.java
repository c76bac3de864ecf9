package com.solnono.everypost.interfaces;

import com.solnono.everypost.utils.OrderDetails;

/**
 * The interface On get order details result.
 */
public interface OnGetOrderDetailsResult {
    /**
     * On get order details result.
     *
     * @param orderDetails the order details
     */
    public void onGetOrderDetailsResult(OrderDetails orderDetails);

    /**
     * On get order details loading error.
     */
    public void onGetOrderDetailsLoadingError();
}
