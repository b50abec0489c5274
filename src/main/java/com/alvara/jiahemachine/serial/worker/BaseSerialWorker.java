/*
 * Runs serial-port work on one single-thread executor and reports async results on the main
 * thread. openSerial builds a SerialHelper whose receive hook asks newReceiver for a receiver on
 * every received chunk, passes the raw bytes to onReceiveData, parses them into ValidData and
 * hands non-empty results to handleValidData. Subclasses supply the receiver and both data
 * handlers, and may override notifyRunningReceive. setDevice and setParams only take effect if
 * called before opening, since doOpenSerial reads them at that point.
 */
package com.alvara.jiahemachine.serial.worker;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alvara.jiahemachine.serial.core.Callback;
import com.alvara.jiahemachine.serial.core.DataReceiver;
import com.alvara.jiahemachine.serial.core.OpenSerialException;
import com.alvara.jiahemachine.serial.core.ValidData;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import tp.xmaihh.serialport.SerialHelper;
import tp.xmaihh.serialport.bean.ComBean;
import tp.xmaihh.serialport.stick.AbsStickPackageHelper;

/**
 * Base class for multi-thread processing of serial communication
 * */
public abstract class BaseSerialWorker {
	public static final String ERROR_NO_SERIAL_PORT_OPENED = "SerialPort hasn't been opened!";
	public static final String ERROR_OPEN_SERIAL_FAILED = "Open SerialPort failed!";

	public static final String TAG = "BaseSerialWorker";

	/**
	 * One thread runs every callable submitted through callOnSerialThread and
	 * asyncCallOnSerialThread, in submission order.
	 */
	protected final ExecutorService mSerialExecutor = Executors
			.newSingleThreadExecutor();
	/**
	 * Callbacks are posted to this handler, so onSuccess and onFailure run on the main thread.
	 */
	protected final Handler mUiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Non-null only between a successful open and closeSerial; rawSend needs it open.
	 */
	private SerialHelper serialHelper;
	private String mDevicePath = "dev/ttyS1";
	/**
	 * These are the defaults used unless setDevice or setParams change them before opening.
	 */
	private int mBaudrate = 9600;
	private int mDataBits = 8;
	private int mParity = 0;
	private int mStopBits = 1;

	protected abstract DataReceiver newReceiver();

	/**
	 * Handling the received effective data
	 * */
	protected abstract void handleValidData(ValidData validData,
			DataReceiver receiver);

	/**
	 * Blocks the caller until the serial thread has opened the port. Failures come back as
	 * OpenSerialException, or as the RuntimeException thrown for missing configuration.
	 */
	public SerialHelper openSerial(
			final AbsStickPackageHelper stickPackageHelper) throws Exception {
		return callOnSerialThread(new Callable<SerialHelper>() {
			@Override
			public SerialHelper call() throws Exception {
				return doOpenSerial(stickPackageHelper);
			}
		});
	}

	/**
	 * Non-blocking variant: the opened helper or the error reaches callback on the main thread.
	 */
	public void openSerial(Callback<SerialHelper> callback,
			final AbsStickPackageHelper stickPackageHelper) {
		asyncCallOnSerialThread(new Callable<SerialHelper>() {
			@Override
			public SerialHelper call() throws Exception {
				return doOpenSerial(stickPackageHelper);
			}
		}, callback);
	}

	/**
	 * @param stickPackageHelper 注意：此方法必须在mSerialExecutor线程调用
	 *
	 */
	private synchronized SerialHelper doOpenSerial(
			AbsStickPackageHelper stickPackageHelper) throws OpenSerialException {
		// Reopening closes the previous port first, so only one helper is live at a time.
		if (serialHelper != null) {
			closeSerial();
		}
		// This check sits outside the try, so a missing configuration surfaces as a
		// RuntimeException rather than an OpenSerialException.
		if (TextUtils.isEmpty(mDevicePath) || mBaudrate == 0) {
			throw new RuntimeException(
					"SerialPort hasn't been configured! (device=" + mDevicePath
							+ ",baudrate=" + mBaudrate);
		}

		try {
			serialHelper = new SerialHelper(mDevicePath, mBaudrate) {

				@Override
				protected void onDataReceived(ComBean ComRecData) {
					// The receiver's cache is reset before parsing, so leftover bytes from an
					// earlier chunk are not mixed into this one.
					DataReceiver receiver = newReceiver();
					if(receiver!=null){
						//	resetCache缓冲上一次缓冲的脏数据
						receiver.resetCache();
					}
					ValidData validData = new ValidData();
					// The subclass sees the raw bytes even when newReceiver returns null.
					onReceiveData(ComRecData.bRec);
					if (receiver != null) {
						// 解析receiver给validData数据重新赋值
						validData.clear();
						receiver.onReceive(validData, ComRecData);
						// Only non-empty parse results reach handleValidData.
						if (validData.size() > 0) {
							handleValidData(validData, receiver);
						}
					}
					// Called for every chunk, whether or not anything was parsed.
					notifyRunningReceive(true);
				}
			};
			serialHelper.setStickPackageHelper(stickPackageHelper);
			serialHelper.setDataBits(mDataBits);
			serialHelper.setParity(mParity);
			serialHelper.setStopBits(mStopBits);
			serialHelper.open();

			return serialHelper;
		} catch (Exception e) {
			// Any failure while configuring or opening drops the half-built helper, then wraps the
			// cause.
			closeSerial();
			throw new OpenSerialException(ERROR_OPEN_SERIAL_FAILED, e);
		}
	}

