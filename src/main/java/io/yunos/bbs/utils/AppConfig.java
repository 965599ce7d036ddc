package io.yunos.bbs.utils;

/**
 * 应用 配置常量
 * 
 */
public class AppConfig {

	/**
	 * 发帖、回复时 5 个图片位置分别 "拍照" 的 requestCode，与 REQUEST_CODE_ALBUM 以及各 Activity
	 * 中的其他 requestCode 都不相同
	 */
	public static final int[] REQUEST_CODE_CAMERA = { 101, 102, 103, 104, 105 };

	/**
	 * 发帖、回复时 5 个图片位置分别 "从相册选择" 的 requestCode
	 */
	public static final int[] REQUEST_CODE_ALBUM = { 201, 202, 203, 204, 205 };

	private AppConfig() {
	}
}
