/*
 * Shared constants for the machine: scene names, broadcast action strings, door addresses and
 * serial device paths, plus builders for signed JSON payloads. Each builder takes the current time
 * in seconds and joins it with its arguments and a fixed salt using '@'. It passes that string to
 * MD5.MD5Lower and sends the result as flag next to the plain fields, so the same inputs within
 * the same second always yield the same flag.
 */
package com.alvara.jiahemachine.common;

import org.json.JSONException;
import org.json.JSONObject;

public class Constants {

	/**
	 * Scene strings; these fields are not final and can be reassigned at run time.
	 */
	public static class IOT_ACTION {
		public static String SCENE_BUY = "buy";
		public static String SCENE_DEPOSIT = "deposit";
		public static String SCENE_PICKUP = "pickup";
		public static String SCENE_MACHINE_ADMIN = "machine_admin";
		public static String SCENE_DOOR_SELF = "door_self";
	}

	// 自定义广播
	public static final String ACTION_INTENT_DEPOSIT_SUCCESS = "com.alvara.jiahe.action.deposit_success";
	public static final String ACTION_INTENT_CARD_INFORMATION = "com.alvara.jiahe.action.card_information";
	public static final String ACTION_INTENT_QRCODE_SCAN = "com.alvara.jiahe.action.qrcode_scan";
	public static final String ACTION_INTENT_QRCODE_PAID = "com.alvara.jiahe.action.qrcode_paid";
	public static final String ACTION_INTENT_LOOP = "com.alvara.jiahe.action.system_loop";
	public static final String ACTION_INTENT_REFRESH_ADVERTISEMENT = "com.alvara.jiahe.action.refresh_advertisement";
	public static final String ACTION_INTENT_LOCAL_POP_SHOW = "com.alvara.jiahe.action.local_pop_show";
	public static final String ACTION_INTENT_LOCAL_POP_DISMISS = "com.alvara.jiahe.action.local_pop_dismiss";
	public static final String ACTION_INTENT_MACHINE_HEART_TIME = "com.alvara.jiahe.action.machine_heart_time";
	public static final String ACTION_INTENT_REMOTE_VERSION_UPDATE = "com.alvara.jiahe.action.remote_version_update";
	public static final String ACTION_NIGHT_VERSION_UPDATE = "com.alvara.jiahe.action.night_version_update";
	public static final String ACTION_INTENT_ENTER_ADMIN_SETTINGS = "com.alvara.jiahe.action.enter_admin_settings";
	public static final String ACTION_INTENT_DOOR_REPLENISH = "com.alvara.jiahe.action.door_replenish";
	public static final String ACTION_MACHINE_LOCK = "com.alvara.jiahe.action.machine_lock";
	public static final String ACTION_MACHINE_DESTROY = "com.alvara.jiahe.action.machine_destroy";
	public static final String ACTION_INTENT_DOOR_GOODS_REFRESH = "com.alvara.jiahe.action.door_goods_refresh";
	public static final String ACTION_ADMIN_OPEN_DOOR_BATCH = "com.alvara.jiahe.action.admin_open_door_batch";
	
	/**
	 * Eight door addresses as decimal strings, indexed 0 to 7.
	 */
	public static final String[] DOOR_ADDRESS = { "1", "2", "3", "4", "5",
			"6", "7", "8" };
	/**
	 * Candidate serial device paths: the ttyS0 to ttyS8 ports first, then ttyUSB0 to ttyUSB3.
	 */
	public static final String[] DEVICE_PORTS = { "/dev/ttyS0", "/dev/ttyS1",
			"/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4", "/dev/ttyS5",
			"/dev/ttyS6", "/dev/ttyS7", "/dev/ttyS8", "/dev/ttyUSB0",
			"/dev/ttyUSB1", "/dev/ttyUSB2", "/dev/ttyUSB3" };

	/**
	 * Seconds since the epoch as a decimal string; integer division drops the milliseconds, so
	 * every call within one second returns the same value.
	 */
	public static String getTimeStamp() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	// 微信扫码页面相关
	public static class WechatCodeUrl {

		public static final String URL = "https://app.example/scan";

		public static String buyJSON(final int orderId) throws JSONException {
			final String timestamp = getTimeStamp();
			String ml = timestamp + "@" + orderId + "@" + "SIGN_SALT_PLACEHOLDER";
			String flag = MD5.MD5Lower(ml);
			JSONObject object = new JSONObject();
			object.put("page", "buy");
			object.put("order_id", orderId);
			object.put("time", timestamp);
			object.put("flag", flag);
			return object.toString();
		}

		/**
		 * Signs time, box number and deposit amount in that order; the amount is sent as standard
		 * and the box number as code.
		 */
		public static String depositJSON(String boxNumber, int depositAmount)
				throws JSONException {
			final String timestamp = getTimeStamp();
			String ml = timestamp + "@" + boxNumber + "@" + depositAmount + "@"
					+ "SIGN_SALT_PLACEHOLDER";
			String flag = MD5.MD5Lower(ml);
			JSONObject object = new JSONObject();
			object.put("page", "deposit");
			object.put("code", boxNumber);
			object.put("standard", depositAmount);
			object.put("time", timestamp);
			object.put("flag", flag);
			return object.toString();
		}

		/**
		 * Same shape as the admin builder; only the page value "pickup" differs.
		 */
		public static String pickupJSON(String boxNumber)
				throws JSONException {
			final String timestamp = getTimeStamp();
			String ml = timestamp + "@" + boxNumber + "@" + "SIGN_SALT_PLACEHOLDER";
			String flag = MD5.MD5Lower(ml);
			JSONObject object = new JSONObject();
			object.put("page", "pickup");
			object.put("code", boxNumber);
			object.put("time", timestamp);
			object.put("flag", flag);
			return object.toString();
		}

		/**
		 * Signs only time and box number, and marks the page as "admin".
		 */
		public static String adminSettingJSON(String boxNumber)
				throws JSONException {
			final String timestamp = getTimeStamp();
			String ml = timestamp + "@" + boxNumber + "@" + "SIGN_SALT_PLACEHOLDER";
			String flag = MD5.MD5Lower(ml);
			JSONObject object = new JSONObject();
			object.put("page", "admin");
			object.put("code", boxNumber);
			object.put("time", timestamp);
			object.put("flag", flag);
			return object.toString();
		}

		/**
		 * The action is signed between the box number and the salt, and is also sent as
		 * action_flag, so changing it changes the flag.
		 */
		public static String selfDoorJSON(String boxNumber, String action)
				throws JSONException {
			final String timestamp = getTimeStamp();
			String ml = timestamp + "@" + boxNumber + "@" + action + "@"
					+ "SIGN_SALT_PLACEHOLDER";
			String flag = MD5.MD5Lower(ml);
			JSONObject object = new JSONObject();
			object.put("page", "selfdoor");
			object.put("code", boxNumber);
			object.put("action_flag", action);
			object.put("time", timestamp);
			object.put("flag", flag);
			return object.toString();
		}

	}
}
