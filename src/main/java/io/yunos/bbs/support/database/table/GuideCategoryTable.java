/*
 * Names the guide category table and its columns as constants: a plain icon column, one icon
 * column per screen density, and a sort id.
 */
package io.yunos.bbs.support.database.table;

public class GuideCategoryTable {

	public static final String TABLE_NAME = "guide_category";
	public static final String CID = "cid";
	public static final String NAME = "name";
	public static final String ICON = "icon";
	public static final String ICON_HDPI = "icon_hdpi";
	public static final String ICON_XHDPI = "icon_xhdpi";
	public static final String ICON_XXHDPI = "icon_xxhdpi";
	public static final String SORT_ID = "sort_id";
}
