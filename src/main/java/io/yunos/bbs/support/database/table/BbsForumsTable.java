/*
 * Names the forums table and its columns as string constants, so code that builds queries or reads
 * rows can share one spelling of each name. Constant names do not always match the column text,
 * such as THREAD_NUM for threads.
 */
package io.yunos.bbs.support.database.table;

public class BbsForumsTable {
    
    public static final String TABLE_NAME = "bbs_forums";
    
    public static final String FORUMS_ID = "id";
    
    public static final String FORUMS_FID = "fid";
    
    public static final String FORUMS_TITLE = "title";
    
    public static final String FORUMS_ICON = "icon";

    public static final String THREAD_NUM = "threads";

    public static final String TOPIC_NUM = "topics";

    public static final String IMAGE_URL = "image_url";
    
    public static final String IMAGE_TEXT = "image_text";
    
    public static final String HEAD_TID = "head_tid";
    
    public static final String HEAD_URL = "head_url";
    
    public static final String HEAD_FID = "head_fid";
    
    public static final String AUTHORITY = "authority";
    
}
