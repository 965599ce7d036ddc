package io.yunos.bbs.model;

import java.io.Serializable;

/**
 * 版块 主题分类 相关信息
 * 
 */
public class PlateCategoryData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id; // 分类 id，发帖时作为 typeId 传给服务器
	private String name; // 分类 名称

	public PlateCategoryData(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
