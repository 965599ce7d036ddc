package io.yunos.bbs.model;

/**
 * 论坛 版块 相关信息
 * 
 */
public class BbsPlateData {

	/**
	 * Every string field starts as "" and a null passed to a setter is stored as "", so the getters
	 * never return null and a cached plate can be compared with a fetched one field by field.
	 */
	private String fid = ""; // 版块 id
	private String icon = ""; // 版块 图标 url
	private String title = ""; // 版块 名称
	private int authority; // 版块 权限
	private String headTid = ""; // 头图片所属帖子 tid，没有则为""
	private String headUrl = ""; // 头图片对应的链接，没有则为""
	private String headFid = ""; // 头图片所属版块 fid，没有则为""
	private String threads = ""; // 回复数
	private String topics = ""; // 主题数
	private String imageurl = ""; // 头图片 url，没有则为""
	private String imageText = ""; // 头图片 标题

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid == null ? "" : fid;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon == null ? "" : icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	public int getAuthority() {
		return authority;
	}

	public void setAuthority(int authority) {
		this.authority = authority;
	}

	public String getHeadTid() {
		return headTid;
	}

	public void setHeadTid(String headTid) {
		this.headTid = headTid == null ? "" : headTid;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl == null ? "" : headUrl;
	}

	public String getHeadFid() {
		return headFid;
	}

	public void setHeadFid(String headFid) {
		this.headFid = headFid == null ? "" : headFid;
	}

	public String getThreads() {
		return threads;
	}

	public void setThreads(String threads) {
		this.threads = threads == null ? "" : threads;
	}

	public String getTopics() {
		return topics;
	}

	public void setTopics(String topics) {
		this.topics = topics == null ? "" : topics;
	}

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl == null ? "" : imageurl;
	}

	public String getImageText() {
		return imageText;
	}

	public void setImageText(String imageText) {
		this.imageText = imageText == null ? "" : imageText;
	}

}
