/*
 * Parses incoming serial data. BaseSerialWorker calls resetCache, then onReceive to fill
 * ValidData.
 */
package com.alvara.jiahemachine.serial.core;

import tp.xmaihh.serialport.bean.ComBean;

public interface DataReceiver<T> extends Cloneable {

	void resetCache();

	void onReceive(ValidData validData, ComBean comBean);

	T adaptReceive(byte[] buffer);
}
