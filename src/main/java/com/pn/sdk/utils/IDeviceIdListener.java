/*
 * Receives the device id after it has been resolved and stored.
 */
package com.pn.sdk.utils;

/**
 * Device id callback of PnUtils.initDeviceId; called once, with "" when no id could be had.
 */
public interface IDeviceIdListener {
    void onDeviceId(String deviceId);
}
