package com.solnono.everypost.interfaces;

/**
 * The Interface OnGetOwnerIDResult.
 */
public interface OnGetOwnerIDResult {
    /**
     * Get owner id result.
     *
     * @param result the result
     */
    public void onGetOwnerIDResult(int result);

    /**
     * Get owner id error.
     *
     * @param error the error
     */
    public void onGetOwnerIDError(int error);
}
