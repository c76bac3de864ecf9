package com.solnono.everypost.interfaces;

import java.util.ArrayList;

/**
 * The Interface OnDeviceWithProfileResult.
 */
public interface OnDeviceWithProfileResult
{
    /**
     * On device with profile result.
     *
     * @param arrayList the array list
     */
    public void onDeviceWithProfileResult(ArrayList<String[]> arrayList);

    /**
     * On device with profile result error.
     */
    public void onDeviceWithProfileResultError();

}
