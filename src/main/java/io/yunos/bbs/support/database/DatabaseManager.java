/*
 * Caches several lists of forum-page data in local SQLite tables and reads them back as model
 * objects. One shared instance, built on first use from a Context, holds a writable and a readable
 * handle obtained from DatabaseHelper. Each public init method replaces the contents of one table,
 * or of the two guide tables, inside a transaction: a private delete method clears the table, then
 * a private insert method adds one row per item. Each public get method calls a private select
 * method that turns every cursor row into a new model object. Guide categories are joined to their
 * details by matching each detail's pid to the category's sort_id.
 */
package io.yunos.bbs.support.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.yunos.bbs.model.AdvertiseData;
import io.yunos.bbs.model.BbsPlateData;
import io.yunos.bbs.model.CasualPhotoData;
import io.yunos.bbs.model.FrecomentData;
import io.yunos.bbs.model.GuideCategoryData;
import io.yunos.bbs.model.GuideDetailData;
import io.yunos.bbs.model.PickedListData;

import java.util.ArrayList;
import java.util.List;

/**
 * Callers can reach this class only through getInstance, because the constructor is private, so
 * every caller shares the same two database handles.
 */
public class DatabaseManager {

    /**
     * Declared volatile so that a thread reading this field outside the lock in getInstance sees a
     * fully built instance once the reference is non-null.
     */
    private static volatile DatabaseManager singleton = null;

    /**
     * All writes go through writableDb inside a transaction. All reads go through readableDb.
     */
    private SQLiteDatabase writableDb = null;
    private SQLiteDatabase readableDb = null;

    private DatabaseManager() {
    }

    /**
     * Uses double-checked locking. The unsynchronized null test keeps later calls free of the
     * lock, and the second test inside the lock stops two threads that both saw null from each
     * building an instance. ctx is used only by the call that creates the instance, and later
     * calls ignore it.
     */
    public static DatabaseManager getInstance(Context ctx) {

        if (singleton == null) {
            synchronized (DatabaseManager.class) {
                if (singleton == null) {
                    // 数据库创建或升级
                    DatabaseHelper helper = DatabaseHelper.getInstance(ctx);
                    DatabaseManager manager = new DatabaseManager();
                    manager.writableDb = helper.getWritableDatabase();
                    manager.readableDb = helper.getReadableDatabase();
                    // Both handles are set on a local object before it is published, so no other
                    // thread can get an instance whose handles are still null.
                    singleton = manager;
                }
            }
        }

        return singleton;
    }

    /********************************
     * 初始化数据库
     ********************************/
    /** 初始化guide_category和guide_detail表 */
    public void initGuideTable(List<GuideCategoryData> listDatas) {

        // A null or empty list returns before any transaction starts, so the guide tables keep
        // their current rows instead of being cleared.
        if ((listDatas == null) || (listDatas.size() <= 0)) {
            return;
        }

        // The delete and every insert share one transaction. If any insert throws, endTransaction
        // runs without setTransactionSuccessful and rolls everything back, so the old rows survive
        // and readers never see a half-filled table.
        writableDb.beginTransaction();

        try {
            // 删除几张表所有数据
            deleteAllGuideDatas();

            for(int i=0; i<listDatas.size(); i++){

                insertGuideCategoryTable(listDatas.get(i));

                if(listDatas.get(i).getChilds() != null && listDatas.get(i).getChilds().size()>0){

                    for(int j=0; j< listDatas.get(i).getChilds().size();j++ ){
                        // Each child must actually be a GuideDetailData, or the cast throws
                        // ClassCastException and rolls back the whole transaction. The row's pid
                        // comes from the child itself, and getGuideDatas later finds children only
                        // where that pid equals the parent's sort id. For example, a category with
                        // sort id "3" gets back only details stored with pid "3".
                        insertGuideDetailTable((GuideDetailData)listDatas.get(i).getChilds().get(j));
                    }

                }

            }

            // This must stay the last statement in the try block, because an exception thrown
            // before it leaves the transaction unmarked, and endTransaction then rolls it back.
            writableDb.setTransactionSuccessful();
        } finally {
            // This call sits in finally so the transaction is always closed, committed if it was
            // marked and rolled back otherwise. Any exception still propagates to the caller.
            writableDb.endTransaction();
        }

    }

