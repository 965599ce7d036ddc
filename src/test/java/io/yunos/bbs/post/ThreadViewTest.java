/*
 * Drives PostActivity through Robolectric against the test forum server that AppTestSupport resets
 * before each test, covering the thread's content page, reply list, tabs, sharing, favouriting,
 * rotation and recreation, error states and paging. The static helpers read the activity's views:
 * contentHtml takes the last HTML handed to the content web view, while rows and row skip the
 * list's header and footer views so that indexes count replies only. Each test opens a thread by
 * tid and uses waitFor before asserting, because content and replies only appear after background
 * work and the main looper have run.
 */
package io.yunos.bbs.post;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.yunos.bbs.AppTestSupport;
import io.yunos.bbs.R;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.ReplyPostActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a thread (content, replies, tabs, share, closed) and favouriting it. */
@RunWith(RobolectricTestRunner.class)
public class ThreadViewTest extends AppTestSupport {

    /**
     * setup runs create, start and resume, so loading has already begun when the activity is
     * returned; a null title is still put as an extra.
     */
    static PostActivity openThread(String tid, String title) {
        Intent intent = new Intent(context(), PostActivity.class).putExtra("tid", tid).putExtra("title", title);
        return Robolectric.buildActivity(PostActivity.class, intent).setup().get();
    }

    /**
     * Gives "" until the first loadDataWithBaseURL call, so the contains checks inside waitFor
     * return false instead of throwing on null.
     */
    static String contentHtml(PostActivity post) {
        WebView content = (WebView) post.findViewById(R.id.post_content_webview);
        return shadowOf(content).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf(content).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The pull-to-refresh widget wraps the real ListView; adapter counts and positions are read
     * from that inner list.
     */
    static ListView replies(PostActivity post) {
        return ((PullToRefreshListView) post.findViewById(R.id.post_reply_listview)).getRefreshableView();
    }

    /**
     * The adapter also counts header and footer views; for example, a count of 22 with one header
     * and one footer gives 20 rows.
     */
    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Offsetting by the header count makes row 0 the first reply; getView with a null convertView
     * builds a fresh row, whose texts come back in layout order.
     */
    static List<String> row(ListView list, int row) {
        return texts(list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list));
    }

    /**
     * Asks the server directly for page 1 of the member's favourites, so the check does not depend
     * on what the app displays.
     */
    private static List<String> serverFavourites(String token) throws Exception {
        JSONArray data = new JSONObject(serverPost("https://m.community.example/member/getMemberFavorites.do",
                "token", token, "page", "1")).getJSONArray("data");
        List<String> tids = new ArrayList<String>();
        for (int i = 0; i < data.length(); i++) {
            tids.add(data.getJSONObject(i).getString("tid"));
        }
        return tids;
    }

    /**
     * The star's state is told apart only by the resource id its drawable was created from:
     * collect or collected.
     */
    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void readsContentAndRepliesSwitchesTabsSharesAndClosesAClosedThread() {
        PostActivity post = openThread("1001", "论坛公告：新版客户端发布");
        waitFor("the content", () -> contentHtml(post).contains("新版客户端已经发布"));
        assertTrue(contentHtml(post).contains("论坛公告：新版客户端发布"));
        ListView replies = replies(post);
        // 20 rows is the first load; the paging test later reaches 25 for the same thread.
        waitFor("the replies", () -> rows(replies) == 20);
        List<String> first = row(replies, 0);
        assertTrue(first.toString(), first.containsAll(List.of("alice", "1楼", "支持新版！第1个回复")));

        ViewPager pager = (ViewPager) post.findViewById(R.id.post_viewpager);
        // The tab strip's first child holds one view per tab; clicking one moves the pager to that
        // index.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) post.findViewById(R.id.post_tabs)).getChildAt(0);
        assertEquals("[正文, 回复]", texts(tabs).toString());
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        tabs.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());

