/*
 * Holds one recommended item and routes a tap on it to a target screen. Four setters (tid, fid,
 * web URL and activity name) each set clickFlag when given a non-empty value, so the last of them
 * called with content decides the target. layoutClickListener switches on that flag. It starts
 * PostActivity, PlateList or WebViewActivity with a small Bundle, or picks a fixed activity by
 * name. The image URL and title do not affect routing; the title only goes along to the web view.
 */
package io.yunos.bbs.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.yunos.bbs.picked.NewerGuideActivity;
import io.yunos.bbs.ui.forum.ForumsActivity;
import io.yunos.bbs.ui.forum.PlateList;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.WebViewActivity;

public class FrecomentData {
	public static final String FLAG = "frecoment";
	public static final String SP_NAME = "first_into_picked_recomment";
	public static final String SP_KEY = "is_first";
	private static final int CLICK_TID = 1;
	private static final int CLICK_FID = 2;
	private static final int CLICK_WEBURL = 3;
	private static final int CLICK_ACTIVITY = 4;
	/**
	 * Starts at 0, which matches no case, so a tap does nothing until a link setter gets non-empty
	 * text. Once set, the flag never returns to 0.
	 */
	private int clickFlag = 0;
	private String frcTid;
	private String frcFid;
	private String frcWebUrl;
	private String frcActivityName;
	private String frcImageUrl;
	private String frcTitle;

	public String getFrcTid() {
		return frcTid;
	}

	public void setFrcTid(String frcTid) {
		this.frcTid = frcTid;
		if (!TextUtils.isEmpty(frcTid)) {
			this.clickFlag = CLICK_TID;
		}
	}

	public String getFrcFid() {
		return frcFid;
	}

	public void setFrcFid(String frcFid) {
		this.frcFid = frcFid;
		if (!TextUtils.isEmpty(frcFid)) {
			this.clickFlag = CLICK_FID;
		}
	}

	public String getFrcWebUrl() {
		return frcWebUrl;
	}

	public void setFrcWebUrl(String frcWebUrl) {
		this.frcWebUrl = frcWebUrl;
		if (!TextUtils.isEmpty(frcWebUrl)) {
			this.clickFlag = CLICK_WEBURL;
		}
	}

	public String getFrcActivityName() {
		return frcActivityName;
	}

	/**
	 * Example: setFrcWebUrl("u") followed by setFrcActivityName("bankuai") leaves CLICK_ACTIVITY,
	 * so the tap opens ForumsActivity instead of the web page.
	 */
	public void setFrcActivityName(String frcActivityName) {
		this.frcActivityName = frcActivityName;
		if (!TextUtils.isEmpty(frcActivityName)) {
			this.clickFlag = CLICK_ACTIVITY;
		}
	}

	public String getFrcImageUrl() {
		return frcImageUrl;
	}

	public void setFrcImageUrl(String frcImageUrl) {
		this.frcImageUrl = frcImageUrl;
	}

	public String getFrcTitle() {
		return frcTitle;
	}

	public void setFrcTitle(String frcTitle) {
		this.frcTitle = frcTitle;
	}

	private void openWebViewActivity(Context context) {
		Intent webIntent = new Intent(context, WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", getFrcWebUrl());
		bundle.putString("title", getFrcTitle());
		webIntent.putExtras(bundle);
		context.startActivity(webIntent);
	}

	private void openPlateListActivity(Context context) {
		Intent listIntent = new Intent(context, PlateList.class);
		Bundle listBundle = new Bundle();
		listBundle.putString("fid", getFrcFid());
		listIntent.putExtras(listBundle);
		context.startActivity(listIntent);
	}

	private void openPostActivity(Context context) {
		Intent intent = new Intent(context, PostActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("tid", getFrcTid());
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	private void openSpecialActivity(Context context) {
		// Only the two exact names "bankuai" and "xinshouyindao" map to an activity. Any other
		// name leaves intent null and the tap is ignored. Unlike the other routes, no extras are
		// added here.
		Intent intent = null;
		if (getFrcActivityName().equals("bankuai")) {
			intent = new Intent(context, ForumsActivity.class);
		} else if (getFrcActivityName().equals("xinshouyindao")) {
			intent = new Intent(context, NewerGuideActivity.class);
		}
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	public void layoutClickListener(Context context) {
		switch (clickFlag) {
		case CLICK_TID:
			openPostActivity(context);
			break;
		case CLICK_FID:
			openPlateListActivity(context);
			break;
		case CLICK_WEBURL:
			openWebViewActivity(context);
			break;
		case CLICK_ACTIVITY:
			openSpecialActivity(context);
			break;
		default:
			break;
		}
	}
}
