/*
 * Checks two groups of rules with Robolectric: which screen a tap on a picked-page icon, banner or
 * list row starts, and how DatabaseManager's cache tables handle failed, empty and partly null
 * refreshes and the values they store. The click tests change one target field at a time on a
 * model. After every click they pop the started intent through assertOpened, so each click must be
 * checked before the next one.
 */
package io.yunos.bbs;

import android.app.Activity;
import android.content.Intent;

import io.yunos.bbs.model.AdvertiseData;
import io.yunos.bbs.model.CasualPhotoData;
import io.yunos.bbs.model.FrecomentData;
import io.yunos.bbs.model.GuideCategoryData;
import io.yunos.bbs.model.GuideDetailData;
import io.yunos.bbs.model.PickedListData;
import io.yunos.bbs.picked.NewerGuideActivity;
import io.yunos.bbs.support.database.DatabaseManager;
import io.yunos.bbs.ui.forum.ForumsActivity;
import io.yunos.bbs.ui.forum.PlateList;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.WebViewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The picked page's click targets and the cache's refresh rules. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseAndModelRulesTest extends AppTestSupport {

    @Test
    public void iconOpensTheKindOfItsLastNonEmptyTarget() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        FrecomentData icon = new FrecomentData();
        icon.layoutClickListener(from);
        assertNull(shadowOf(from).getNextStartedActivity());

        // With fid "47", the activity name picks the screen: "bankuai" opens ForumsActivity,
        // "xinshouyindao" opens NewerGuideActivity, and "huodong" starts nothing.
        icon.setFrcFid("47");
        icon.setFrcActivityName("bankuai");
        icon.layoutClickListener(from);
        assertOpened(from, ForumsActivity.class, null, null);
        icon.setFrcActivityName("xinshouyindao");
        icon.layoutClickListener(from);
        assertOpened(from, NewerGuideActivity.class, null, null);
        icon.setFrcActivityName("huodong");
        icon.layoutClickListener(from);
        assertNull(shadowOf(from).getNextStartedActivity());

        // A tid overrides the activity name, and the empty web URL counts as unset.
        icon.setFrcTid("1001");
        icon.setFrcWebUrl("");
        icon.layoutClickListener(from);
        assertOpened(from, PostActivity.class, "tid", "1001");
        // A non-empty web URL beats the tid and passes its title along as the "title" extra.
        icon.setFrcWebUrl("http://m.forum.example/page/phone-club.html");
        icon.setFrcTitle("我的手机");
        icon.layoutClickListener(from);
        assertEquals("我的手机", assertOpened(from, WebViewActivity.class, "url",
                "http://m.forum.example/page/phone-club.html").getStringExtra("title"));
        // Changing fid from "47" to "2" makes the fid win over all the other targets.
        icon.setFrcFid("2");
        icon.layoutClickListener(from);
        assertOpened(from, PlateList.class, "fid", "2");
    }

    @Test
    public void bannerAndListRowOpenTheKindOfTheirLastNonEmptyTarget() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AdvertiseData banner = new AdvertiseData();
        banner.itemClickListener(from);
        assertNull(shadowOf(from).getNextStartedActivity());
        banner.setAdvTid("1001");
        banner.setAdvWebUrl("http://m.forum.example/page/phone-club.html");
        banner.setAdvTitle("手机俱乐部");
        banner.itemClickListener(from);
        assertEquals("手机俱乐部", assertOpened(from, WebViewActivity.class, "url",
                "http://m.forum.example/page/phone-club.html").getStringExtra("title"));
        // For the banner, fid "47" opens PlateList even though the web URL is still set.
        banner.setAdvFid("47");
        banner.setAdvTid(null);
        banner.itemClickListener(from);
        assertOpened(from, PlateList.class, "fid", "47");

        PickedListData row = new PickedListData();
        row.itemClickListener(from);
        assertNull(shadowOf(from).getNextStartedActivity());
        // The row's empty fid is ignored, so the tid opens the post until the fid is filled.
        row.setItemTid("1006");
        row.setItemFid("");
        row.itemClickListener(from);
        assertOpened(from, PostActivity.class, "tid", "1006");
        row.setItemFid("47");
        row.itemClickListener(from);
        assertOpened(from, PlateList.class, "fid", "47");
    }

    @Test
    public void failedOrEmptyRefreshKeepsTheCachedRows() {
        DatabaseManager db = DatabaseManager.getInstance(context());
        db.initGuideTable(Collections.singletonList(category("1", "基础操作", "如何注册账号")));
        try {
            // A null element throws, and the category ahead of it in the list is not kept: the
            // checks below find only the first call's row.
            db.initGuideTable(Arrays.asList(category("2", "常见问题", "如何修改密码"), null));
            fail("a null category should fail the refresh");
        } catch (NullPointerException expected) {
            // the whole refresh rolls back
        }
        // Empty and null lists leave the table as it was rather than clearing it.
        db.initGuideTable(new ArrayList<GuideCategoryData>());
        db.initGuideTable(null);
        List<GuideCategoryData> kept = db.getGuideDatas();
        assertEquals(1, kept.size());
        assertEquals("基础操作", kept.get(0).getName());
        assertEquals("如何注册账号", kept.get(0).getChilds().get(0).getTitle());

        CasualPhotoData photo = new CasualPhotoData();
        photo.setTid("1006");
        // Unlike the guide table, this table skips a null photo without an exception and keeps
        // exactly the one real row.
        db.initCasualPhotoTable(Arrays.asList(photo, null));
        assertEquals("1006", db.getCasualPhotoDatas().get(0).getTid());
        assertEquals(1, db.getCasualPhotoDatas().size());
    }

    @Test
    public void pickedListCacheGivesBackTheShownCounts() {
        DatabaseManager db = DatabaseManager.getInstance(context());
        PickedListData counted = new PickedListData();
        counted.setItemTid("1001");
        counted.setJoinNum("25");
        PickedListData uncounted = new PickedListData();
        uncounted.setItemTid("1006");
        uncounted.setJoinNum(null);
        db.initPickedListTable(Arrays.asList(counted, uncounted));
        List<PickedListData> cached = db.getPickedListDatas();
        // joinNum is read back formatted: "25" comes back as "25人参与" and a null count as the empty
        // string, with rows kept in insertion order.
        assertEquals("25人参与", cached.get(0).getJoinNum());
        assertEquals("", cached.get(1).getJoinNum());
    }

    /**
     * The child's pid equals the category's sort id, which ties the child to its parent; the child
     * list is a mutable ArrayList.
     */
    private static GuideCategoryData category(String sortId, String name, String childTitle) {
        GuideDetailData child = new GuideDetailData();
        child.setPid(sortId);
        child.setTitle(childTitle);
        GuideCategoryData category = new GuideCategoryData();
        category.setSortID(sortId);
        category.setName(name);
        category.setChilds(new ArrayList<GuideDetailData>(Collections.singletonList(child)));
        return category;
    }

    /**
     * Pops the next started intent and checks its class, plus that string extra when key is
     * non-null; it returns the intent for further checks. If nothing was started, getComponent
     * throws NullPointerException here.
     */
    private static Intent assertOpened(Activity from, Class<?> screen, String key, String value) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (key != null) {
            assertEquals(value, intent.getStringExtra(key));
        }
        return intent;
    }
}
