/*
 * Holds one carousel advertisement item and opens the screen it links to when tapped. Each of the
 * three link setters records a non-empty value in clickFlag. itemClickListener switches on that
 * flag, builds an Intent with a Bundle extra and starts a post, forum-list or web-view activity.
 * The last link setter called with non-empty text wins, so the order of setter calls decides the
 * target.
 */
package io.yunos.bbs.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.yunos.bbs.ui.forum.PlateList;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.WebViewActivity;

public class AdvertiseData {
	public static final String SP_NAME = "first_into_picked_adv_banner";
	public static final String SP_KEY = "is_first";
	public static final String FLAG = "indexCarousel";
	public static final String COMPRESS_POSTFIX = "@360w_1l";
	
	private static final int CLICK_TID = 1;
	private static final int CLICK_FID = 2;
	private static final int CLICK_WEBURL = 3;
	
	/**
	 * Zero means no link was set, so itemClickListener does nothing. The flag only ever goes up
	 * from zero and is never reset, so setting a link to empty later keeps the earlier target.
	 */
	public int clickFlag = 0;

	private String advImageUrl;
	private String advTitle;
	private String advTid;
	private String advFid;
	private String advWebUrl;

	public String getAdvImageUrl() {
		return advImageUrl;
	}

	public void setAdvImageUrl(String advImageUrl) {
		this.advImageUrl = advImageUrl;
	}

	public String getAdvTitle() {
		return advTitle;
	}

	public void setAdvTitle(String advTitle) {
		this.advTitle = advTitle;
	}

	public String getAdvTid() {
		return advTid;
	}

	public void setAdvTid(String advTid) {
		this.advTid = advTid;
		// Example: setAdvTid("12") followed by setAdvFid("5") leaves clickFlag at CLICK_FID, so a
		// tap opens the forum list rather than the post.
		if (!TextUtils.isEmpty(advTid)) {
			this.clickFlag = CLICK_TID;
		}
	}

	public String getAdvFid() {
		return advFid;
	}

	public void setAdvFid(String advFid) {
		this.advFid = advFid;
		if (!TextUtils.isEmpty(advFid)) {
			this.clickFlag = CLICK_FID;
		}
	}

	public String getAdvWebUrl() {
		return advWebUrl;
	}

	public void setAdvWebUrl(String advWebUrl) {
		this.advWebUrl = advWebUrl;
		if (!TextUtils.isEmpty(advWebUrl)) {
			this.clickFlag = CLICK_WEBURL;
		}
	}

	private void openWebViewActivity(Context context) {
		Intent webIntent = new Intent(context, WebViewActivity.class);
		Bundle webBundle = new Bundle();
		webBundle.putString("url", getAdvWebUrl());
		webBundle.putString("title", getAdvTitle());
		webIntent.putExtras(webBundle);
		context.startActivity(webIntent);
	}

	private void openPlateListActivity(Context context) {
		Intent listIntent = new Intent(context, PlateList.class);
		Bundle listBundle = new Bundle();
		listBundle.putString("fid", getAdvFid());
		listIntent.putExtras(listBundle);
		context.startActivity(listIntent);
	}

	private void openPostActivity(Context context) {
		Intent postsIntent = new Intent(context, PostActivity.class);
		Bundle postsBundle = new Bundle();
		postsBundle.putString("tid", getAdvTid());
		postsIntent.putExtras(postsBundle);
		context.startActivity(postsIntent);
	}

	/**
	 * Needs a Context that can start activities. Each branch reads its field through the getter at
	 * tap time, so the extra holds the value current at the click.
	 */
	public void itemClickListener(Context context) {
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
		default:
			break;
		}
	}
}
