/*
 * Keeps one device data string for the whole process and stores it in two places: a private
 * SharedPreferences file and a hidden file in the app directory on external storage. The
 * constructor fills the static cache once, reading the preferences first and falling back to the
 * file. saveDeviceData writes both copies. The same directory also receives IoT certificate and
 * key files and daily advertisement play logs.
 */
package com.alvara.jiahemachine.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备数据
 *
 */
public class DeviceDataFactory {

	private static String TAG = "DeviceDataFactory";
	
	protected static final String PREFS_DEVICE_DATA = "dev_data";

	protected static final String PREFS_FILE = "dev_id.xml";
	protected static final String DEVICE_DATA_FILE_NAME = ".dev_data.txt";
	protected static final String AD_PLAY_LOG_DIR = "ad_play_log";
	
	protected static final String DEVICE_CERT = "iot_cert.crt";
	protected static final String DEVICE_PRIVATE_KEY = "iot_private.key";
	
	/**
	 * Static cache shared by all instances; it is null until a constructor finds a stored value.
	 */
	protected static String deviceDataStr;
	public static DeviceDataFactory build(Context context) {
		return new DeviceDataFactory(context);
	}
	
	public DeviceDataFactory(Context context) {
        // Checked both outside and inside the class lock so that only one thread loads the value.
        // If neither store has data, the cache stays null and the next construction tries again.
        if (deviceDataStr == null) {
            synchronized (DeviceDataFactory.class) {
                if (deviceDataStr == null) {
                	SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                	String deviceData = pref.getString(PREFS_DEVICE_DATA, null);
                    if (deviceData != null) {
                    	deviceDataStr = deviceData;
                    } else {
                        String tempData = recoverDeviceCodeFromSD();
                        if (tempData!=null) {
                        	deviceDataStr = tempData;
                        }
                    }
                }
            }
        }
    }

	/**
	 * Rewrites both copies but does not touch deviceDataStr, which keeps whatever an earlier
	 * constructor loaded.
	 */
	public static void saveDeviceData(Context context, String deviceData) {
    	saveDeviceDataToShare(context, deviceData);
    	saveDeviceCodeToSD(deviceData);
	}
	
	/**
	 * Each value goes to its own file in the app directory and replaces any earlier content.
	 */
	public static void saveDeviceIotData(String cert, String key) {
		saveDataToSD(DEVICE_CERT, cert);
		saveDataToSD(DEVICE_PRIVATE_KEY, key);
	}
	
	public static void saveAdPlayLog(int id, int time) {
		// A non-positive id or time is dropped without writing anything.
		if (id <= 0 || time <= 0) {
			return;
		}
		
		File dir = AppFileUtil.getAppFile();
		File adLogDir = new File(dir, AD_PLAY_LOG_DIR);
		if (!adLogDir.exists()) {
			adLogDir.mkdirs();
		}
		String logId = UUID.randomUUID().toString();
		// Month and day are not zero padded, so single-digit values appear as one digit in the
		// file name.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d",
				Locale.getDefault());
		String dateStr = df.format(new Date());
		File adPlayFile = new File(adLogDir, dateStr + ".log");

		StringBuilder builder = new StringBuilder();
		// Writes one comma-separated line per play: a random id, the ad id, wall-clock
		// milliseconds and the play time. For example, id 7 and time 15 give
		// "<uuid>,7,<millis>,15".
		builder.append(logId).append(",").append(id).append(",")
				.append(System.currentTimeMillis()).append(",").append(time);
		builder.append("\n");

		String content = builder.toString();
		try {
			// Opened in append mode, so all plays on the same day accumulate in one file.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					new FileOutputStream(adPlayFile, true), "utf-8");
			outputStreamWriter.write(content);
			outputStreamWriter.flush();
			outputStreamWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	private static void saveDataToSD(String name, String content) {
		File dir = AppFileUtil.getAppFile();
		File iotFile = new File(dir, name);
		Log.i(TAG,iotFile.getAbsolutePath());
		iotFile.deleteOnExit();
		try {
			// Opened without append, so the file is truncated. Write errors are printed and
			// otherwise ignored.
			OutputStreamWriter writer = new OutputStreamWriter(
					new FileOutputStream(iotFile), "utf-8");
			writer.write(content);
			writer.flush();
			writer.close();
		} catch (UnsupportedEncodingException | FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static void saveDeviceDataToShare(Context context, String deviceData) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	// commit writes synchronously before returning.
    	prefs.edit().putString(PREFS_DEVICE_DATA, deviceData).commit();
    }
    
	private static void saveDeviceCodeToSD(String deviceData){
		saveDataToSD(DEVICE_DATA_FILE_NAME, deviceData);
	}
	
	private static String recoverDeviceCodeFromSD(){
		String deviceData = null;
		try {
			File dir = AppFileUtil.getAppFile();
				File file = new File(dir,DEVICE_DATA_FILE_NAME);
				Log.i(TAG,file.getAbsolutePath());
					// A missing file or any read error yields null. Otherwise the whole file is
					// read in 100-character chunks and returned as one string.
					if (dir.exists() && file.exists()) {
						FileReader reader = new FileReader(file);
						StringBuilder sb = new StringBuilder();
						int len = 0;
						char [] chars = new char[100];
						while ((len=reader.read(chars))>0) {
							sb.append(chars, 0, len);
						}
						
						reader.close();
						return sb.toString();
						
					}
		        
		        
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		   
		    return deviceData;
	   
	}


}
