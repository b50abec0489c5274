/*
 * Resolves directories on external storage and creates any that are missing, so callers get back a
 * File for the app directory or its video subdirectory.
 */
package com.alvara.jiahemachine.common;

import android.os.Environment;

import java.io.File;

public class AppFileUtil {

	public static String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static String APP_DIR = "JiaHeMachine";
	
	public static File getAppFile() {
		File appFile = new File(ROOT_DIR, APP_DIR);
		if (!appFile.exists()) {
			// mkdir creates only this last level under ROOT_DIR.
			appFile.mkdir();
		}
		return appFile;
	}
	
	public static File getVideoDir() {
		File file = getAppFile();
		File videoDir = new File(file, "video");
		if (!videoDir.exists()) {
			videoDir.mkdirs();
		}
		return videoDir;
	}
}
