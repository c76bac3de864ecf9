/*
 * Two callbacks: the notification-settings reply as JSON, or an argument-free error signal.
 */
package com.solnono.everypost.interfaces;

import org.json.JSONObject;

public interface OnGetNotificationSettingsResult
{
    public void onGetNotificationSettingsResult(JSONObject jsonObject);
    public void onGetNotificationSettingsResultError();
}
