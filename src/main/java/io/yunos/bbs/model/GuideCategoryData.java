package io.yunos.bbs.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手引导 分类 相关信息
 * 
 */
public class GuideCategoryData {

	/**
	 * String fields start as "" and a null passed to a setter is stored as "", so the getters
	 * never return null.
	 */
	private String sortID = ""; // 分类序号，与其下 GuideDetailData 的 pid 相同
	private String name = ""; // 分类 名称
	private String icon = ""; // 按屏幕密度选出的 图标 url
	private String hIcon = ""; // hdpi 图标 url
	private String xhIcon = ""; // xhdpi 图标 url
	private String xxhIcon = ""; // xxhdpi 图标 url
	/**
	 * Starts as an empty list. setChilds keeps the given list itself, null included.
	 */
	private List<GuideDetailData> childs = new ArrayList<GuideDetailData>();

	public String getSortID() {
		return sortID;
	}

	public void setSortID(String sortID) {
		this.sortID = sortID == null ? "" : sortID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon == null ? "" : icon;
	}

	public String gethIcon() {
		return hIcon;
	}

	public void sethIcon(String hIcon) {
		this.hIcon = hIcon == null ? "" : hIcon;
	}

	public String getXhIcon() {
		return xhIcon;
	}

	public void setXhIcon(String xhIcon) {
		this.xhIcon = xhIcon == null ? "" : xhIcon;
	}

	public String getXxhIcon() {
		return xxhIcon;
	}

	public void setXxhIcon(String xxhIcon) {
		this.xxhIcon = xxhIcon == null ? "" : xxhIcon;
	}

	public List<GuideDetailData> getChilds() {
		return childs;
	}

	public void setChilds(List<GuideDetailData> childs) {
		this.childs = childs;
	}

}
