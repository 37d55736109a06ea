/*
 * Wraps an SPI peripheral with reusable read and write buffers, so callers can size them once with
 * bufferPrepare and then call the no-argument write, read and transfer. Read and transfer return
 * the buffer they filled, or null if the device call throws. Write only prints a failure. Close
 * releases the device once and nulls the field, so a later close does nothing.
 */
package com.synonix.lib.hardware;

import android.util.Log;

import com.google.android.things.pio.SpiDevice;

import java.io.IOException;

public class EsySpiDevice implements AutoCloseable {
	public static String TAG = "EsySpiDevice";

	public SpiDevice spiDevice;
	public String name;
	public byte[] bufferRead;
	public byte[] bufferWrite;

	public EsySpiDevice(SpiDevice spiDevice) {
		this.spiDevice = spiDevice;
		// In phone mode the device is null, so name is left null.
		if (!SynoNixUtils.isPhone) {
			name = this.spiDevice.getName();
		}
	}

	public void bufferPrepare(int size) {
		bufferPrepare(size, size);
	}

	/**
	 * A size of zero or less keeps the existing buffer. For example, bufferPrepare(8, 0) replaces
	 * only the read buffer.
	 */
	public void bufferPrepare(int sizeRead, int sizeWrite) {
		if (sizeRead > 0) {
			bufferRead = new byte[sizeRead];
		}
		if (sizeWrite > 0) {
			bufferWrite = new byte[sizeWrite];
		}
	}

	public void write() {
		write(bufferWrite);
	}

	public void write(byte[] bytes) {
		try {
			spiDevice.write(bytes, bytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public byte[] read() {
		return read(bufferRead, bufferRead.length);
	}

	public byte[] read(byte[] buffRead, int length) {
		try {
			spiDevice.read(buffRead, length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return buffRead;
	}

	public byte[] transfer() {
		return transfer(bufferWrite, bufferRead);
	}

	public byte[] transfer(byte[] buffWrite, byte[] buffRead) {
		try {
			// The length comes from the read buffer, so buffWrite must be at least that long.
			// Like read, a failure here returns null.
			spiDevice.transfer(buffWrite, buffRead, buffRead.length);
		} catch (Exception exp) {
			Log.e(TAG, "Unable to transfer " + name, exp);
			return null;
		}
		return buffRead;
	}

	@Override
	public void close() throws Exception {
		if (spiDevice != null) {
			try {
				spiDevice.close();
				spiDevice = null;
			} catch (IOException exp) {
				Log.e(TAG, "Unable to close " + name, exp);
			}
		}
	}
}
