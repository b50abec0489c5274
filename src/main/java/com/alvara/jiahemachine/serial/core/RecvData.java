/*
 * A received packet, with its arrival time and its full byte pack.
 */
package com.alvara.jiahemachine.serial.core;

public interface RecvData {

	long getRecvTime();

	byte[] getAllPack();
}
