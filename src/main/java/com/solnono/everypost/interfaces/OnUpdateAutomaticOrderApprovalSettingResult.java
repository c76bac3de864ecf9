/*
 * Two callbacks: the automatic order approval update reply as JSON, or an argument-free error.
 */
package com.solnono.everypost.interfaces;

import org.json.JSONObject;

public interface OnUpdateAutomaticOrderApprovalSettingResult
{
   public void onUpdateAutomaticOrderApprovalSettingResult(JSONObject jsonObject);
    public void onUpdateAutomaticOrderApprovalSettingsResultError();
}
