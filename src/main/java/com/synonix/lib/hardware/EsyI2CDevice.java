/*
 * Wraps an I2cDevice so try-with-resources can close it; close does nothing when the device is
 * null and logs an IOException instead of throwing it.
 */
package com.synonix.lib.hardware;

import android.util.Log;

import com.google.android.things.pio.I2cDevice;

import java.io.IOException;

/**
 * On a phone device is null.
 */
public class EsyI2CDevice implements AutoCloseable {
	public static String TAG = "EsyI2CDevice";

	public I2cDevice device;

	public EsyI2CDevice(I2cDevice device) {
		this.device = device;
	}

	@Override
	public void close() throws Exception {
		if (device != null) {
			try {
				device.close();
				// Nulled only after a successful close, so a repeated close does nothing while a
				// failed one can be tried again.
				device = null;
			} catch (IOException exp) {
				Log.e(TAG, "Unable to close I2C device", exp);
			}
		}
	}
}
