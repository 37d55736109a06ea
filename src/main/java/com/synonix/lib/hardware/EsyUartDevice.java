package com.synonix.lib.hardware;

import android.util.Log;

import com.synonix.lib.EsyModbusAsciiBuf;
import com.google.android.things.pio.UartDevice;
import com.google.android.things.pio.UartDeviceCallback;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sends Modbus ASCII requests from a queue and matches each CR LF terminated reply against the
 * single pendingEvent.
 */
public class EsyUartDevice implements AutoCloseable {
	public static String TAG = "EsyUartDevice";

	public byte[] bufferReadAssembly;
	public byte[] bufferReadTemp;
	public int bufferReadLength;

	public UartDevice uartDevice;
	public String name;

	public ArrayList<EsyUartEvent> eventQueue = new ArrayList<EsyUartEvent>();
	public EsyUartEvent pendingEvent = null;
	/**
	 * Milliseconds to wait for a reply before onFailed fires.
	 */
	public long timeout = 100;

	public static class EsyUartEvent {
		public EsyModbusAsciiBuf buffer;
		public EsyUartEventCallback callback;
		public Thread threadTimeout;
		public EsyUartDevice esyUartDevice;

		public EsyUartEvent() {
		}

		public EsyUartEvent(EsyModbusAsciiBuf buffer, EsyUartEventCallback callback) {
			this.buffer = buffer;
			this.callback = callback;
		}

		public boolean process() {
			esyUartDevice.write(buffer.buffer, buffer.byteBuffer.position());
			return true;
		}

