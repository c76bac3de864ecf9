/*
 * Exposes the app's C2D_MESSAGE permission name as a constant string.
 */
package com.solnono.everypost;

public final class Manifest
{
    public static final class permission
    {
        public final static String C2D_MESSAGE = "com.solnono.everypost.permission.C2D_MESSAGE";
    }
}