	/**
	 * Close serial port
	 */
	public synchronized void closeSerial() {
		if (serialHelper != null) {
			try {
				// Close errors are swallowed, and the field is nulled regardless so a later open
				// starts fresh.
				serialHelper.close();
			} catch (Exception e) {
				// errors while closing are ignored
			} finally {
				serialHelper = null;
			}
		}
	}

	/**
	 * Release all resources
	 */
	public synchronized void release() {
		// shutdown lets already queued tasks finish but rejects new ones. asyncCallOnExecutor
		// turns that rejection into onFailure.
		closeSerial();
		mSerialExecutor.shutdown();
	}

	/**
	 * Blocks on the Future and, when the task's cause is one of the declared checked types or a
	 * RuntimeException, rethrows that cause so callers see the original error. Other causes stay
	 * wrapped in ExecutionException.
	 */
	protected <T> T callOnExecutor(ExecutorService executor,
			Callable<T> callable) throws InterruptedException,
			ExecutionException, OpenSerialException, IOException, TimeoutException {
		Future<T> f = null;
		try {
			f = executor.submit(callable);
			return f.get();
		} catch (InterruptedException e) {
			// Interrupting the waiting caller also cancels the task, interrupting it if it is
			// running.
			if (f != null) {
				f.cancel(true);
			}
			throw e;
		} catch (ExecutionException e) {
			Throwable c = e.getCause();
			if (c instanceof OpenSerialException) {
				throw (OpenSerialException) c;
			} else if (c instanceof IOException) {
				throw (IOException) c;
			} else if (c instanceof TimeoutException) {
				throw (TimeoutException) c;
			} else if (c instanceof RuntimeException) {
				throw (RuntimeException) c;
			} else {
				throw e;
			}
		}
	}

	/**
	 * Runs callable on executor and posts the result, or any Exception it throws, to callback on
	 * the main thread. A null callback discards both.
	 */
	protected void asyncCallOnExecutor(final ExecutorService executor, final Callable<?> callable, final Callback callback) {
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						final Object r = callable.call();
						if (callback != null)
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onSuccess(r);

								}

							});
					} catch (final Exception e) {
						if (callback != null) {
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onFailure(e);
								}
							});
						}
					}
				}
			});
		} catch (final Exception e) {
			// Reached when execute rejects the task, for example after release has shut the
			// executor down.
			if (callback != null) {
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(e);
					}
				});
			}
		}
	}

	protected <T> T callOnSerialThread(Callable<T> callable)
			throws InterruptedException, ExecutionException,
			OpenSerialException, IOException, TimeoutException {
		return callOnExecutor(mSerialExecutor, callable);
	}

	protected void asyncCallOnSerialThread(Callable<?> callable,
			Callback callback) {
		asyncCallOnExecutor(mSerialExecutor, callable, callback);
	}

	/**
	 * @attention : This method must be called from the mSerialExecutor
	 *            thread.
	 */
	protected void rawSend(byte[] bytes) throws IOException,
			OpenSerialException {
		serialHelper.send(bytes);
	}

	/**
	 * Sends on the serial thread. callback gets null on success, or the send error.
	 */
	public void sendBytes(final byte[] bytes, Callback<Void> callback) {
		asyncCallOnSerialThread(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				rawSend(bytes);
				return null;
			}

		}, callback);

	}

	protected abstract void onReceiveData(byte[] data);

	/**
	 * No-op hook called after each received chunk; override it to react to arrivals.
	 */
	protected void notifyRunningReceive(boolean arrived) {

	}

	/**
	 * Takes effect on the next openSerial only.
	 */
	public void setDevice(String devicePath, int baudrate) {
		mDevicePath = devicePath;
		mBaudrate = baudrate;
	}

	public void setParams(int dataBits, int parity, int stopBits) {
		mDataBits = dataBits;
		mParity = parity;
		mStopBits = stopBits;
	}

}