		/**
		 * If no reply interrupts this via finish, the timer calls onFailed and clears pendingEvent
		 * under the queue lock, while this is still the pending request, then wakes the worker for
		 * the next queued request.
		 */
		public void pending(final long timeout) {
			threadTimeout = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(timeout);
						synchronized (esyUartDevice.eventQueue) {
							if (esyUartDevice.pendingEvent != EsyUartEvent.this) return;
							if (callback != null) {
								callback.onFailed();
							}
							esyUartDevice.pendingEvent = null;
							esyUartDevice.eventQueue.notify();
						}
					} catch (InterruptedException e) {
					}
				}
			});
			threadTimeout.start();
		}

		public void finish() {
			if (threadTimeout != null) {
				threadTimeout.interrupt();
			}
		}
	}

	public interface EsyUartEventCallback {
		public void onSuccess(EsyModbusAsciiBuf buffer);

		public void onFailed();
	}

	/**
	 * Queued by close. Its process returns false, which ends the worker loop.
	 */
	public static class EsyUartEventEnd extends EsyUartEvent {
		@Override
		public boolean process() {
			return false;
		}
	}

	public EsyUartDevice(UartDevice uartDevice, int bufferReadSize) {
		this.uartDevice = uartDevice;
		this.bufferReadAssembly = new byte[bufferReadSize];
		this.bufferReadTemp = new byte[bufferReadSize];
		// uartDevice must be non-null, and init must have run for iotHandler.
		name = this.uartDevice.getName();
		try {
			this.uartDevice.registerUartDeviceCallback(SynoNixUtils.iotHandler, callback);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		// Worker thread that takes queued events one at a time and processes them
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (; ; ) {
					EsyUartEvent event = null;
					synchronized (eventQueue) {
						// One request in flight: a pending one is ended by its reply or timeout.
						while (eventQueue.isEmpty() || pendingEvent != null) {
							try {
								eventQueue.wait();
							} catch (InterruptedException e) {
							}
						}
						if (!eventQueue.isEmpty()) {
							event = eventQueue.remove(0);
						}
					}
					if (event != null) {
						// The pending state and its timer are set before the write, so a fast
						// reply finds its request.
						pendingEvent = event;
						pendingEvent.pending(timeout);
						if (!event.process()) {
							break;
						}
					}
				}
			}
		}).start();
	}

	public void sendEvent(EsyUartEvent event) {
		// Binding the event to this device lets process and the timer reach the device.
		event.esyUartDevice = this;
		synchronized (eventQueue) {
			eventQueue.add(event);
			if (pendingEvent == null) {
				// The worker is woken only when no request is pending. Otherwise the reply
				// callback or the timeout wakes it.
				eventQueue.notify();
			}
		}
	}

	private void write(byte[] buffer, int count) {
		try {
			uartDevice.write(buffer, count);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private UartDeviceCallback callback = new UartDeviceCallback() {
		@Override
		public boolean onUartDeviceDataAvailable(UartDevice uart) {
			try {
				//MODICON MODBUS ASCII FORMAT
				int result = 0;
				int index = 0;

				for (; ; ) {
					//result maybe is 0
					result = uartDevice.read(bufferReadTemp, bufferReadTemp.length);
					// If the next chunk would overflow, the collected bytes are dropped. Example:
					// size 64, 60 bytes held, 8 arrive, so only the 8 new bytes are kept. A read
					// of 0 ends this call; the bytes held wait for the rest of the frame.
					if (result == 0) return true;
					if (bufferReadLength + result > bufferReadAssembly.length) {
						bufferReadLength = 0;
					}
					for (index = 0; index < result; index++) {
						bufferReadAssembly[bufferReadLength + index] = bufferReadTemp[index];
					}
					bufferReadLength += result;
					//MODICON MODBUS ASCII FORMAT end char
					if (bufferReadLength >= 2 && bufferReadAssembly[bufferReadLength - 2] == '\r' && bufferReadAssembly[bufferReadLength - 1] == '\n') {
						break;
					}
				}

				byte[] bufferResult = new byte[bufferReadLength];
				for (index = 0; index < bufferReadLength; index++) {
					bufferResult[index] = bufferReadAssembly[index];
				}
				bufferReadLength = 0;

				synchronized (eventQueue) {
					// Match the response against the pending request
					if (pendingEvent != null && pendingEvent.callback != null) {
						// The timer is stopped first. A reply that then fails any check gets
						// neither onSuccess nor onFailed.
						pendingEvent.finish();
						EsyModbusAsciiBuf buffer = EsyModbusAsciiBuf.create(bufferResult);
						boolean isGoon = true;
						// The request is re-read from the start so it can be compared field by
						// field with the reply.
						pendingEvent.buffer.byteBuffer.position(0);
						do {
							if (!buffer.verify()) {
								isGoon = false;
								break;
							}

							if (pendingEvent.buffer.getRawByte() != buffer.getRawByte()) {
								isGoon = false;
								break;
							}

							if (pendingEvent.buffer.getByte() != buffer.getByte()) {
								isGoon = false;
								break;
							}

							//Get function code
							index = pendingEvent.buffer.getByte();
							if (index != buffer.getByte()) {
								isGoon = false;
								break;
							}
							// A break inside this switch leaves only the switch, and isGoon still
							// records the mismatch. For 0x03 the reply's byte count must be twice
							// the requested register count, so 5 registers gives 10. Any other
							// function code passes once the code matches.
							switch (index) {
								case EsyModbusAsciiBuf.FUN_PRESET_MULTIPLE_REGISTER:
									if (pendingEvent.buffer.getShort() != buffer.getShort()) {
										isGoon = false;
										break;
									}
									if (pendingEvent.buffer.getShort() != buffer.getShort()) {
										isGoon = false;
										break;
									}
									break;
								case EsyModbusAsciiBuf.FUN_READ_HOLDING_REGISTERS:
									pendingEvent.buffer.getShort();
									if ((pendingEvent.buffer.getShort() * 2) != buffer.getByte()) {
										isGoon = false;
										break;
									}
									break;
								case EsyModbusAsciiBuf.FUN_READ_COIL_STATUS:
									pendingEvent.buffer.getShort();
									if (EsyModbusAsciiBuf.bitCount2ByteCount(pendingEvent.buffer.getShort()) != buffer.getByte()) {
										isGoon = false;
										break;
									}
									break;
							}
							break;
						} while (true);
						if (isGoon) {
							pendingEvent.callback.onSuccess(buffer);
						}
						pendingEvent = null;
					}

					if (!eventQueue.isEmpty()) {
						eventQueue.notify();
					}
				}
			} catch (IOException exp) {
				Log.e(TAG, "Unable to read " + name, exp);
			}
			return true;
		}

		@Override
		public void onUartDeviceError(UartDevice uart, int error) {
			Log.w(TAG, uart + ": Error event " + error);
		}
	};

	@Override
	public void close() throws Exception {
		if (uartDevice != null) {
			try {
				uartDevice.unregisterUartDeviceCallback(callback);
				// The end marker is queued only after a successful close. Clearing the queue drops
				// any requests still waiting.
				uartDevice.close();
				uartDevice = null;
				synchronized (eventQueue) {
					eventQueue.clear();
					eventQueue.add(new EsyUartEventEnd());
					eventQueue.notify();
				}
			} catch (IOException exp) {
				Log.e(TAG, "Unable to close " + name, exp);
			}
		}
	}
}
