package com.alvara.jiahemachine.serial.core;

public interface SendData {

	/**
	 * Get the time(MS) of original data(without package) be sent.
	 *
	 */
	public long getSendTime();

	public byte[] toBytes();

	/**
	 * SendBase records SystemClock.elapsedRealtime(), so compare against that clock, not wall
	 * time.
	 */
	public void updateSendTime();

}
