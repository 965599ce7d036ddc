/*
 * Holds one row of the picked list and routes a tap on it. setItemTid and setItemFid each set
 * clickFlag when given non-empty text. The last of them called with content decides whether
 * itemClickListener opens PostActivity with a "tid" extra or PlateList with a "fid" extra. The
 * title, author and join-count setters turn null into an empty string.
 */
package io.yunos.bbs.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.yunos.bbs.ui.forum.PlateList;
import io.yunos.bbs.ui.post.PostActivity;

public class PickedListData {
	public static final String FLAG = "list";
	public static final String SP_NAME = "first_into_picked_listview";
	public static final String SP_KEY = "is_first";
	public static final String COMPRESS_POSTFIX = "@60w_1l";
	private static final String JOIN_POSTFIX = "人参与";
	private static final int CLICK_TID = 1;
	private static final int CLICK_FID = 2;

	private String itemImageUrl;
	private String title;
	private String itemTid;
	private String itemFid;
	private String joinNum;
	private String author;
	/**
	 * 0 means neither id was set, and a tap is ignored.
	 */
	private int clickFlag = 0;

	public String getItemImageUrl() {
		return itemImageUrl;
	}

	public void setItemImageUrl(String itemImageUrl) {
		this.itemImageUrl = itemImageUrl;
	}

	public String getItemTid() {
		return itemTid;
	}

	public void setItemTid(String itemTid) {
		this.itemTid = itemTid;
		if (!TextUtils.isEmpty(itemTid)) {
			this.clickFlag = CLICK_TID;
		}
	}

	public String getItemFid() {
		return itemFid;
	}

	public void setItemFid(String itemFid) {
		this.itemFid = itemFid;
		if (!TextUtils.isEmpty(itemFid)) {
			this.clickFlag = CLICK_FID;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author == null ? "" : author;
	}

	public String getJoinNum() {
		return joinNum;
	}

	public void setJoinNum(String joinNum) {
		// Example: setJoinNum("42") stores "42" followed by JOIN_POSTFIX, while null stores ""
		// with no suffix. An empty string still gets the suffix.
		this.joinNum = joinNum == null ? "" : joinNum + JOIN_POSTFIX;
	}

	private void openPlateListActivity(Context context) {
		Intent intentPlatelist = new Intent(context, PlateList.class);
		Bundle bundle = new Bundle();
		bundle.putString("fid", getItemFid());
		intentPlatelist.putExtras(bundle);
		context.startActivity(intentPlatelist);
	}

	private void openPostActivity(Context context) {
		Intent intent = new Intent(context, PostActivity.class);
		Bundle postsBundle = new Bundle();
		postsBundle.putString("tid", getItemTid());
		intent.putExtras(postsBundle);
		context.startActivity(intent);
	}

	/**
	 * Reads the id through its getter at tap time, so a later setter call changes the extra that
	 * is sent.
	 */
	public void itemClickListener(Context context) {
		switch (clickFlag) {
		case CLICK_TID:
			openPostActivity(context);
			break;
		case CLICK_FID:
			openPlateListActivity(context);
			break;
		default:
			break;
		}
	}
}
