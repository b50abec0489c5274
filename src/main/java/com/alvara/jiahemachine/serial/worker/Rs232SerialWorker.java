/*
 * Sends each request and matches replies to it, on top of BaseSerialWorker. send schedules
 * sendAndWait on the serial thread. sendAndWait records the request and a fresh SimpleWaitRoom in
 * the pending slot, writes the bytes, and blocks on the room. On the read thread, handleValidData
 * parses each frame, puts it into the room when isMyResponse accepts it, and always passes it to
 * onReceiveData. The lock only guards the pending pair; waiting happens outside it.
 */
package com.alvara.jiahemachine.serial.worker;

import android.util.Log;

import com.alvara.jiahemachine.serial.core.Callback;
import com.alvara.jiahemachine.serial.core.DataReceiver;
import com.alvara.jiahemachine.serial.core.RecvData;
import com.alvara.jiahemachine.serial.core.SendData;
import com.alvara.jiahemachine.serial.core.SimpleWaitRoom;
import com.alvara.jiahemachine.serial.core.ValidData;
import com.alvara.jiahemachine.serial.core.WaitRoom;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

/**
 * 一问一答的串口：请求在串口线程上逐个发送，每个请求等回复直到超时；
 * 收到的每一帧都交给 onReceiveData(R)，与请求匹配的同时交给等待中的请求。
 */
public abstract class Rs232SerialWorker<S extends SendData, R extends RecvData> extends BaseSerialWorker {

	/**
	 * Default 2000 ms; the value is read when each request starts waiting.
	 */
	private long mTimeout = 2000;

	/** 当前等待回复的请求和它的等待室，没有请求时为 null */
	private final Object mPendingLock = new Object();
	private S mPendingSend;
	private WaitRoom<R> mWaitRoom;

	public abstract boolean isMyResponse(S sendData, R recvData);

	@Override
	public abstract DataReceiver<R> newReceiver();

	/** 每个解析出的帧（包括主动上报的）都会回调，在串口读线程上。 */
	public abstract void onReceiveData(R recvData);

	/** 等回复的超时（毫秒）。 */
	public void setTimeout(long millis) {
		mTimeout = millis;
	}

	/**
	 * 异步发送并等回复；cb 在主线程回调。无回复 -> TimeoutException，回复类型不对 -> IllegalStateException。
	 */
	public <T extends R> void send(final S cmd, final Class<T> replyClass, final Callback<T> cb) {
		asyncCallOnSerialThread(new Callable<T>() {
			@Override
			public T call() throws Exception {
				return sendAndWait(cmd, replyClass);
			}
		}, cb);
	}

	/** 必须在串口线程上调用。 */
	private <T extends R> T sendAndWait(S cmd, Class<T> replyClass) throws Exception {
		WaitRoom<R> room = new SimpleWaitRoom<>();
		// Both fields are set under the lock before rawSend, so a reply parsed right after the
		// write already finds the room.
		synchronized (mPendingLock) {
			mPendingSend = cmd;
			mWaitRoom = room;
		}
		try {
			cmd.updateSendTime();
			rawSend(cmd.toBytes());
			Object r = room.getResponse(mTimeout);
			if (r == null) {
				// A null from the room means the timeout passed or the thread was interrupted;
				// both are reported as a timeout.
				throw new TimeoutException("no reply within " + mTimeout + " ms");
			}
			if (!replyClass.isInstance(r)) {
				throw new IllegalStateException("unexpected reply " + r.getClass().getSimpleName()
						+ ", expected " + replyClass.getSimpleName());
			}
			return replyClass.cast(r);
		} finally {
			// Cleared in finally whatever the outcome, so frames arriving after a timeout or an
			// error reach only onReceiveData.
			synchronized (mPendingLock) {
				mPendingSend = null;
				mWaitRoom = null;
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handleValidData(ValidData validData, DataReceiver receiver) {
		for (byte[] frame : validData) {
			R r;
			try {
				// A receiver that throws on a bad frame skips only that frame; the rest of the
				// batch is still handled.
				r = (R) receiver.adaptReceive(frame);
			} catch (RuntimeException e) {
				Log.e(TAG, "adaptReceive failed", e);
				continue;
			}
			if (r == null) {
				continue;
			}
			S pending;
			WaitRoom<R> room;
			// The pair is copied under the lock and used outside it, so the sending thread can
			// clear the slot without racing the checks below.
			synchronized (mPendingLock) {
				pending = mPendingSend;
				room = mWaitRoom;
			}
			// 发送之前就到的帧不算回复
			if (pending != null && room != null && r.getRecvTime() >= pending.getSendTime()
					&& isMyResponse(pending, r)) {
				// putResponse runs before onReceiveData, so the waiting request is woken even if
				// the callback is slow.
				room.putResponse(r);
			}
			onReceiveData(r);
		}
	}

	/** 原始字节，只作调试钩子。 */
	@Override
	protected void onReceiveData(byte[] data) {
	}

	@Override
	protected void notifyRunningReceive(boolean arrived) {
		WaitRoom<R> room;
		synchronized (mPendingLock) {
			room = mWaitRoom;
		}
		if (room != null) {
			// Forwarded only while a request waits; SimpleWaitRoom ignores it.
			room.notifyRunningReceive(arrived);
		}
	}
}
