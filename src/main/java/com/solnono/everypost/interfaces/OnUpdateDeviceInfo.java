/*
 * A single callback that reports an integer result; there is no separate error callback.
 */
package com.solnono.everypost.interfaces;

public interface OnUpdateDeviceInfo
{
    public void onUpdateDeviceInfo(int result);
}
