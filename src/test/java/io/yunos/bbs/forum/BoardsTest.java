/*
 * Exercises the boards list (ForumsActivity) and a board's thread list (PlateList) under chosen
 * server answers, network types and stored state. enterBoards builds a fresh boards screen and
 * waits for five rows. boardAt finds a row by its first text, and openBoard taps that row and
 * builds PlateList from the intent the tap started. The thread helpers offset positions past the
 * header views, and pull fakes finger drags for refresh and load-more. finished reads a screen's
 * AsyncTask field, while boardsCached and cache read what the boards screen stored in preferences
 * and the database.
 */
package io.yunos.bbs.forum;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.yunos.bbs.AppTestSupport;
import io.yunos.bbs.R;
import io.yunos.bbs.model.BbsPlateData;
import io.yunos.bbs.support.database.DatabaseManager;
import io.yunos.bbs.ui.forum.ForumsActivity;
import io.yunos.bbs.ui.forum.PlateList;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.WebViewActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubs.server.ForumServer;

/** The boards screen (ForumsActivity) and a board's threads (PlateList) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BoardsTest extends AppTestSupport {

    /**
     * The publishing address, used to add threads directly on the server so that a screen can
     * discover the change later.
     */
    static final String PUBLISH = "http://m.bbs.example/thread/publish_2_1_5.do";
    static final String THREADS = "http://m.forum.example/forum/getThreadsByFid.do";

    /** Enters the boards screen and waits for the five boards. */
    static ForumsActivity enterBoards() {
        // Each call builds a new screen, so repeated calls model separate entries into the boards
        // list.
        ForumsActivity forums = Robolectric.buildActivity(ForumsActivity.class).setup().get();
        ListView list = (ListView) forums.findViewById(R.id.plates_list);
        waitFor("the boards", () -> list.getAdapter().getCount() == 5);
        return forums;
    }

    /** The position of the board with this title. */
    static int boardAt(ListView list, String title) {
        // Builds every row with a null convertView and compares its first text, the board title; a
        // missing title fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).get(0).equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no board " + title);
    }

    static View boardRow(ListView list, String title) {
        return list.getAdapter().getView(boardAt(list, title), null, list);
    }

    /** Taps the board with this title and opens the board the tap starts. */
    static PlateList openBoard(ForumsActivity forums, String title) {
        ListView list = (ListView) forums.findViewById(R.id.plates_list);
        int position = boardAt(list, title);
        // The row position doubles as the item id. The tap must start an activity, because
        // PlateList is built from the intent popped here.
        list.performItemClick(boardRow(list, title), position, position);
        return Robolectric.buildActivity(PlateList.class, shadowOf(forums).getNextStartedActivity()).setup().get();
    }

    static ListView threadList(PlateList board) {
        return ((PullToRefreshListView) board.findViewById(R.id.plate_list_listview)).getRefreshableView();
    }

    static int threadCount(PlateList board) {
        // Unwraps the HeaderViewListAdapter so that the count covers threads only, without header
        // or footer views.
        return ((HeaderViewListAdapter) threadList(board).getAdapter()).getWrappedAdapter().getCount();
    }

    /** The row of the i-th thread (from 0). */
    static View threadRow(PlateList board, int i) {
        ListView list = threadList(board);
        // Thread i sits after all the header views in the wrapped list.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    /** The board's head view (the last header; PullToRefresh puts its own first). */
    static View head(PlateList board) {
        ListView list = threadList(board);
        return list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list);
    }

    static void tapHead(PlateList board) {
        ListView list = threadList(board);
        int position = list.getHeaderViewsCount() - 1;
        // Passes the adapter's own item id so the listener gets what a real tap would give.
        list.performItemClick(head(board), position, list.getAdapter().getItemId(position));
    }

    static void tapThread(PlateList board, int i) {
        ListView list = threadList(board);
        int position = list.getHeaderViewsCount() + i;
        list.performItemClick(threadRow(board, i), position, list.getAdapter().getItemId(position));
    }

    /** Drags the list down from its top (refresh) or up at its end (more), as a finger would. */
    static void pull(PlateList board, boolean down) {
        PullToRefreshListView ptr = (PullToRefreshListView) board.findViewById(R.id.plate_list_listview);
        ListView list = ptr.getRefreshableView();
        // Down scrolls to the top. Up selects the second-to-last position so the end of the list
        // is in view for load-more. Idling 500 ms of main looper time lets the scroll settle
        // before the drag.
        list.setSelection(down ? 0 : list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // The drag starts at the view's centre and moves 30 steps of 20 px (600 px in all), 10 ms
        // apart, then lifts at 320 ms.
        float x = ptr.getWidth() / 2f, y = ptr.getHeight() / 2f, step = down ? 20 : -20;
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 30; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 320, MotionEvent.ACTION_UP, x, y + 30 * step, 0));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Whether the screen's task held in this field has run to its end. */
    static boolean finished(Object screen, String field) {
        try {
            Field f = screen.getClass().getDeclaredField(field);
            f.setAccessible(true);
            // A null field, meaning no task was created, reads as not finished; a missing field or
            // an access failure fails the test.
            AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) f.get(screen);
            return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean boardsCached() {
        // A stored false under "is_first" in "first_into_forums" counts as cached; with nothing
        // stored, the default true reads as not cached.
        return !context().getSharedPreferences("first_into_forums", 0).getBoolean("is_first", true);
    }

    private static List<String> cache() {
        List<String> out = new ArrayList<String>();
        for (BbsPlateData p : DatabaseManager.getInstance(context()).getBbsForumsDatas()) {
            // One entry per cached board: fid, title, topic count, thread count and icon URL,
            // separated by spaces.
            out.add(p.getFid() + " " + p.getTitle() + " " + p.getTopics() + " " + p.getThreads() + " " + p.getIcon());
        }
        return out;
    }

    private static String icon(String name) {
        return "http://m.forum.example/img/" + name + ".png";
    }

    @Test
    public void firstEntryFetchesListsAndCachesTheBoardsAndATapOpensOne() throws Exception {
        ForumsActivity forums = enterBoards();
        ListView list = (ListView) forums.findViewById(R.id.plates_list);
        View general = boardRow(list, "综合讨论");
        // A row's texts are the title, then the topic label and count, then the post label and
        // count.
        assertEquals("[综合讨论, 主题 , 24, 帖子 , 91]", texts(general).toString());
        assertEquals("[灌水乐园, 主题 , 36, 帖子 , 141]", texts(boardRow(list, "灌水乐园")).toString());
        waitForImage((ImageView) general.findViewById(R.id.plate_image), icon("board-2"));

        waitFor("the boards cached", BoardsTest::boardsCached);
        // The expected order 2, 21, 47, 5, 8 is the text order of the fids, not their numeric
        // order.
        assertEquals("[2 综合讨论 24 91 " + icon("board-2") + ", 21 新手求助 1 3 " + icon("board-21")
                + ", 47 随手拍 4 5 " + icon("board-47") + ", 5 系统更新 1 9 " + icon("board-5")
                + ", 8 灌水乐园 36 141 " + icon("board-8") + "]", cache().toString());

        // Item id 0 is passed here, yet the started intent still carries the board's fid "2".
        list.performItemClick(general, boardAt(list, "综合讨论"), 0);
        Intent open = shadowOf(forums).getNextStartedActivity();
        assertEquals(PlateList.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("fid"));
    }

    @Test
    public void laterEntryShowsTheCacheAndOnWifiRefreshesChangedCounts() {
        network(ConnectivityManager.TYPE_MOBILE);
        enterBoards();
        waitFor("the boards cached", BoardsTest::boardsCached);
        // The thread posted directly to the server changes board 8's counts without the app being
        // told.
        serverPost(PUBLISH, "token", "tk-test", "fid", "8", "title", "灌水新帖", "content", "今天也来灌水");

        // On mobile data a later entry shows the cache as it stands, still 36 topics and 141
        // posts.
        ListView cached = (ListView) enterBoards().findViewById(R.id.plates_list);
        assertEquals("[灌水乐园, 主题 , 36, 帖子 , 141]", texts(boardRow(cached, "灌水乐园")).toString());

        // On Wi-Fi the entry refreshes. The one new thread adds one topic and one post, so 36
        // becomes 37 and 141 becomes 142, and the new counts are written back to the cache.
        network(ConnectivityManager.TYPE_WIFI);
        ListView refreshed = (ListView) enterBoards().findViewById(R.id.plates_list);
        waitFor("the changed counts", () -> texts(boardRow(refreshed, "灌水乐园")).contains("37"));
        assertEquals("[灌水乐园, 主题 , 37, 帖子 , 142]", texts(boardRow(refreshed, "灌水乐园")).toString());
        waitFor("the cache rewritten", () -> cache().contains("8 灌水乐园 37 142 " + icon("board-8")));
    }

    @Test
    public void offlineFirstEntryShowsTheErrorPageUntilItsRefreshFindsANetwork() throws Exception {
        // With no network and nothing cached yet, the screen shows the bundled error page in place
        // of the boards.
        network(-1);
        ForumsActivity forums = Robolectric.buildActivity(ForumsActivity.class).setup().get();
        WebView error = (WebView) forums.findViewById(R.id.plates_error_webview);
        View boards = forums.findViewById(R.id.plates_layout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, boards.getVisibility());
        assertEquals("file:///android_asset/error.html", shadowOf(error).getLastLoadedUrl());

        network(ConnectivityManager.TYPE_MOBILE);
        // Calling the page's refresh retries the fetch; with mobile data back, the boards fill in
        // and the error page is hidden.
        callPage(error, "refresh");
        ListView list = (ListView) forums.findViewById(R.id.plates_list);
        waitFor("the boards", () -> list.getAdapter().getCount() == 5 && boards.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void boardShowsCountsHeadAndThreadsThatRefreshLoadMoreAndOpen() throws Exception {
        PlateList board = openBoard(enterBoards(), "综合讨论");
        // Today's count is read from the server rather than written into the test, so the check
        // holds for whatever value the server reports.
        String today = new JSONObject(serverPost("http://m.forum.example/forum/getInfoByFid.do", "fid", "2"))
                .getJSONObject("data").getString("today");
        View head = head(board);
        // Waits for the first page of 20 threads and the head's topic count together.
        waitFor("threads and counts", () -> threadCount(board) == 20
                && text(head, R.id.plate_list_headview_title_num).equals("24"));
        assertEquals("综合讨论", titleOf(board));
        assertEquals("[" + today + ", 24, 91]", "[" + text(head, R.id.plate_list_headview_today_num) + ", "
                + text(head, R.id.plate_list_headview_title_num) + ", "
                + text(head, R.id.plate_list_headview_post_num) + "]");
        assertEquals("欢迎来到综合讨论区", text(head, R.id.plate_list_headview_text));
        waitForImage((ImageView) head.findViewById(R.id.plate_list_headview_image), icon("head-2"));
        View top = threadRow(board, 0);
        assertEquals("[论坛公告：新版客户端发布, admin, 回复 , 25]", texts(top).toString());
        // The first thread row shows its icon.
        assertEquals(View.VISIBLE, top.findViewById(R.id.post_list_item_icon).getVisibility());

        // Tapping the head opens thread 1001; tapping the second thread passes its title along to
        // PostActivity.
        tapHead(board);
        assertEquals("1001", shadowOf(board).getNextStartedActivity().getStringExtra("tid"));
        tapThread(board, 1);
        Intent thread = shadowOf(board).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("回复可见：主题资源下载", thread.getStringExtra("title"));

        serverPost(PUBLISH, "token", "tk-test", "fid", "2", "title", "刚发的新帖", "content", "下拉就能看到");
        // Pulling down reloads the first page: the new thread appears second, behind the unchanged
        // first row, and the topic count rises from 24 to 25.
        pull(board, true);
        waitFor("the new thread", () -> texts(threadRow(board, 1)).get(0).equals("刚发的新帖")
                && text(head, R.id.plate_list_headview_title_num).equals("25"));
        // Load-more fetches the second page, 25 threads in all. A further pull only shows the
        // no-more-data toast and leaves the count at 25.
        pull(board, false);
        waitFor("the second page", () -> threadCount(board) == 25);
        pull(board, false);
        waitFor("no more threads", () -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(25, threadCount(board));
    }

    @Test
    public void headImageOpensWhatItNamesButNothingForItsOwnBoard() {
        ForumsActivity forums = enterBoards();
        PlateList photos = openBoard(forums, "随手拍");
        // The 随手拍 board's head has text, yet tapping it starts nothing.
        assertEquals("随手拍活动进行中", text(head(photos), R.id.plate_list_headview_text));
        tapHead(photos);
        assertNull(shadowOf(photos).getNextStartedActivity());

        PlateList updates = openBoard(forums, "系统更新");
        tapHead(updates);
        Intent page = shadowOf(updates).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The 系统更新 board's head opens WebViewActivity, which must load exactly this URL, query
        // parameters included.
        assertEquals("http://m.forum.example/page/update-notes.html?keyring=android_bbs&_v=2.3.2",
                shadowOf((WebView) web.findViewById(R.id.web_view_webview)).getLastLoadedUrl());

        PlateList help = openBoard(forums, "新手求助");
        // The 新手求助 board hides its head layout.
        assertEquals(View.GONE, head(help).findViewById(R.id.plate_list_headview_relativelayout).getVisibility());
    }

    @Test
    public void aFetchThatFindsNoBoardsShowsTheErrorPageFirstAndKeepsTheCacheLater() throws Exception {
        // With the boards request failing on a first entry, the fetch task ends and the error page
        // stays visible.
        failing("/forum/getForums.do");
        ForumsActivity first = Robolectric.buildActivity(ForumsActivity.class).setup().get();
        waitFor("the fetch", () -> finished(first, "getHttpForumsDataAsyncTask"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.plates_error_webview).getVisibility());
        // After a server reset, an entry on mobile data fills the cache.
        ForumServer.reset();
        network(ConnectivityManager.TYPE_MOBILE);
        enterBoards();
        waitFor("the boards cached", BoardsTest::boardsCached);
        network(ConnectivityManager.TYPE_WIFI);
        // A failing Wi-Fi refresh on a later entry must leave the five cached boards on screen;
        // the test waits for that refresh task to end before counting.
        failing("/forum/getForums.do");
        ForumsActivity later = enterBoards();
        waitFor("the Wi-Fi refresh", () -> finished(later, "updateBbsDataAsyncTask"));
        assertEquals(5, ((ListView) later.findViewById(R.id.plates_list)).getAdapter().getCount());
    }

    @Test
    public void afterAFailedLoadMoreOrRefreshTheNextLoadMoreAsksTheRightPage() throws Exception {
        PlateList board = openBoard(enterBoards(), "综合讨论");
        PullToRefreshListView ptr = (PullToRefreshListView) board.findViewById(R.id.plate_list_listview);
        waitFor("the first page", () -> threadCount(board) == 20);
        // A failed load-more shows one toast. The retry must still ask for the second page, which
        // brings the count from 20 to 24.
        failing("/forum/getThreadsByFid.do");
        pull(board, false);
        waitFor("the failed load", () -> ShadowToast.shownToastCount() == 1);
        ForumServer.reset();
        pull(board, false);
        waitFor("the second page", () -> threadCount(board) == 24);
        // A failed refresh must not shift the page either: the next load-more adds nothing, shows
        // a second toast, and leaves 24 threads.
        failing("/forum/getThreadsByFid.do");
        pull(board, true);
        waitFor("the failed refresh", () -> !ptr.isRefreshing());
        ForumServer.reset();
        pull(board, false);
        waitFor("no more threads", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(24, threadCount(board));
    }

    @Test
    public void closedBoardScreensEndTheirWorkerThreads() throws Exception {
        ActivityController<ForumsActivity> forums = Robolectric.buildActivity(ForumsActivity.class).setup();
        // PlateList is started directly with fid "2", so both screens do their work at the same
        // time.
        ActivityController<PlateList> board = Robolectric.buildActivity(PlateList.class,
                new Intent(context(), PlateList.class).putExtra("fid", "2")).setup();
        ListView list = (ListView) forums.get().findViewById(R.id.plates_list);
        waitFor("the boards and threads", () -> list.getAdapter().getCount() == 5 && threadCount(board.get()) == 20);
        // After destroy, each screen's executorService must terminate within five seconds.
        // awaitTermination returns false on timeout, and that includes a pool that was never shut
        // down.
        forums.destroy();
        board.destroy();
        for (Object screen : new Object[] {forums.get(), board.get()}) {
            Field pool = screen.getClass().getDeclaredField("executorService");
            pool.setAccessible(true);
            assertTrue(screen + "", ((ExecutorService) pool.get(screen)).awaitTermination(5, TimeUnit.SECONDS));
        }
    }
}
