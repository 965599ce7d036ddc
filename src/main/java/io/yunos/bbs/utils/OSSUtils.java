/*
 * Uploads a local file to object storage with one HTTP PUT to the base address plus the key, then
 * returns that same address as the file's URL. The body is streamed from the file at a fixed
 * length and sent as image/jpeg whatever the file holds. Success means a 2xx status. The method is
 * an instance method, so callers need an OSSUtils object.
 */
package io.yunos.bbs.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 对象存储 相关工具：上传的文件以 PUT 存到 http://oss.forum.example/bbs/&lt;key&gt;，
 * 该地址即为文件的访问地址
 * 
 */
public class OSSUtils {

	private static final String OSS_BASE_URL = "http://oss.forum.example/bbs/";
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * 将文件上传到对象存储
	 * 
	 * @param key
	 *            对象名，可以含 '/'，上传的都是 jpg 图片
	 * @param filePath
	 *            要上传的文件
	 * @param url
	 *            成功时追加对象的访问地址
	 * @return true 表示上传成功（服务器以 2xx 应答）
	 */
	public boolean pubObjectFromInputStream(String key, String filePath, StringBuffer url) {
		File file = new File(filePath);
		// A missing path or a directory fails at once, before any connection is opened.
		if (!file.isFile()) {
			return false;
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			String objectUrl = OSS_BASE_URL + key;
			conn = (HttpURLConnection) new URL(objectUrl).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "image/jpeg");
			// The declared length must match the bytes written below; if the file changes size
			// during the upload, the write fails with an IOException.
			conn.setFixedLengthStreamingMode(file.length());

			is = new FileInputStream(file);
			OutputStream os = conn.getOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				os.flush();
			} finally {
				os.close();
			}

			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				CommonFunUtils.printLog("oss put status " + status + ": " + objectUrl);
				return false;
			}
			url.append(objectUrl);
			return true;
		} catch (IOException e) {
			CommonFunUtils.printLog("oss put failed: " + key + " " + e);
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
