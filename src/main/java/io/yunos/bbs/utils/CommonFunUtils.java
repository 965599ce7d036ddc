/*
 * Shared helpers for the posting and list screens. They cover debug logging, cancelling unfinished
 * tasks, the stored login token, parsing the posts list into PostsData, naming and shrinking
 * photos into cache-directory JPEGs, the emotion panel items and a minimum-length check.
 * compressImage reads each image twice through decodeUri: first for bounds only, then with a
 * power-of-two sample size, before an exact scale and the JPEG write. No member keeps mutable
 * state.
 */
package io.yunos.bbs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import io.yunos.bbs.R;
import io.yunos.bbs.model.PostsData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共 工具函数
 * 
 */
public class CommonFunUtils {

	private static final String TAG = "YunOSBBS";

	/** 用户登录信息的 SharedPreferences 文件名及 token 的 key，LoginManager 写入 */
	private static final String USER_INFO_SP_NAME = "user_info";
	private static final String USER_INFO_SP_KEY_TOKEN = "token";

	/**
	 * The "code" value is compared after HttpUtils.getResponseCode converts it to int, so both 200
	 * and "200" pass.
	 */
	private static final int SUCCESS_CODE = 200;

	/** 发帖、回复内容（去掉首尾空白后）的最少字数 */
	private static final int MIN_CONTENT_LENGTH = 5;

	/** 压缩后的图片 JPEG 质量 */
	private static final int COMPRESS_QUALITY = 80;

	/**
	 * 表情图片，顺序与 EmotionsHashMap.getEmotionByPosition 的位置一致：位置 i 为 emo_(i+1)，
	 * 对应文字 "[emo(i+1)]"（两位数字）
	 */
	private static final int[] EMOTION_DRAWABLES = { R.drawable.emo_01, R.drawable.emo_02,
			R.drawable.emo_03, R.drawable.emo_04, R.drawable.emo_05, R.drawable.emo_06,
			R.drawable.emo_07, R.drawable.emo_08, R.drawable.emo_09, R.drawable.emo_10,
			R.drawable.emo_11, R.drawable.emo_12, R.drawable.emo_13, R.drawable.emo_14,
			R.drawable.emo_15, R.drawable.emo_16 };

	private CommonFunUtils() {
	}

	/** 输出调试日志，null 输出为 "null" */
	public static void printLog(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	/**
	 * 取消还没有结束的任务，null 忽略
	 */
	public static void cancelTasks(AsyncTask<?, ?, ?>... tasks) {
		if (tasks == null) {
			return;
		}
		for (AsyncTask<?, ?, ?> task : tasks) {
			// cancel(true) also interrupts a running background step; finished tasks and null
			// entries are skipped.
			if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
				task.cancel(true);
			}
		}
	}

