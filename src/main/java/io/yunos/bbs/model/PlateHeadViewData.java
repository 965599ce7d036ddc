/*
 * Holds the header above a forum list: an optional image with one link target, plus the forum
 * title and three count strings. makeHeadImageJumpDecision must run after the image and link
 * fields are set, because it alone computes jumpDecision from them. headViewClickListener reads
 * that stored value, so setters called afterwards do not change where a tap goes until the
 * decision is made again. A tap starts PlateList, PostActivity or WebViewActivity, and
 * setHeadViewInfo fills the text fields in one call.
 */
package io.yunos.bbs.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.yunos.bbs.ui.forum.PlateList;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.WebViewActivity;

/**
 * 首页 listview 头 view 的相关数据
 * 
 */
public class PlateHeadViewData {

	public static final int NOT_SHOW_HEAD_PIC = 0; // 不展示头图片的判定标志
	public static final int JUMP_TO_PLATES_FID = 1; // 跳转到头布局图所属板块的判定标志
	public static final int JUMP_TO_POSTS_TID = 2; // 跳转到具体某个帖子的判定标志
	public static final int JUMP_TO_WEBVIEW_URL = 3; // 跳转到webview 某个网页的判定标志

	private String imageUrl; // 头部图片 url ，没有为空
	private String imageTitle; // 头图片标题
	private String plateFid; // 头图片所属版块 标志 fid，没有则为空
	private String postsTid; // 头图片所属帖子 标志 tid，没有则为空
	private String webViewUrl; // 头图片所对应的 某个链接 webview ，没有则为空
	/**
	 * The text fields default to "" and "0", not null, until setHeadViewInfo replaces them.
	 */
	private String plateListTitle = ""; // 版块名称，起始为""
	private String todayNum = "0"; // 今日 发帖 + 回复数
	private String topicsNum = "0"; // 帖子主题数
	private String threadsNum = "0"; // 帖子回复数

	/**
	 * Defaults to 0, which equals NOT_SHOW_HEAD_PIC, so a tap before any decision is made does
	 * nothing.
	 */
	private int jumpDecision; // 代表跳转到哪里的 标志

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getPlateFid() {
		return plateFid;
	}

	public void setPlateFid(String plateFid) {
		this.plateFid = plateFid;
	}

	public String getPostsTid() {
		return postsTid;
	}

	public void setPostsTid(String postsTid) {
		this.postsTid = postsTid;
	}

	public String getWebViewUrl() {
		return webViewUrl;
	}

	public void setWebViewUrl(String webViewUrl) {
		this.webViewUrl = webViewUrl;
	}

	public String getImageTitle() {
		return imageTitle;
	}

	public void setImageTitle(String imageTitle) {
		this.imageTitle = imageTitle;
	}

	/**
	 * 设置jumpDecision标志，代表针对 ListView head view，没有图片 或者 有图片，图片无数据对应值，
	 * 或者图片有数据对应值，进行点击该头图片的 跳转处理
	 */
	public synchronized void makeHeadImageJumpDecision() {

		// No image means no tap target, whatever links are set. The order of precedence is fid,
		// then tid, then URL, so an item with both a fid and a URL jumps to the forum list. An
		// image with no link at all also falls back to NOT_SHOW_HEAD_PIC.
		if (TextUtils.isEmpty(getImageUrl())) {
			this.jumpDecision = NOT_SHOW_HEAD_PIC;
		} else {
			if (!TextUtils.isEmpty(getPlateFid())) {
				this.jumpDecision = JUMP_TO_PLATES_FID;
			} else if (!TextUtils.isEmpty(getPostsTid())) {
				this.jumpDecision = JUMP_TO_POSTS_TID;
			} else if (!TextUtils.isEmpty(getWebViewUrl())) {
				this.jumpDecision = JUMP_TO_WEBVIEW_URL;
			} else {
				this.jumpDecision = NOT_SHOW_HEAD_PIC;
			}
		}

	}

	/**
	 * 获取点击头部图片跳转类型的判定标志
	 * 
	 * @return 返回的标志，0表示不展示头图片，1表示跳转到头布局图所属板块的判定标志，2：跳转到具体某个帖子的判定标志，3：跳转到webview 某个网页的判定标志
	 */
	public synchronized int getJumpDecision() {
		return jumpDecision;
	}

	public String getPlateListTitle() {
		return plateListTitle;
	}

	public void setPlateListTitle(String plateListTitle) {
		this.plateListTitle = plateListTitle;
	}

	public String getTodayNum() {
		return todayNum;
	}

	public void setTodayNum(String todayNum) {
		this.todayNum = todayNum;
	}

	public String getTopicsNum() {
		return topicsNum;
	}

	public void setTopicsNum(String topicsNum) {
		this.topicsNum = topicsNum;
	}

	public String getThreadsNum() {
		return threadsNum;
	}

	public void setThreadsNum(String threadsNum) {
		this.threadsNum = threadsNum;
	}

	/**
	 * 设置plateHeadViewData 信息，用于TopView 对应信息显示
	 * 
	 * @param plateListTitle
	 *            当前版块对应的名称
	 * @param todayNum
	 *            今日数
	 * @param topicsNum
	 *            主题数
	 * @param threadsNum
	 *            回复数
	 */
	public void setHeadViewInfo(String plateListTitle, String todayNum,
			String topicsNum, String threadsNum) {

		// Goes through the single setters, so values are stored as given; a null argument replaces
		// the "" or "0" default.
		setPlateListTitle(plateListTitle);
		setTodayNum(todayNum);
		setTopicsNum(topicsNum);
		setThreadsNum(threadsNum);

	}

	/**
	 * ListView head view 点击处理函数
	 * 
	 * @param context
	 *            跳转到其他页面的上下文
	 * @param currentFid
	 *            当前版块对应的 fid
	 */
	public void headViewClickListener(Context context, String currentFid) {

		switch (jumpDecision) {
		case JUMP_TO_PLATES_FID:
			// currentFid is passed through so that a header pointing to the forum already on
			// screen does not reopen it.
			jumpToPlateListActivity(context, currentFid);
			break;
		case JUMP_TO_POSTS_TID:
			jumpToPostActivity(context);
			break;
		case JUMP_TO_WEBVIEW_URL:
			jumpToWebViewActivity(context);
			break;
		case NOT_SHOW_HEAD_PIC:
			break;
		default:
			break;

		}

	}

	// 跳转到 plateList Activity
	private void jumpToPlateListActivity(Context context,
			String currentFid) {

		// 如果针对当前版块下的 headView，则不加响应
		if (!getPlateFid().equals(currentFid)) {
			// Example: on forum "7" with plateFid "7", nothing starts; with plateFid "9",
			// PlateList opens with fid "9".
			Intent intent = new Intent(context, PlateList.class);
			Bundle bundle = new Bundle();
			bundle.putString("fid", getPlateFid());
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}

	// 跳转到 Post Activity
	private void jumpToPostActivity(Context context) {

		Intent intent = new Intent(context, PostActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("tid", getPostsTid());
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	// 跳转到 WebView
	private void jumpToWebViewActivity(Context context) {

		Intent intent = new Intent(context, WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", getWebViewUrl());
		// Unlike the web-view routes in the other models, this one sends a fixed "flag" value of
		// "picked" and no title.
		bundle.putString("flag", "picked");
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

}
