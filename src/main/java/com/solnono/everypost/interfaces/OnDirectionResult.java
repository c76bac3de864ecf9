/*
 * A single callback that hands an Android Location to whoever implements it.
 */
package com.solnono.everypost.interfaces;

import android.location.Location;

public interface OnDirectionResult
{
    public void onDirectionResult(Location loc);
}
