/*
 * Turns USB attach and detach broadcasts into FPM_IN and FPM_OUT events on the UsbTransport it was
 * built with; any other action is ignored.
 */
package com.fm.bio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 接收USB设备的插入、拔出广播
final class AttachReceiver extends BroadcastReceiver {
	private UsbTransport transport;

	AttachReceiver(UsbTransport transport) {
		this.transport = transport;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Comparing from the constant side keeps a null action from throwing.
		if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
			transport.notifyEvent(FPM.FPM_IN);
		} else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
			transport.notifyEvent(FPM.FPM_OUT);
		}
	}
}
