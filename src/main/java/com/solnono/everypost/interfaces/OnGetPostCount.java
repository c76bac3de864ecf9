/*
 * Two callbacks: a LinkedHashMap of string keys to integer counts, or an error.
 */
package com.solnono.everypost.interfaces;

import java.util.LinkedHashMap;

public interface OnGetPostCount
{
    public void onGetPostCountResult(LinkedHashMap<String,Integer> map);

    public void onGetPostCountError();
}
