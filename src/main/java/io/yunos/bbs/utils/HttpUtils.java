/*
 * Blocking HTTP helpers over HttpURLConnection for form POSTs, plain GETs and a GET that saves the
 * body to a cache file. They also read a JSON "code" field and append the keyring parameter. Every
 * request opens through openConnection, which applies the same timeouts and settings. The text
 * calls share readResponse, which appends the UTF-8 body to the caller's buffer only on a 2xx
 * status. Failures are logged and returned as false, never thrown.
 */
package io.yunos.bbs.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * http 请求 相关工具
 * 
 */
public class HttpUtils {

	private static final String CHARSET = "UTF-8";
	/**
	 * Milliseconds: 10 s to connect, 20 s between reads; a timeout becomes an IOException and so
	 * returns false.
	 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;
	private static final String KEYRING = "keyring=android_bbs";
	/** 验证码图片保存在 cache 目录下的文件名 */
	private static final String VALIDATE_CODE_FILE_NAME = "validate_code.png";

	private HttpUtils() {
	}

	/**
	 * POST 请求，参数按 application/x-www-form-urlencoded（UTF-8）编码
	 * 
	 * @param url
	 *            请求地址
	 * @param out
	 *            成功时追加响应内容
	 * @param params
	 *            请求参数，可为 null
	 * @return true 表示服务器以 2xx 状态应答；I/O 错误或错误状态时为 false，out 不变
	 */
	public static boolean doHttpUrlConnectionPostMethod(String url, StringBuffer out,
			List<NameValuePair> params) {
		HttpURLConnection conn = null;
		try {
			// The body is encoded before connecting so its exact byte length can be declared; null
			// params give an empty body.
			byte[] body = encodeParams(params).getBytes(CHARSET);
			conn = openConnection(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + CHARSET);
			// Fixed-length mode streams without buffering and requires exactly body.length bytes
			// to be written.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
				os.flush();
			} finally {
				os.close();
			}
			return readResponse(conn, out);
		} catch (IOException e) {
			CommonFunUtils.printLog("http post failed: " + url + " " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * GET 请求
	 * 
	 * @param url
	 *            请求地址
	 * @param out
	 *            成功时追加响应内容
	 * @return true 表示服务器以 2xx 状态应答；I/O 错误或错误状态时为 false，out 不变
	 */
	public static boolean doHttpUrlConnectionGetMethod(String url, StringBuffer out) {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			conn.setRequestMethod("GET");
			return readResponse(conn, out);
		} catch (IOException e) {
			CommonFunUtils.printLog("http get failed: " + url + " " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * GET 请求验证码图片，保存到 context 的 cache 目录下的文件中
	 * 
	 * @param out
	 *            成功时追加保存的文件路径
	 * @return true 表示服务器以 2xx 状态应答且文件已写入
	 */
	public static boolean doHttpGet(Context context, String url, StringBuffer out) {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			conn.setRequestMethod("GET");
			// A non-2xx answer returns false without touching the file or out.
			int status = conn.getResponseCode();
			if (!isSuccess(status)) {
				return false;
			}
			byte[] data = readAll(conn.getInputStream());
			// Each call writes to the same fixed name, so a new image replaces the previous one.
			File file = new File(context.getCacheDir(), VALIDATE_CODE_FILE_NAME);
			FileOutputStream fos = new FileOutputStream(file, false);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			out.append(file.getAbsolutePath());
			return true;
		} catch (IOException e) {
			CommonFunUtils.printLog("http get file failed: " + url + " " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 获取服务器返回 json 中的 "code" 字段
	 * 
	 * @param json
	 *            服务器返回内容
	 * @return code 的整数值（数字或数字字符串）；不是这样的 json 时返回 -1
	 */
	public static int getResponseCode(String json) {
		if (json == null) {
			return -1;
		}
		try {
			// A missing key gives null and falls through to -1; 200 and " 200 " both yield 200,
			// while "abc" yields -1.
			Object code = new JSONObject(json).opt("code");
			if (code instanceof Number) {
				return ((Number) code).intValue();
			}
			if (code instanceof String) {
				return Integer.parseInt(((String) code).trim());
			}
		} catch (JSONException e) {
			// not json
		} catch (NumberFormatException e) {
			// not a number
		}
		return -1;
	}

	/** 网页请求需要带上的参数 */
	public static String getKeyring() {
		return KEYRING;
	}

	/**
	 * 为 url 加上服务器参数：url 中没有 '?' 时以 '?' 连接，否则以 '&' 连接
	 */
	public static String appendServerParamsToUrl(String url) {
		// Example: "a/b" becomes "a/b?keyring=android_bbs" and "a/b?x=1" becomes
		// "a/b?x=1&keyring=android_bbs"; a null url gives just "?" plus the parameter.
		String base = url == null ? "" : url;
		return base + (base.indexOf('?') < 0 ? "?" : "&") + getKeyring();
	}

	/**
	 * A malformed url throws MalformedURLException, an IOException, so callers' catch blocks turn
	 * it into false.
	 */
	private static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		return conn;
	}

	private static boolean isSuccess(int status) {
		return status >= 200 && status < 300;
	}

	/** 读取响应，2xx 时把内容追加到 out */
	private static boolean readResponse(HttpURLConnection conn, StringBuffer out)
			throws IOException {
		int status = conn.getResponseCode();
		if (!isSuccess(status)) {
			CommonFunUtils.printLog("http status " + status + ": " + conn.getURL());
			return false;
		}
		byte[] data = readAll(conn.getInputStream());
		out.append(new String(data, CHARSET));
		return true;
	}

	/**
	 * Reads to end of stream in 4 KB chunks and closes the stream even when a read fails.
	 */
	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
		} finally {
			is.close();
		}
		return bos.toByteArray();
	}

	/**
	 * Example: pairs (a, "x y") and (b, null) encode to "a=x+y&b=", since URLEncoder turns spaces
	 * into '+' and a null value leaves only the name.
	 */
	private static String encodeParams(List<NameValuePair> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.getName(), CHARSET)).append('=');
				if (pair.getValue() != null) {
					sb.append(URLEncoder.encode(pair.getValue(), CHARSET));
				}
			}
		}
		return sb.toString();
	}
}
