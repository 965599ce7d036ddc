/*
 * Holds one thread row for the personal-center lists: PCenterFragment fills it from the server
 * reply, and a click opens PostActivity with its tid and title. Every field stays null until set.
 */
package io.yunos.bbs.model;

/**
 * 个人中心 帖子/收藏 列表中的 帖子 相关信息
 * 
 */
public class ForumPost {

	private String tid; // 帖子 id
	private String title; // 帖子 标题
	private String replies; // 回复数
	private String isTop; // "1" 表示置顶
	private String isDigest; // 非空且不为 "0" 表示精华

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
		this.title = title;
	}

	public String getReplies() {
		return replies;
	}

	public void setReplies(String replies) {
		this.replies = replies;
	}

	public String getIsTop() {
		return isTop;
	}

	public void setIsTop(String isTop) {
		this.isTop = isTop;
	}

	public String getIsDigest() {
		return isDigest;
	}

	public void setIsDigest(String isDigest) {
		this.isDigest = isDigest;
	}

}
