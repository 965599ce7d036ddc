/*
 * Initialises the shared ImageLoader once with a default configuration from the application
 * context; synchronized so two callers cannot both pass the isInited check.
 */
package io.yunos.bbs.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片加载 相关工具
 * 
 */
public class ImageLoaderUtils {

	private ImageLoaderUtils() {
	}

	/**
	 * 以默认配置初始化 ImageLoader.getInstance()，已初始化时不做任何事
	 */
	public static synchronized void initImageLoader(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context
					.getApplicationContext()));
		}
	}
}
