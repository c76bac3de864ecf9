package com.solnono.everypost.interfaces;

/**
 * The Interface OnGetOwnerResult2.
 */
public interface OnGetOwnerResult2 {
    /**
     * On Get Owner Result 2.
     */
    public void onGetOwnerResult2();

    /**
     * onGetOwnerResult2Error.
     */
    public void onGetOwnerResult2Error();
}
