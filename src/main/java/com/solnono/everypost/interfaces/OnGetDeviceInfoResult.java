/*
 * Two callbacks: a DeviceDetails object on success, or an argument-free error signal.
 */
package com.solnono.everypost.interfaces;

import com.solnono.everypost.utils.DeviceDetails;

public interface OnGetDeviceInfoResult
{
    public void onGetDeviceInfoResult(DeviceDetails deviceDetails);
    public void onGetDeviceInfoResultError();
}
