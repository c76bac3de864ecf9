/*
 * Two callbacks, one for failure and one for success, each carrying the response string.
 */
package com.solnono.everypost.interfaces;

public interface OnMessageSendResult {
    public void messageSendFailure(String response);
    public void messageSentSuccess(String response);
}
