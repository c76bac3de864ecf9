/*
 * Two callbacks: an Integer-to-String map and a String-to-list map, both keeping insertion order,
 * or an argument-free error.
 */
package com.solnono.everypost.interfaces;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public interface OnGetPrefectureResult
{
    public void getPrefectureResult(LinkedHashMap<Integer,String> prefectureCodes, LinkedHashMap<String, ArrayList<String>> cityNames);
    public void getPrefectureResultError();
}
