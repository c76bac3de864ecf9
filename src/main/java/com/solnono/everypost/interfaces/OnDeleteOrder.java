/*
 * Two callbacks: the delete-order reply as JSON, or an argument-free error.
 */
package com.solnono.everypost.interfaces;

import org.json.JSONObject;

public interface OnDeleteOrder
{
    public void onDeleteOrderResult(JSONObject jsonObject);
    public void onDeleteOrderResultError();
}
