package com.alvara.jiahemachine.serial.core;

/**
 * Receives one async result. BaseSerialWorker calls onSuccess or onFailure on the main thread.
 */
public interface Callback<T> {

	void onSuccess(T t);

	void onFailure(Throwable t);
}
