/*
 * Hands one reply from the receiving thread to the waiting sending thread through the object's
 * monitor. Both methods hold that monitor, so the check-and-set and the wait loop always see one
 * consistent value.
 */
package com.alvara.jiahemachine.serial.core;

/**
 * 一次请求的等待室：发送线程在 getResponse 里等，接收线程 putResponse 放入回复。
 * 只收第一个回复。超时用真实时间（System.nanoTime），不用 SystemClock。
 */
public class SimpleWaitRoom<T> implements WaitRoom<T> {

	private T mResponse;

	/**
	 * @return 回复；超时或被中断时返回 null
	 */
	@Override
	public synchronized Object getResponse(long millsTimeout) {
		long deadline = System.nanoTime() + millsTimeout * 1000000L;
		while (mResponse == null) {
			// Rounding up keeps leftMs at least 1 while any time remains, because wait(0) would
			// block without limit; 1.5 ms left gives 2.
			long leftMs = (deadline - System.nanoTime() + 999999L) / 1000000L;
			if (leftMs <= 0) {
				break;
			}
			try {
				wait(leftMs);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return mResponse;
	}

	@Override
	public synchronized void putResponse(T response) {
		// Later replies and null are ignored.
		if (mResponse == null && response != null) {
			mResponse = response;
			notifyAll();
		}
	}

	/**
	 * 有数据到达但不一定是本请求的回复：不延长等待，什么也不做。
	 */
	@Override
	public void notifyRunningReceive(boolean arrived) {
	}
}
