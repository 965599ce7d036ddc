/*
 * Holds one thread row: id, title, author, a count string and an int flag matching TOP_FLAG or
 * DIGEST_FLAG. The title, author and num setters store "" for null or empty input, so those
 * getters never return null after their setter runs.
 */
package io.yunos.bbs.model;

import android.text.TextUtils;

/**
 * 帖子 相关信息
 * 
 */
public class PostsData {

	public static final int TOP_FLAG = 1;
	public static final int DIGEST_FLAG = 2;
	
	private String tid;
	private String title;
	private String author;
	private String num;
	/**
	 * Holds a single value, so a thread is marked as top or digest but not both; 0 matches
	 * neither.
	 */
	private int flag; // TOP_FLAG：1 置顶标志，DIGEST_FLAG：2 加精标志


	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = TextUtils.isEmpty(title)? "" : title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = TextUtils.isEmpty(author)? "" : author;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = TextUtils.isEmpty(num)? "" : num;
	}

	public int getFlag() {
		return flag;
	}
	
	public void   setFlag(int flag) {
		this.flag = flag;
	}

}
