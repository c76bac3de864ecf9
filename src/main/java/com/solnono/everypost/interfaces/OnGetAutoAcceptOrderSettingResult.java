/*
 * Two callbacks: the auto-accept order setting reply as JSON, or an argument-free error signal.
 */
package com.solnono.everypost.interfaces;

import org.json.JSONObject;

public interface OnGetAutoAcceptOrderSettingResult
{
  public  void onGetAutoAcceptOrderSettingResult(JSONObject jsonObject);

  public void onGetAutoAcceptOrderSettingsResultError();
}
