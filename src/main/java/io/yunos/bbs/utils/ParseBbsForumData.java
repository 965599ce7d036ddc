/*
 * Fetches the forum board list with an empty POST and maps each object in the "data" array to a
 * BbsPlateData, using "" or 0 for missing fields. The request failing, a code other than 200 or
 * malformed JSON all give an empty list. The call blocks on the network.
 */
package io.yunos.bbs.utils;

import io.yunos.bbs.model.BbsPlateData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取并解析 论坛版块列表
 * 
 */
public class ParseBbsForumData {

	private static final String FORUMS_URL = "http://m.forum.example/forum/getForums.do";

	private ParseBbsForumData() {
	}

	/**
	 * 从服务器获取版块列表：{"code":"200","data":[{"fid","icon","title","authority","headTid",
	 * "headUrl","headFid","threads","topics","imageurl","imageText"}]}
	 * 
	 * @return 版块列表，请求失败、code 不是 200 或 json 错误时为空列表，不会为 null
	 */
	public static List<BbsPlateData> getBbsForumData() {
		List<BbsPlateData> listDatas = new ArrayList<BbsPlateData>();
		StringBuffer sBuffer = new StringBuffer();
		if (!HttpUtils.doHttpUrlConnectionPostMethod(FORUMS_URL, sBuffer, null)) {
			return listDatas;
		}
		if (HttpUtils.getResponseCode(sBuffer.toString()) != 200) {
			return listDatas;
		}
		try {
			JSONArray dataArray = new JSONObject(sBuffer.toString()).optJSONArray("data");
			// A missing "data" array gives an empty list; non-object entries are skipped.
			int len = dataArray == null ? 0 : dataArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = dataArray.optJSONObject(i);
				if (obj == null) {
					continue;
				}
				BbsPlateData data = new BbsPlateData();
				data.setFid(obj.optString("fid", ""));
				data.setIcon(obj.optString("icon", ""));
				data.setTitle(obj.optString("title", ""));
				data.setAuthority(obj.optInt("authority", 0));
				data.setHeadTid(obj.optString("headTid", ""));
				data.setHeadUrl(obj.optString("headUrl", ""));
				data.setHeadFid(obj.optString("headFid", ""));
				data.setThreads(obj.optString("threads", ""));
				data.setTopics(obj.optString("topics", ""));
				data.setImageurl(obj.optString("imageurl", ""));
				data.setImageText(obj.optString("imageText", ""));
				listDatas.add(data);
			}
		} catch (JSONException e) {
			CommonFunUtils.printLog("parse forums failed: " + e.getMessage());
			// Clearing drops boards already parsed, so the result is empty rather than partial.
			listDatas.clear();
		}
		return listDatas;
	}
}