    /** 初始化首页界面版块列表 */
    public void initBbsForumsTable(List<BbsPlateData> listDatas) {

        if ((listDatas == null) || (listDatas.size() <= 0)) {
            return;
        }

        writableDb.beginTransaction();

        try {
            // 删除bbs_forums表
            deleteBbsDatas();

            int len = listDatas.size();
            for (int i = 0; i < len; i++) {
                BbsPlateData data = listDatas.get(i);
                // Null elements are skipped rather than stored, so a list [a, null, b] leaves two
                // rows. A list that holds only nulls passes the early return but leaves bbs_forums
                // empty after the delete.
                if (data != null) {
                    insertBbsForumsTable(data);
                }
            }

            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }
    }

    /** 初始化随手拍 */
    public void initCasualPhotoTable(List<CasualPhotoData> listDatas) {

       if ((listDatas == null) || (listDatas.size() <= 0)) {
            return;
        }

        // Uses the same clear-then-fill transaction as the other init methods, so a throw from
        // insertCasualPhotoTable also undoes deleteCasualPhotoDatas.
        writableDb.beginTransaction();

        try {
            // 删除casual_photo表
            deleteCasualPhotoDatas();

            int len = listDatas.size();
            for (int i = 0; i < len; i++) {
                CasualPhotoData data = listDatas.get(i);
                if (data != null) {
                    insertCasualPhotoTable(data);
                }
            }

            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }


    }

    /** 初始化幻灯广告位 */
    public void initPickedAdvTable(List<AdvertiseData> listDatas) {

        if ((listDatas == null) || (listDatas.size() <= 0)) {
            return;
        }

        writableDb.beginTransaction();

        try {
            // 删除picked_adv表
            deletePickedAdvTableDatas();

            int len = listDatas.size();
            for (int i = 0; i < len; i++) {
                AdvertiseData data = listDatas.get(i);
                if (data != null) {
                    // Rows are inserted in list order. getPickedAdvDatas sorts by id, so readers
                    // see this order only if the table assigns ids that increase as rows are
                    // inserted.
                    insertPickedAdvTable(data);
                }
            }

            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }

    }

    /** 初始化Icon数据 */
    public void initPickedIconTable(List<FrecomentData> listDatas) {

        if ((listDatas == null) || (listDatas.size() <= 0)) {
            return;
        }

        writableDb.beginTransaction();

        try {
            // 删除picked_icon表
            deletePickedIconTableDatas();

            int len = listDatas.size();
            for (int i = 0; i < len; i++) {
                FrecomentData data = listDatas.get(i);
                if (data != null) {
                    // As in the other init methods, only non-null items become rows. The order of
                    // the list matters because selectPickedIconTableData reads rows back sorted by
                    // id.
                    insertPickedIconTable(data);
                }
            }

            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }

    }

    /** 初始化活动专题 */
    public void initPickedListTable(List<PickedListData> listDatas) {

        if ((listDatas == null) || (listDatas.size() <= 0)) {
            return;
        }

        writableDb.beginTransaction();

        try {
            // 删除picked_list表
            deletePickedListTableDatas();

            int len = listDatas.size();
            for (int i = 0; i < len; i++) {
                PickedListData data = listDatas.get(i);
                if (data != null) {
                    // Stores whatever getJoinNum returns. selectPickedListTableData reshapes that
                    // value when it reads it back, so a stored value and a value read back can
                    // differ.
                    insertPickedListTable(data);
                }
            }

            writableDb.setTransactionSuccessful();
        } finally {
            writableDb.endTransaction();
        }
    }

