package io.yunos.bbs.model;

/**
 * 新手引导 分类下的 条目 相关信息
 * 
 */
public class GuideDetailData {

	/**
	 * Every field starts as "" and a null passed to a setter is stored as "", so the getters never
	 * return null.
	 */
	private String pid = ""; // 所属分类的 sortID
	private String title = ""; // 条目 标题
	private String href = ""; // 条目 网页链接
	private String nodeId = ""; // 条目 节点 id

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid == null ? "" : pid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href == null ? "" : href;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId == null ? "" : nodeId;
	}

}
