package io.yunos.bbs.model;

/**
 * 随手拍 帖子 相关信息
 * 
 */
public class CasualPhotoData {

	/**
	 * Every field starts as "" and a null passed to a setter is stored as "", so the getters never
	 * return null and two items can be compared field by field with equals.
	 */
	private String tid = ""; // 帖子 id
	private String url = ""; // 帖子 链接
	private String image = ""; // 图片 url
	private String title = ""; // 帖子 标题
	private String author = ""; // 作者
	private String hits = ""; // 点击数

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid == null ? "" : tid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url == null ? "" : url;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image == null ? "" : image;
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

	public String getHits() {
		return hits;
	}

	public void setHits(String hits) {
		this.hits = hits == null ? "" : hits;
	}

}
