/*
 * Two callbacks: the notification-settings update reply as JSON, or an argument-free error signal.
 */
package com.solnono.everypost.interfaces;

import org.json.JSONObject;

public interface OnUpdateNotificationSettingsResult
{
    public void onUpdateNotificationSettingsResult(JSONObject jsonObject);
    public void onUpdateNotificationSettingsResultError();
}
