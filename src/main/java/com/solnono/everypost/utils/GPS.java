/*
 * Receives location fixes from the GPS provider between connect and disconnect and forwards each
 * one to every non-null delegate, passing the same Location to both when both are set.
 */
package com.solnono.everypost.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.solnono.everypost.interfaces.OnDirectionResult;
import com.solnono.everypost.interfaces.OnLocationResult;

/**
 * Fixes from the GPS provider, handed to whichever delegate is set: the location delegate, or the
 * direction delegate (the fix carries the bearing).
 */
public class GPS implements LocationListener {

    private final LocationManager locationManager;
    private final OnLocationResult locationDelegate;
    private final OnDirectionResult directionDelegate;

    public GPS(Context context, OnLocationResult locationDelegate, OnDirectionResult directionDelegate) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationDelegate = locationDelegate;
        this.directionDelegate = directionDelegate;
    }

    /**
     * With a minimum time and distance of 0, every fix the provider produces is delivered. The
     * lint check is suppressed, so the caller must already hold the location permission, or the
     * request throws a SecurityException.
     */
    @SuppressLint("MissingPermission")
    public void connect() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    public void disconnect() {
        // Unregisters this listener, ending the updates connect started.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationDelegate != null) {
            locationDelegate.onLocationResult(location);
        }
        if (directionDelegate != null) {
            directionDelegate.onDirectionResult(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