    /********************************
     * 插入数据至数据库
     ********************************/
    /** 插入guide_category表 */
    private void insertGuideCategoryTable(GuideCategoryData gcd) {
        // Writes all six columns, but selectCategoryData reads back only name, icon and sort_id,
        // so the three density-specific icons are not restored on objects returned by
        // getGuideDatas.
        String sql = "insert into guide_category(sort_id, name, icon, icon_hdpi, icon_xhdpi, icon_xxhdpi ) values(?, ?, ?, ?, ?, ?)";
        writableDb.execSQL(sql,
                new Object[] { gcd.getSortID(), gcd.getName(), gcd.getIcon(), gcd.gethIcon(), gcd.getXhIcon(), gcd.getXxhIcon() });
    }

    /** 插入guide_detail表 */
    private void insertGuideDetailTable(GuideDetailData gdd) {
        // The arguments are bound in order to pid, title, herf and tmsid. selectDetailData reads
        // herf back into setHref and tmsid back into setNodeId, so renaming a column must be done
        // on both sides.
        String sql = "insert into guide_detail(pid, title, herf, tmsid ) values(?, ?, ?, ?)";
        writableDb.execSQL(sql,
                new Object[] {gdd.getPid(), gdd.getTitle(), gdd.getHref(), gdd.getNodeId() });
    }