	/**
	 * 获取已登录用户的 token
	 * 
	 * @return token，未登录（没有或为空）时返回 null
	 */
	public static String getUserToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences(USER_INFO_SP_NAME,
				Context.MODE_PRIVATE);
		String token = sp.getString(USER_INFO_SP_KEY_TOKEN, null);
		// An empty stored token counts as no token, so callers need only a null check.
		return TextUtils.isEmpty(token) ? null : token;
	}

	/** 用户是否已经登录（token 不为空） */
	public static boolean isUserAlreadyLogin(Context context) {
		return !TextUtils.isEmpty(getUserToken(context));
	}

	/**
	 * 解析帖子列表：{"code":200,"data":[{"tid","title","author","replies","isTop","isDigest"}]}
	 * 
	 * @return 帖子列表，data 为空时是空列表；code 不是 200 或者 json 格式错误时返回 null
	 */
	public static ArrayList<PostsData> parseHttpResponsePostsInfo(StringBuffer sBuffer) {
		if (sBuffer == null) {
			return null;
		}
		try {
			JSONObject resObj = new JSONObject(sBuffer.toString());
			// The text is parsed again here; a missing or non-numeric code gives -1, so the whole
			// response is rejected.
			if (HttpUtils.getResponseCode(sBuffer.toString()) != SUCCESS_CODE) {
				return null;
			}
			ArrayList<PostsData> list = new ArrayList<PostsData>();
			JSONArray dataArray = resObj.optJSONArray("data");
			int len = dataArray == null ? 0 : dataArray.length();
			for (int i = 0; i < len; i++) {
				// Non-object entries are skipped, so the list can be shorter than the array.
				JSONObject obj = dataArray.optJSONObject(i);
				if (obj == null) {
					continue;
				}
				PostsData pData = new PostsData();
				pData.setTid(obj.optString("tid"));
				pData.setTitle(obj.optString("title"));
				pData.setAuthor(obj.optString("author"));
				pData.setNum(obj.optString("replies"));
				// Top wins over digest: an entry with both fields equal to "1" gets only TOP_FLAG,
				// and with neither the flag is not set.
				if ("1".equals(obj.optString("isTop"))) {
					pData.setFlag(PostsData.TOP_FLAG);
				} else if ("1".equals(obj.optString("isDigest"))) {
					pData.setFlag(PostsData.DIGEST_FLAG);
				}
				list.add(pData);
			}
			return list;
		} catch (JSONException e) {
			printLog("parse posts info failed: " + e.getMessage());
			return null;
		}
	}

	/** 新的以时间命名的照片文件名，如 IMG_20240101_120000_123.jpg */
	public static String getPhotoFileName() {
		// A new SimpleDateFormat on each call, since the class is not thread-safe; Locale.US keeps
		// the digits ASCII, and milliseconds keep two photos in the same second apart.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss_SSS",
				Locale.US);
		return dateFormat.format(new Date()) + ".jpg";
	}

	/**
	 * 将 uris 中第 index 张图片缩小到 width x height 之内，以 JPEG 格式保存到 cache 目录
	 * 
	 * @return 压缩后图片的路径，失败时返回 null
	 */
	public static String compressImage(int index, int width, int height, Context context,
			ArrayList<Uri> uris) {
		if (context == null || uris == null || index < 0 || index >= uris.size()
				|| uris.get(index) == null || width <= 0 || height <= 0) {
			return null;
		}
		Uri uri = uris.get(index);

		// 先只读取尺寸
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds no pixels are allocated; unreadable input leaves the sizes
		// non-positive and the method returns null.
		options.inJustDecodeBounds = true;
		decodeUri(context, uri, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int srcWidth = options.outWidth;
		int srcHeight = options.outHeight;

		// 缩放比例，不放大
		float scale = Math.min(1f, Math.min((float) width / srcWidth, (float) height / srcHeight));
		int dstWidth = Math.max(1, Math.round(srcWidth * scale));
		int dstHeight = Math.max(1, Math.round(srcHeight * scale));

		// 解码时先按 2 的幂缩小，且不小于目标尺寸
		int sampleSize = 1;
		// Continuing the example: halving gives 2000x1500, then 1000x750, which still fit; 500 is
		// below 800, so sampleSize ends at 4 and the decode is never smaller than the target.
		while (srcWidth / (sampleSize * 2) >= dstWidth && srcHeight / (sampleSize * 2) >= dstHeight) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = decodeUri(context, uri, options);
		if (bitmap == null) {
			return null;
		}
		// The sampled decode is usually still larger, so an exact filtered scale follows; the
		// original is recycled only when a new bitmap came back.
		if (bitmap.getWidth() > dstWidth || bitmap.getHeight() > dstHeight) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
			if (scaled != bitmap) {
				bitmap.recycle();
				bitmap = scaled;
			}
		}

		// The name depends only on index, so compressing the same slot again overwrites the
		// earlier file.
		File outFile = new File(context.getCacheDir(), "compressed_" + index + ".jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outFile, false);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, fos)) {
				return null;
			}
			fos.flush();
			return outFile.getAbsolutePath();
		} catch (IOException e) {
			printLog("compress image failed: " + e.getMessage());
			return null;
		} finally {
			bitmap.recycle();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * 解码 file: 或 content: 的 Uri
	 * 
	 * @return 图片，失败或只读取尺寸（inJustDecodeBounds）时为 null
	 */
	private static Bitmap decodeUri(Context context, Uri uri, BitmapFactory.Options options) {
		InputStream is = null;
		try {
			String scheme = uri.getScheme();
			// A Uri without a scheme is read as a plain path; other schemes, such as content:, go
			// through the ContentResolver.
			if (scheme == null || "file".equals(scheme)) {
				is = new FileInputStream(uri.getPath());
			} else {
				is = context.getContentResolver().openInputStream(uri);
			}
			return is == null ? null : BitmapFactory.decodeStream(is, null, options);
		} catch (IOException e) {
			printLog("decode image failed: " + uri + " " + e.getMessage());
			return null;
		} catch (RuntimeException e) {
			printLog("decode image failed: " + uri + " " + e.getMessage());
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * 表情面板的各项，"ItemImage" 对应表情图片的 drawable id，
	 * 顺序与 EmotionsHashMap.getEmotionByPosition 一致
	 */
	public static ArrayList<HashMap<String, Integer>> getEmotionItems() {
		ArrayList<HashMap<String, Integer>> items = new ArrayList<HashMap<String, Integer>>();
		for (int drawableId : EMOTION_DRAWABLES) {
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			map.put("ItemImage", drawableId);
			items.add(map);
		}
		return items;
	}

	/**
	 * 内容（去掉首尾空白后）是否太短而不能提交
	 * 
	 * @return true 表示少于 5 个字
	 */
	public static boolean isContentShortToSubmit(String content) {
		// Example: "  abcd  " trims to 4 characters and is too short, while "ab cd" has 5 and
		// passes.
		return content == null || content.trim().length() < MIN_CONTENT_LENGTH;
	}
}
