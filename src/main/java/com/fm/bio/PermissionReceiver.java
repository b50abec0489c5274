/*
 * Forwards a granted USB permission to the UsbTransport it was built with. For the permission
 * action with its permission extra true, it posts FPM_PERMISSION through notifyEvent, and a denial
 * sends nothing.
 */
package com.fm.bio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 接收来自USB设备的权限认证结果
final class PermissionReceiver extends BroadcastReceiver {
	private UsbTransport transport;

	PermissionReceiver(UsbTransport transport) {
		this.transport = transport;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (intent.getAction().equals("com.android.example.USB_PERMISSION")) {				
			if (intent.getBooleanExtra("permission", false)) {
				transport.notifyEvent(FPM.FPM_PERMISSION);
			}
		}
	}
}