    /** 初始化首页界面版块列表 */
    private void insertBbsForumsTable(BbsPlateData bbsData) {
        // The eleven placeholders are bound in array order, so the array must list the getters in
        // exactly the column order above. Swapping two entries would store values in the wrong
        // columns without any error.
        String sql = "insert into bbs_forums(fid, icon, title, authority, head_tid, head_url, head_fid, threads, topics, image_url, image_text ) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        writableDb.execSQL(
        sql,
        new Object[] {
                bbsData.getFid(),
                bbsData.getIcon(),
                bbsData.getTitle(),
                bbsData.getAuthority(),
                bbsData.getHeadTid(),
                bbsData.getHeadUrl(),
                bbsData.getHeadFid(),
                bbsData.getThreads(),
                bbsData.getTopics(),
                bbsData.getImageurl(),
                bbsData.getImageText()
                });
    }

    /** 初始化随手拍 */
    private void insertCasualPhotoTable(CasualPhotoData cpData) {

        // hits is read back with getString in selectCasualPhotoData, so a numeric value stored
        // here comes back as its text form.
        String sql = "insert into casual_photo(tid, url, image, title, author, hits ) values(?, ?, ?, ?, ?, ?)";
        writableDb.execSQL(
                sql,
                new Object[] {
                        cpData.getTid(),
                        cpData.getUrl(),
                        cpData.getImage(),
                        cpData.getTitle(),
                        cpData.getAuthor(),
                        cpData.getHits()
                        });
    }

    /** 初始化幻灯广告位 */
    private void insertPickedAdvTable(AdvertiseData advData) {
        // No value is given for id, so the id that selectPickedAdvTableData sorts on is filled in
        // by the table definition, not by this code.
        String sql = "insert into picked_adv(tid, fid, url, image, title ) values(?, ?, ?, ?, ?)";
        writableDb.execSQL(
                sql,
                new Object[] {
                        advData.getAdvTid(),
                        advData.getAdvFid(),
                        advData.getAdvWebUrl(),
                        advData.getAdvImageUrl(),
                        advData.getAdvTitle()
                        });
    }

    /** 插入Icon数据 */
    private void insertPickedIconTable(FrecomentData recData ) {

        // The column list and the argument array must stay the same length and in the same order.
        // Here the sixth value, getFrcTitle, lands in title.
        String sql = "insert into picked_icon(tid, fid, url, activity, image, title ) values(?, ?, ?, ?, ?, ?)";
        writableDb.execSQL(
                sql,
                new Object[] {
                        recData.getFrcTid(),
                        recData.getFrcFid(),
                        recData.getFrcWebUrl(),
                        recData.getFrcActivityName(),
                        recData.getFrcImageUrl(),
                        recData.getFrcTitle()
                        });
    }

    /** 初始化精彩导购 */
    private void insertPickedListTable(PickedListData plData) {

        // num receives getJoinNum as it is. The read side strips a fixed trailing suffix, so a
        // value stored without that suffix comes back unchanged.
        String sql = "insert into picked_list(tid, fid, image, title, author, num) values(?, ?, ?, ?, ?, ?)";
        writableDb.execSQL(
                sql,
                new Object[] {
                        plData.getItemTid(),
                        plData.getItemFid(),
                        plData.getItemImageUrl(),
                        plData.getTitle(),
                        plData.getAuthor(),
                        plData.getJoinNum()
                        });

    }

    /********************************
     * 从数据库获取数据
     ********************************/
    /** 获取guide分类及其详情数据 */
    public List<GuideCategoryData> getGuideDatas() {
        // Runs one detail query per category after the category query, so N categories cost N + 1
        // queries. Each category's children are replaced by a fresh list, which is empty when no
        // details match.
        List<GuideCategoryData> listGuideDatas = selectCategoryData();
        for (GuideCategoryData guideCategoryData : listGuideDatas) {
            List<GuideDetailData> childDatas = selectDetailData(guideCategoryData.getSortID());
            guideCategoryData.setChilds(childDatas);
        }
        return listGuideDatas;
    }

    /** 获取首页界面版块列表 */
    public List<BbsPlateData> getBbsForumsDatas() {
        // Like every get method here, this returns a new list on each call, empty rather than null
        // when the table has no rows.
        return selectBbsForumsData();
    }

    /** 获取随手拍数据 */
    public List<CasualPhotoData> getCasualPhotoDatas() {
        return selectCasualPhotoData();
    }

    /** 获取幻灯数据 */
    public List<AdvertiseData> getPickedAdvDatas() {
        return selectPickedAdvTableData();
    }

    /** 获取Icon数据 */
    public List<FrecomentData> getPickedIconDatas() {
        return selectPickedIconTableData();
    }

    /** 获取精彩导购 */
    public List<PickedListData> getPickedListDatas() {
        return selectPickedListTableData();
    }

    /********************************
     * 私有，从数据库获取数据
     ********************************/
    /** 获取guide_category数据 */
    private List<GuideCategoryData> selectCategoryData() {
        List<GuideCategoryData> listDatas = new ArrayList<GuideCategoryData>();

        String querySql = "select name, icon, sort_id from guide_category order by sort_id";
        Cursor cursor = null;

        try {
            // rawQuery is called inside the try block while cursor is still null, so the null
            // check in finally also covers a query that throws before any cursor exists.
            cursor = readableDb.rawQuery(querySql, null);
            // moveToFirst returns false on an empty result, which leaves the list empty. Otherwise
            // the do-while loop visits every row exactly once.
            if (cursor.moveToFirst()) {
                do {
                    GuideCategoryData gcData = new GuideCategoryData();
                    gcData.setName(cursor
                            .getString(cursor.getColumnIndex("name")));
                    gcData.setIcon(cursor
                            .getString(cursor.getColumnIndex("icon")));
                    // sort_id is read as text and later passed as the bound pid argument in
                    // selectDetailData.
                    gcData.setSortID(cursor.getString(cursor
                            .getColumnIndex("sort_id")));
                    listDatas.add(gcData);
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return listDatas;
    }

    /** 获取指定分类下的guide_detail数据 */
    private List<GuideDetailData> selectDetailData(String pid) {
        List<GuideDetailData> listDetailsData = new ArrayList<GuideDetailData>();

        String querySql = "select herf, title, tmsid from guide_detail where pid = ?";
        Cursor cursor = null;

        try {
            // Rows are selected only by the bound pid, and with no order by clause the order of
            // the details is whatever SQLite returns.
            cursor = readableDb.rawQuery(querySql, new String[]{pid});
            if (cursor.moveToFirst()) {
                do {
                    GuideDetailData gdData = new GuideDetailData();
                    gdData.setHref(cursor
                            .getString(cursor.getColumnIndex("herf")));
                    // pid is copied from the argument rather than from the row. The two are equal
                    // because the where clause matched on it.
                    gdData.setPid(pid);
                    gdData.setTitle(cursor
                            .getString(cursor.getColumnIndex("title")));
                    gdData.setNodeId(cursor.getString(cursor.getColumnIndex("tmsid")));
                    listDetailsData.add(gdData);
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return listDetailsData;
    }

    /** 获取首页界面版块列表 */
    private List<BbsPlateData> selectBbsForumsData() {
        List<BbsPlateData> listBbsPlateData = new ArrayList<BbsPlateData>();

        // There is no order by clause, so forum rows come back in whatever order SQLite scans
        // them, which is not necessarily insertion order.
        String querySql = "select fid, topics, icon, title, authority, head_fid, head_tid, image_text, head_url, threads, image_url  from bbs_forums";
        Cursor cursor = null;

        try {
            cursor = readableDb.rawQuery(querySql, null);
            if (cursor.moveToFirst()) {
                do {
                    BbsPlateData data = new BbsPlateData();
                    data.setFid(cursor.getString(cursor.getColumnIndex("fid")));
                    data.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                    data.setTitle(cursor
                            .getString(cursor.getColumnIndex("title")));
                    // authority is read as text and then parsed, so a stored 2 becomes "2" and
                    // then 2. A null or non-numeric value makes parseInt throw
                    // NumberFormatException, which aborts the whole read, though finally still
                    // closes the cursor.
                    data.setAuthority(Integer.parseInt(cursor
                            .getString(cursor.getColumnIndex("authority"))));
                    data.setHeadFid(cursor.getString(cursor
                            .getColumnIndex("head_fid")));
                    data.setHeadTid(cursor.getString(cursor
                            .getColumnIndex("head_tid")));
                    data.setImageText(cursor.getString(cursor
                            .getColumnIndex("image_text")));
                    data.setHeadUrl(cursor.getString(cursor
                            .getColumnIndex("head_url")));
                    data.setTopics(cursor.getString(cursor
                            .getColumnIndex("topics")));
                    data.setThreads(cursor.getString(cursor
                            .getColumnIndex("threads")));
                    data.setImageurl(cursor.getString(cursor
                            .getColumnIndex("image_url")));
                    listBbsPlateData.add(data);
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return listBbsPlateData;
    }

    /** 获取随手拍数据 */
    private List<CasualPhotoData> selectCasualPhotoData() {
        List<CasualPhotoData> listCPData = new ArrayList<CasualPhotoData>();

        // Like bbs_forums, this table is read without an order by clause.
        String querySql = "select tid, url, image, title, author, hits from casual_photo";
        Cursor cursor = null;

        try {
            cursor = readableDb.rawQuery(querySql, null);
            if (cursor.moveToFirst()) {
                do {
                    CasualPhotoData cpData = new CasualPhotoData();
                    cpData.setTid(cursor.getString(cursor.getColumnIndex("tid")));
                    cpData.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    cpData.setImage(cursor.getString(cursor
                            .getColumnIndex("image")));
                    cpData.setTitle(cursor.getString(cursor
                            .getColumnIndex("title")));
                    cpData.setAuthor(cursor.getString(cursor
                            .getColumnIndex("author")));
                    cpData.setHits(cursor.getString(cursor
                            .getColumnIndex("hits")));
                    listCPData.add(cpData);
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return listCPData;
    }

    /** 获取幻灯数据 */
    private List<AdvertiseData> selectPickedAdvTableData() {
        List<AdvertiseData> listAdvData = new ArrayList<AdvertiseData>();

        // Sorts by id, a column the insert never sets.
        String querySql = "select tid, fid, url, image, title from picked_adv order by id";
        Cursor cursor = null;

        try {
            cursor = readableDb.rawQuery(querySql, null);
            if (cursor.moveToFirst()) {
                do {
                    AdvertiseData advData = new AdvertiseData();
                    advData.setAdvTid(cursor.getString(cursor
                            .getColumnIndex("tid")));
                    advData.setAdvFid(cursor.getString(cursor
                            .getColumnIndex("fid")));
                    advData.setAdvWebUrl(cursor.getString(cursor
                            .getColumnIndex("url")));
                    advData.setAdvImageUrl(cursor.getString(cursor
                            .getColumnIndex("image")));
                    advData.setAdvTitle(cursor.getString(cursor
                            .getColumnIndex("title")));
                    listAdvData.add(advData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return listAdvData;
    }

    /** 获取Icon数据 */
    private List<FrecomentData> selectPickedIconTableData() {
        List<FrecomentData> listIconData = new ArrayList<FrecomentData>();

        String querySql = "select tid, fid, url, activity, image, title from picked_icon order by id";
        Cursor cursor = null;

        try {
            cursor = readableDb.rawQuery(querySql, null);
            if (cursor.moveToFirst()) {
                do {
                    FrecomentData freData = new FrecomentData();
                    freData.setFrcTid(cursor.getString(cursor
                            .getColumnIndex("tid")));
                    freData.setFrcFid(cursor.getString(cursor
                            .getColumnIndex("fid")));
                    freData.setFrcWebUrl(cursor.getString(cursor
                            .getColumnIndex("url")));
                    freData.setFrcActivityName(cursor.getString(cursor
                            .getColumnIndex("activity")));
                    freData.setFrcImageUrl(cursor.getString(cursor
                            .getColumnIndex("image")));
                    freData.setFrcTitle(cursor.getString(cursor
                            .getColumnIndex("title")));
                    listIconData.add(freData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return listIconData;
    }

    /** 获取精彩导购 */
    private List<PickedListData> selectPickedListTableData() {
        List<PickedListData> listPickedData = new ArrayList<PickedListData>();

        String querySql = "select tid, fid, image, title, num, author from picked_list order by id";
        Cursor cursor = null;

        try {
            cursor = readableDb.rawQuery(querySql, null);
            if (cursor.moveToFirst()) {
                do {
                    PickedListData pcData = new PickedListData();
                    pcData.setItemTid(cursor.getString(cursor
                            .getColumnIndex("tid")));
                    pcData.setItemFid(cursor.getString(cursor
                            .getColumnIndex("fid")));
                    pcData.setItemImageUrl(cursor.getString(cursor
                            .getColumnIndex("image")));
                    pcData.setTitle(cursor.getString(cursor
                            .getColumnIndex("title")));
                    // num holds the shown text with its suffix; give setJoinNum back the bare count
                    String num = cursor.getString(cursor.getColumnIndex("num"));
                    // A null or empty num becomes null. Otherwise replaceFirst treats its first
                    // argument as a regex, and its $ anchors the match to the end, so the suffix
                    // is removed only where it ends the text. For example, "12" followed by the
                    // suffix yields "12", while text that lacks the suffix is returned unchanged.
                    pcData.setJoinNum(num == null || num.isEmpty() ? null : num.replaceFirst("人参与$", ""));
                    pcData.setAuthor(cursor.getString(cursor
                            .getColumnIndex("author")));

                    listPickedData.add(pcData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return listPickedData;
    }

    /*********************************
     * 清空表数据
     ********************************/
    /** 清空guide_category和guide_detail表 */
    private void deleteAllGuideDatas() {
        // Both guide tables are cleared together, so no detail row can be left pointing at a
        // category that initGuideTable did not insert again. This runs only inside that method's
        // transaction.
        writableDb.execSQL("delete from guide_category");
        writableDb.execSQL("delete from guide_detail");
    }

    /********************************
     * 数据库数据操作
     ********************************/
    /** 删除bbs表所有数据 */
    private void deleteBbsDatas() {

        // Runs inside the transaction of initBbsForumsTable, so this delete is undone if a later
        // insert fails.
        writableDb.execSQL("delete from bbs_forums");

    }

    /** 删除casual photo表所有数据 */
    private void deleteCasualPhotoDatas() {

        writableDb.execSQL("delete from casual_photo");

    }

    /** 删除picked_adv表所有数据 */
    private void deletePickedAdvTableDatas() {

        writableDb.execSQL("delete from picked_adv");

    }

    /** 删除picked_icon表所有数据 */
    private void deletePickedIconTableDatas() {

        writableDb.execSQL("delete from picked_icon");

    }

    /** 删除picked_list表所有数据 */
    private void deletePickedListTableDatas() {

        // Like the other delete methods, this is called only from its init method after
        // beginTransaction, so the rows it removes return if that transaction rolls back.
        writableDb.execSQL("delete from picked_list");

    }

}
