/*
 * A single argument-free callback that tells its implementer a page changed.
 */
package com.solnono.everypost.interfaces;

public interface OnPageChanged
{
    public void pageChanged();
}
