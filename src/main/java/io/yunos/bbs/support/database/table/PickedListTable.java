/*
 * Names the picked list table and its columns as string constants; JOINNUM maps to the column num,
 * so refer to columns only through these constants.
 */
package io.yunos.bbs.support.database.table;

public class PickedListTable {
    
    public static final String TABLE_NAME = "picked_list";

    
    public static final String ID = "id";

    public static final String TID = "tid";

    public static final String FID = "fid";
    public static final String TITLE = "title";

    public static final String AUTHOR = "author";

    public static final String JOINNUM = "num";
    
    public static final String IMAGE = "image";
}
