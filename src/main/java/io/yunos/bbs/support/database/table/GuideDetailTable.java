/*
 * Names the guide detail table and its columns as constants; HREF and NODEID map to differently
 * spelled columns.
 */
package io.yunos.bbs.support.database.table;

public class GuideDetailTable {

	public static final String TABLE_NAME = "guide_detail";
	public static final String ID = "id";
	public static final String PID = "pid";
	public static final String TITLE = "title";
	public static final String HREF = "herf";
	public static final String NODEID = "tmsid";
}