        post.findViewById(R.id.post_share).performClick();
        Intent chooser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the thread title, a space, then the thread's link.
        assertEquals("论坛公告：新版客户端发布 http://forum.example/read.php?tid=1001",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // The server reports 1003 as closed, so the activity shows a toast and finishes itself;
        // isFinishing is polled because this happens after the load.
        PostActivity closed = openThread("1003", null);
        waitFor("the closed thread to close", closed::isFinishing);
        assertEquals("该帖子已被关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningThePhoneOrARestartKeepsTheThreadItsRepliesAndTheReplyButton() {
        // Signed in first, so clicking reply is expected to start ReplyPostActivity directly.
        signIn("tk-test");
        Intent intent = new Intent(context(), PostActivity.class).putExtra("tid", "1005");
        ActivityController<PostActivity> controller = Robolectric.buildActivity(PostActivity.class, intent).setup();
        // Waiting for the full load before changing configuration means the loop checks that
        // loaded state survives rather than that a first load works.
        waitFor("the thread", controller.get()::isThreadLoadCompeleted);
        RuntimeEnvironment.setQualifiers("+land");
        for (int restart = 0; restart < 2; restart++) {
            // Pass 0 rotates to landscape and pass 1 recreates the activity; the activity is
            // re-read from the controller each pass because the instance may be replaced.
            PostActivity post = restart == 0 ? controller.configurationChange().get() : controller.recreate().get();
            waitFor("the content", () -> contentHtml(post).contains("来电铃声在哪里设置"));
            waitFor("the replies", () -> rows(replies(post)) == 2);
            post.findViewById(R.id.post_reply_button).performClick();
            assertEquals(ReplyPostActivity.class.getName(),
                    shadowOf(post).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
    }

    @Test
    public void favouriteSignsInFirstThenAddsAndRemoves() throws Exception {
        PostActivity post = openThread("1005", "怎么设置来电铃声？");
        waitFor("the content", post::isThreadLoadCompeleted);
        ImageButton star = (ImageButton) post.findViewById(R.id.post_collect);
        // No token is stored after the reset, so the star starts empty.
        assertEquals(R.drawable.collect, icon(star));

        // Clicking while signed out starts LoginManager for a result; signInOnPage completes the
        // sign-in and passes the results back, after which the favourite is added.
        star.performClick();
        signInOnPage(post, "test", "123456");
        waitFor("the favourite", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.collected, icon(star));
        // Relies on the server giving token tk-test to the account signed in above.
        assertTrue(serverFavourites("tk-test").contains("1005"));

        // A second click on a favourited thread removes it and resets the icon.
        star.performClick();
        waitFor("the removal", () -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.collect, icon(star));
        assertFalse(serverFavourites("tk-test").contains("1005"));
    }

    @Test
    public void missingEmptyAndOfflineThreadsSaySo() throws Exception {
        // An unknown tid is shown as a message in the content page rather than finishing the
        // activity.
        PostActivity missing = openThread("9999", null);
        waitFor("the missing thread", () -> contentHtml(missing).contains("帖子不存在"));
        PostActivity quiet = openThread("1010", null);
        View empty = quiet.findViewById(R.id.post_reply_empty);
        waitFor("no replies", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("暂无回复", ((TextView) empty).getText().toString());

        // -1 removes the active network before the thread opens, so the local error page is shown
        // and replying is refused with a toast.
        network(-1);
        PostActivity offline = openThread("1001", null);
        WebView error = (WebView) offline.findViewById(R.id.post_content_error_webview);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("file:///android_asset/error.html", shadowOf(error).getLastLoadedUrl());
        offline.findViewById(R.id.post_reply_button).performClick();
        assertEquals("网络不可用，无法回复", ShadowToast.getTextOfLatestToast());

        network(ConnectivityManager.TYPE_WIFI);
        // Restores WiFi, then calls refresh on the error page's Android interface as its script
        // would; the content loads and the error view is hidden.
        callPage(error, "refresh");
        waitFor("the content after refresh", () -> contentHtml(offline).contains("新版客户端已经发布"));
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void pullingUpLoadsTheNextRepliesUntilNoneAreLeft() {
        PostActivity post = openThread("1001", null);
        ListView replies = replies(post);
        waitFor("the first replies", () -> rows(replies) == 20);
        ((ViewGroup) ((ViewGroup) post.findViewById(R.id.post_tabs)).getChildAt(0)).getChildAt(1).performClick();
        PullToRefreshListView view = (PullToRefreshListView) post.findViewById(R.id.post_reply_listview);
        // The list must be scrolled to its end first, or an upward drag would not reach the
        // pull-to-refresh footer.
        toEnd(replies);
        pullUp(view);
        // The second page adds 5 replies, so row index 24 is floor 25.
        waitFor("the next replies", () -> rows(replies) == 25);
        assertTrue(row(replies, 24).containsAll(List.of("25楼", "支持新版！第25个回复")));
        // Waits for RESET so that the next pull is not dropped while the previous one is still
        // refreshing.
        waitFor("the end of the list", () -> view.getState() == PullToRefreshBase.State.RESET);
        toEnd(replies);
        pullUp(view);
        waitFor("no more", () -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        // When no replies are left, the toast is shown and the row count stays at 25.
        assertEquals(25, rows(replies));
    }

    private static void toEnd(ListView list) {
        // Selects the last item before the footer; with a count of 22 and one footer that is
        // position 20, which waitFor then expects to be visible.
        list.setSelection(list.getAdapter().getCount() - list.getFooterViewsCount() - 1);
        waitFor("the list's end", () -> list.getLastVisiblePosition() >= list.getAdapter().getCount() - 2);
    }

    /** A finger pulling the list up from its end, slowly, and letting go. */
    private static void pullUp(PullToRefreshListView view) {
        // Sends 41 events at 10 ms steps: DOWN at 0, 39 MOVEs, and UP at 400 ms, with the finger
        // at x 50 starting 10 px above the bottom and rising 10 px per step, 400 px in all.
        long t = SystemClock.uptimeMillis();
        int from = view.getHeight() - 10;
        for (int d = 0; d <= 400; d += 10) {
            int action = d == 0 ? MotionEvent.ACTION_DOWN : d == 400 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + d, action, 50, from - d, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
