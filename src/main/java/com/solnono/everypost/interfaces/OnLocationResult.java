package com.solnono.everypost.interfaces;

import android.location.Location;

/**
 * The Interface OnLocationResult.
 */
public interface OnLocationResult
{
    /**
     * Location Result
     * @param location
     */
    public void onLocationResult(Location location);
}
