/*
 * Prepares the download target for an update package under external storage and publishes it in
 * the static updateFile field, which other code reads afterwards. createFile must run before that
 * field is used; the directory and empty file are created only when external storage is mounted.
 */
package io.yunos.bbs.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 文件 相关工具
 * 
 */
public class FileUtils {

	/** 更新包保存的目录名，在外部存储根目录下 */
	private static final String UPDATE_DIR_NAME = "yunosbbs/update";

	/** UpdateService 下载更新包时写入的文件，由 createFile 设置 */
	public static File updateFile;

	private FileUtils() {
	}

	/**
	 * 准备更新包文件：外部存储/yunosbbs/update/appName.apk，并设置 updateFile。
	 * 目录或文件无法创建时 updateFile 仍然指向该路径，下载时失败。
	 */
	public static void createFile(String appName) {
		File updateDir = new File(Environment.getExternalStorageDirectory(), UPDATE_DIR_NAME);
		updateFile = new File(updateDir, appName + ".apk");
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (!updateDir.exists()) {
				updateDir.mkdirs();
			}
			if (!updateFile.exists()) {
				try {
					updateFile.createNewFile();
				} catch (IOException e) {
					CommonFunUtils.printLog("create update file failed: " + e.getMessage());
				}
			}
		}
	}
}
