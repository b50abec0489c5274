/*
 * Passes a typed response to a caller that asks for it with a timeout in milliseconds.
 */
package com.alvara.jiahemachine.serial.core;

public interface WaitRoom<T> {

	Object getResponse(long millsTimeout);

	void putResponse(T response);

	void notifyRunningReceive(boolean arrived);
}
