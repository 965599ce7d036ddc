/*
 * Tests the agreement start screen and MainActivity's picked, hot and casual-photo pages against
 * the local forum server. Activities are built with Robolectric controllers and destroyed at the
 * end of each test, and waitFor polls until background fetches reach the views. Helpers unwrap the
 * pull-to-refresh lists, render each data row as a list of its texts, read the four icon labels,
 * read a page's first-entry flag, check and return the next started activity, post as a second
 * user bob, and synthesise a pull gesture. Cache tests run MainActivity twice: the first run fills
 * the database and clears the first-entry flags, so the second shows the cached rows until a pull
 * refreshes them.
 */
package io.yunos.bbs.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.yunos.bbs.AppTestSupport;
import io.yunos.bbs.DummyActivity;
import io.yunos.bbs.R;
import io.yunos.bbs.picked.NewerGuideActivity;
import io.yunos.bbs.support.database.DatabaseManager;
import io.yunos.bbs.ui.forum.ForumsActivity;
import io.yunos.bbs.ui.forum.PlateList;
import io.yunos.bbs.ui.main.MainActivity;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.WebViewActivity;
import io.yunos.bbs.utils.HttpUtils;
import io.yunos.bbs.widget.AdvGallery;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ForumServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (agreement) and the main screen's picked, hot and casual-photo pages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    /**
     * Opened by both the banner's third item and the second icon.
     */
    private static final String PHONE_CLUB = "http://m.forum.example/page/phone-club.html?from=picked";

    @Test
    public void refusedAgreementAsksAgainAndAnAgreedOneIsNotAskedLater() {
        // The first start shows the agreement; refusing finishes the screen and opens nothing.
        DummyActivity first = Robolectric.buildActivity(DummyActivity.class).setup().get();
        first.findViewById(R.id.cta_no_button).performClick();
        assertTrue(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());

        DummyActivity second = Robolectric.buildActivity(DummyActivity.class).setup().get();
        second.findViewById(R.id.cta_yes_button).performClick();
        // Agreeing stores AGREE true in the ChinaTADialog prefs and opens the main screen.
        assertTrue(context().getSharedPreferences("ChinaTADialog", Context.MODE_PRIVATE).getBoolean("AGREE", false));
        assertOpened(second, MainActivity.class, null, null);

        // With AGREE stored, a later start shows no agreement buttons, finishes and goes straight
        // to the main screen.
        DummyActivity later = Robolectric.buildActivity(DummyActivity.class).setup().get();
        assertNull(later.findViewById(R.id.cta_yes_button));
        assertTrue(later.isFinishing());
        assertOpened(later, MainActivity.class, null, null);
    }

    @Test
    public void pickedPageFetchesCachesShowsTheCacheLaterAndRefreshes() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView list = list(first.get(), R.id.picked_list_listview);
        // Each row renders as title, author and participant count.
        final List<String> expected = Arrays.asList(
                "[论坛公告：新版客户端发布, admin, 25人参与]", "[夕阳下的海边, alice, 1人参与]",
                "[系统更新说明, admin, 8人参与]", "[回复可见：主题资源下载, alice, 1人参与]",
                "[怎么设置来电铃声？, val, 2人参与]");
        waitFor("the picked rows with authors and reply counts", () -> rows(list).equals(expected));
        final TextView bannerTitle = (TextView) first.get().findViewById(R.id.picked_advs_title);
        final RadioGroup marks = (RadioGroup) first.get().findViewById(R.id.picked_advs_gallery_mark);
        // The banner shows three items with one mark each; mark ids follow positions, so 0 is
        // checked first and 1 after the timer moves.
        waitFor("the banner's first title", () -> "新版客户端发布".equals(bannerTitle.getText().toString()));
        assertEquals(3, marks.getChildCount());
        assertEquals(0, marks.getCheckedRadioButtonId());
        // Labels of the four icons below the banner.
        assertEquals("[全部版块, 我的手机, 新手引导, 随手拍]", icons(first.get()).toString());
        waitFor("the banner timer's move", () -> "随手拍活动".equals(bannerTitle.getText().toString())
                && marks.getCheckedRadioButtonId() == 1);

        final DatabaseManager db = DatabaseManager.getInstance(context());
        // Done once all three caches are written (5 rows, 3 banner items, 4 icons) and the three
        // first-entry flags cleared; the next start then reads from the database.
        waitFor("the three caches", () -> db.getPickedListDatas().size() == 5 && db.getPickedAdvDatas().size() == 3
                && db.getPickedIconDatas().size() == 4 && !firstEntry("first_into_picked_listview")
                && !firstEntry("first_into_picked_adv_banner") && !firstEntry("first_into_picked_recomment"));
        first.pause().stop().destroy();

        // bob's reply to thread 1006 raises its participant count on the server; the cached rows
        // must still show the old count until a pull.
        post("http://m.forum.example/reply/reply_2_1_6.do", "tid", "1006", "content", "又一个回复");
        ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView cached = list(later.get(), R.id.picked_list_listview);
        waitFor("the cached rows", () -> rows(cached).equals(expected));
        assertEquals("[全部版块, 我的手机, 新手引导, 随手拍]", icons(later.get()).toString());
        final TextView cachedTitle = (TextView) later.get().findViewById(R.id.picked_advs_title);
        waitFor("the cached banner", () -> "新版客户端发布".equals(cachedTitle.getText().toString()));

        // Pulling down refetches, and the second row then shows 2.
        pull(later.get(), R.id.picked_list_listview, true);
        waitFor("the refreshed reply count", () -> rows(cached).get(1).equals("[夕阳下的海边, alice, 2人参与]"));
        later.pause().stop().destroy();
    }

    @Test
    public void pickedPageTapsOpenWhatTheirDataNames() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        final ListView list = list(main, R.id.picked_list_listview);
        waitFor("the picked page", () -> rows(list).size() == 5 && icons(main).get(3).length() > 0);

        // Skips the header views; data position 1 is the second row, thread 1006.
        int rowPosition = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getAdapter().getView(rowPosition, null, list), rowPosition, rowPosition);
        assertOpened(main, PostActivity.class, "tid", "1006");

        AdvGallery banner = (AdvGallery) main.findViewById(R.id.picked_advs_gallery);
        // Clicking the shown banner item opens its thread; the next two positions open a board and
        // a web page, clicked with a null view since only the position is used.
        int shown = banner.getSelectedItemPosition();
        banner.performItemClick(banner.getSelectedView(), shown, shown);
        assertOpened(main, PostActivity.class, "tid", "1001");
        banner.performItemClick(null, shown + 1, shown + 1);
        assertOpened(main, PlateList.class, "fid", "47");
        banner.performItemClick(null, shown + 2, shown + 2);
        assertOpened(main, WebViewActivity.class, "url", PHONE_CLUB);

        // Each icon opens its own target, in the same order as the labels.
        main.findViewById(R.id.picked_first_icon_layout).performClick();
        assertOpened(main, ForumsActivity.class, null, null);
        main.findViewById(R.id.picked_second_icon_layout).performClick();
        assertOpened(main, WebViewActivity.class, "url", PHONE_CLUB);
        main.findViewById(R.id.picked_third_icon_layout).performClick();
        assertOpened(main, NewerGuideActivity.class, null, null);
        main.findViewById(R.id.picked_fourth_icon_layout).performClick();
        assertOpened(main, PlateList.class, "fid", "47");
        controller.pause().stop().destroy();
    }

    @Test
    public void pickedPageWithoutAPhoneEntryShowsTheOtherIcons() throws Exception {
        // Copies the seed data without its phones icon lines, points the forum.data property at
        // the copy and resets the server, so the second icon label is empty while the others stay.
        Path seed = Files.createTempFile("forum-data", ".txt");
        List<String> lines = Files.readAllLines(Paths.get("stubs", "server", "forum-data.txt"));
        lines.removeIf(line -> line.startsWith("icon\tphones"));
        Files.write(seed, lines);
        System.setProperty("forum.data", seed.toString());
        try {
            ForumServer.reset();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            waitFor("the icons", () -> icons(controller.get()).toString().equals("[全部版块, , 新手引导, 随手拍]"));
            controller.pause().stop().destroy();
        } finally {
            System.clearProperty("forum.data");
            Files.delete(seed);
        }
    }

    @Test
    public void hotThreadsPageRefreshLoadMoreAndOpen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        final ListView list = list(main, R.id.hot_listview);
        // The first hot page holds 20 rows, ordered by reply count.
        waitFor("the first hot page", () -> rows(list).size() == 20);
        assertEquals("[论坛公告：新版客户端发布, admin, 回复 , 25]", rows(list).get(0));
        assertEquals("[系统更新说明, admin, 回复 , 8]", rows(list).get(1));

        // A reply to 1009 takes its count from 8 to 9, visible only after the pull.
        post("http://m.forum.example/reply/reply_2_1_6.do", "tid", "1009", "content", "第九个回复");
        pull(main, R.id.hot_listview, true);
        waitFor("the refreshed page", () -> rows(list).get(1).equals("[系统更新说明, admin, 回复 , 9]"));

        // Pulling up at the end loads page 2, for 40 rows.
        pull(main, R.id.hot_listview, false);
        waitFor("the second page", () -> rows(list).size() == 40);
        // Tries pages 3 to 7 until a toast appears; each wait ends when rows grow or a toast
        // shows, and the last must be the no-more-data toast.
        for (int page = 3; page < 8 && ShadowToast.getTextOfLatestToast() == null; page++) {
            final int before = rows(list).size();
            pull(main, R.id.hot_listview, false);
            waitFor("another page or the end", () -> rows(list).size() > before || ShadowToast.getTextOfLatestToast() != null);
        }
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());

        // Header count is the first data position, thread 1001; its page shows the reply bar with
        // 25.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent post = assertOpened(main, PostActivity.class, "tid", "1001");
        TextView bar = (TextView) Robolectric.buildActivity(PostActivity.class, post).setup().get()
                .findViewById(R.id.post_reply_detail_info);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("25", bar.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void hotThreadsOfflineShowTheErrorPageWhoseRefreshReloads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later; a null active network means offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        WebView error = (WebView) main.findViewById(R.id.hot_error_webview);
        // Offline, the hot page shows the bundled error page in place of the list.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.hot_listview).getVisibility());
        assertEquals("file:///android_asset/error.html", shadowOf(error).getLastLoadedUrl());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Invokes the error page's "Android" JavaScript refresh as the page's script would;
        // setAccessible lets the call through even if the interface class is not public.
        Object android = shadowOf(error).getJavascriptInterface("Android");
        Method refresh = android.getClass().getMethod("refresh");
        refresh.setAccessible(true);
        refresh.invoke(android);
        final ListView list = list(main, R.id.hot_listview);
        // Back online, the refresh loads 20 rows and swaps the list back in.
        waitFor("the hot list after refresh", () -> rows(list).size() == 20);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.hot_listview).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void casualPhotosFetchCacheRefreshOpenShareAndPostOffline() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView list = list(first.get(), R.id.casual_photo_listview);
        final List<String> seeded = Arrays.asList("[街角的咖啡馆, bob, 浏览 , 215, 分享]",
                "[楼下的花开了, test, 浏览 , 42, 分享]", "[夕阳下的海边, alice, 浏览 , 340, 分享]");
        waitFor("the casual photos", () -> rows(list).equals(seeded));
        final DatabaseManager db = DatabaseManager.getInstance(context());
        // The photo cache holds 3 entries and the first-entry flag is cleared.
        waitFor("the photo cache", () -> db.getCasualPhotoDatas().size() == 3 && !firstEntry("first_into_photo"));
        first.pause().stop().destroy();

        // bob publishes a photo thread in board 47; its returned tid is what the new row must
        // open.
        String tid = new JSONObject(post("http://m.bbs.example/thread/publish_2_1_5.do", "fid", "47", "title", "新拍的自行车",
                "content", "车棚里的。", "attUrls", "http://m.forum.example/img/photo-bike.png"))
                .getJSONObject("data").getString("tid");
        ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = later.get();
        final ListView cached = list(main, R.id.casual_photo_listview);
        waitFor("the cached photos", () -> rows(cached).equals(seeded));
        // Only the pull shows the new thread, first, with 0 views.
        pull(main, R.id.casual_photo_listview, true);
        waitFor("the refreshed photos", () -> rows(cached).size() == 4);
        assertEquals("[新拍的自行车, bob, 浏览 , 0, 分享]", rows(cached).get(0));

        // Builds the first data row to tap its photo and share controls directly.
        View newest = cached.getAdapter().getView(cached.getHeaderViewsCount(), null, cached);
        newest.findViewById(R.id.photo_imageview).performClick();
        assertOpened(main, PostActivity.class, "tid", tid);
        newest.findViewById(R.id.photo_share_layout).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Sharing starts a chooser wrapping ACTION_SEND whose text is the title, a space and the
        // thread's link with the same tid.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("新拍的自行车 http://forum.example/read.php?tid=" + tid, send.getStringExtra(Intent.EXTRA_TEXT));

        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, the post-photo button shows the no-network toast and starts nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.post_photo_button).performClick();
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        later.pause().stop().destroy();
    }

    @Test
    public void casualPhotosFailingOnFirstEntryAreFetchedLaterAndAFailingPullKeepsThem() throws Exception {
        // With a paused executor, tasks run only on runAll, so the failing fetch can be driven
        // step by step.
        failing("/channel/suishoupai.do");
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Two rounds: first the fetch, then the task its result starts; idling the main looper
        // delivers each onPostExecute.
        for (int i = 0; i < 2; i++) { // the fetch, then what its result starts
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A failed fetch leaves first_into_photo set, so the next start fetches again.
        assertTrue("the next entry fetches again", firstEntry("first_into_photo"));
        first.pause().stop().destroy();
        // null restores the default executor for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(null);

        // The reset clears the failure, so the later start fetches the 3 rows.
        ForumServer.reset();
        ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView list = list(later.get(), R.id.casual_photo_listview);
        waitFor("the casual photos", () -> rows(list).size() == 3);
        // With the source failing again, the pull must end its refreshing state and keep the 3
        // rows.
        failing("/channel/suishoupai.do");
        pull(later.get(), R.id.casual_photo_listview, true);
        PullToRefreshListView view = (PullToRefreshListView) later.get().findViewById(R.id.casual_photo_listview);
        waitFor("the failed refresh", () -> !view.isRefreshing());
        assertEquals(3, rows(list).size());
        later.pause().stop().destroy();
    }

    private static ListView list(Activity activity, int id) {
        // The pull-to-refresh view wraps the plain ListView that holds adapter, headers and
        // footers.
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** What each data row of the list shows. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        // Skips header and footer views: 1 header, 5 rows and 1 footer give count 7, so i runs 1
        // to 5.
        int end = list.getAdapter().getCount() - list.getFooterViewsCount();
        for (int i = list.getHeaderViewsCount(); i < end; i++) {
            out.add(texts(list.getAdapter().getView(i, null, list)).toString());
        }
        return out;
    }

    private static List<String> icons(Activity main) {
        List<String> out = new ArrayList<String>();
        for (int id : new int[]{R.id.picked_first_textview, R.id.picked_second_textview,
                R.id.picked_third_textview, R.id.picked_fourth_textview}) {
            out.add(((TextView) main.findViewById(id)).getText().toString());
        }
        return out;
    }

    private static boolean firstEntry(String prefs) {
        // A missing prefs file or key reads as true, so an unwritten flag counts as a first entry.
        return context().getSharedPreferences(prefs, Context.MODE_PRIVATE).getBoolean("is_first", true);
    }

    private static Intent assertOpened(Activity from, Class<?> screen, String key, String value) {
        // Each call consumes one started intent, so checks must follow the order of the taps.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (key != null) {
            assertEquals(value, intent.getStringExtra(key));
        }
        return intent;
    }

    /** Another user (bob) acting on the forum. */
    private static String post(String url, String... pairs) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", "tk-bob"));
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        StringBuffer out = new StringBuffer();
        // Asserts both that the request went through and that the body reports code 200.
        assertTrue(HttpUtils.doHttpUrlConnectionPostMethod(url, out, params));
        assertEquals(200, HttpUtils.getResponseCode(out.toString()));
        return out.toString();
    }

    /** A finger pulling the list down from its top, or up from its end after scrolling there. */
    private static void pull(Activity activity, int id, boolean down) {
        PullToRefreshListView view = (PullToRefreshListView) activity.findViewById(id);
        ListView list = view.getRefreshableView();
        // Pulling up needs the list at its end, so the last data row is selected.
        if (!down) {
            list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
        }
        try {
            // Real time for background threads, then 100 ms of looper time for their results.
            Thread.sleep(100); // lets a background update that is finishing deliver first
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Centre of the view, 10 px from the top for a down pull or from the bottom for an up
        // pull; sign flips the direction.
        float x = view.getWidth() / 2f;
        float y = down ? 10 : view.getHeight() - 10;
        int sign = down ? 1 : -1;
        long start = SystemClock.uptimeMillis();
        // Offsets in pixels: a down, four moves 10 ms apart ending 2000 px away, then an up there
        // at 60 ms; the long last move carries the pull past the list's refresh distance.
        float[] moves = {0, 20, 24, 60, 2000};
        for (int i = 0; i < moves.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, action, x, y + sign * moves[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_UP, x, y + sign * 2000, 0));
        // Fails at once if the gesture did not start a refresh, instead of leaving a later wait to
        // time out.
        assertTrue("the pull started a refresh", view.isRefreshing());
    }
}
