/*
 * Tests signing in from the personal-centre tab and the centre's expandable list of the user's own
 * threads and favourites. Sign-in runs MainActivity → LoginManager → WebViewActivity; the test
 * posts the sign-in form itself to get a ticket, hands it to the page through its JavaScript hook,
 * and passes each result back down the chain with receiveResult. Small helpers render a group row
 * as its name and total and build child rows the way the list would. Further tests page through
 * the threads with a load-more row, reload favourites on resume after one is added, handle a
 * cancelled sign-in and a refused token, and lower the total when a thread disappears between
 * server pages.
 */
package io.yunos.bbs.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;

import io.yunos.bbs.AppTestSupport;
import io.yunos.bbs.R;
import io.yunos.bbs.basefragment.PCenterFragment;
import io.yunos.bbs.ui.adapter.PCenterListAdapter;
import io.yunos.bbs.ui.main.MainActivity;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.WebViewActivity;
import io.yunos.bbs.utils.CommonFunUtils;
import io.yunos.bbs.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ForumServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in from the personal centre, and the centre's lists of threads and favourites. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndPCenterTest extends AppTestSupport {

    /**
     * Looked up again on each call; the centre's list lives on the main activity.
     */
    private static ExpandableListView pcenterList(Activity main) {
        return (ExpandableListView) main.findViewById(R.id.pcenter_listview);
    }

    /** The group row's texts: its name and total. */
    private static String group(ExpandableListView list, int group) {
        // Builds a fresh group view with no convertView and joins its texts, e.g. "[帖子, 36]" for
        // the name and total.
        return texts(list.getExpandableListAdapter().getGroupView(group, false, null, list)).toString();
    }

    /**
     * isLastChild is derived from the current count, so the last row, the load-more row while more
     * remain, is built as the list builds it.
     */
    private static View child(ExpandableListView list, int group, int child) {
        PCenterListAdapter adapter = (PCenterListAdapter) list.getExpandableListAdapter();
        int count = adapter.getChildrenCount(group);
        // A new view each time; clicks on it reach the adapter's handlers, not a view on screen.
        return adapter.getChildView(group, child, child == count - 1, null, list);
    }

    @Test
    public void signInFromPersonalCentreShowsOwnThreadsAndFavourites() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no token the centre shows the sign-in layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.pcenter_login_layout).getVisibility());
        main.findViewById(R.id.pcenter_login_button).performClick();

        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.class.getName(), login.getComponent().getClassName());
        LoginManager manager = Robolectric.buildActivity(LoginManager.class, login).setup().get();
        // LoginManager at once starts the web sign-in page for a result.
        Intent pageIntent = shadowOf(manager).getNextStartedActivityForResult().intent;
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, pageIntent).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.web_view_webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://m.forum.example/member/login.htm?keyring=android_bbs"));

        StringBuffer form = new StringBuffer();
        // Fetches the page over HTTP to confirm it holds a password field, the form the web view
        // would show.
        assertTrue(HttpUtils.doHttpUrlConnectionGetMethod(url, form));
        assertTrue(form.toString(), form.toString().contains("name=\"password\""));
        // A wrong password returns an error page with no ticket; the right one returns the user's
        // token as ticket.
        String wrong = postSignInForm("test", "654321");
        assertTrue(wrong.contains("账号或密码错误"));
        assertNull(ticketIn(wrong));
        String ticket = ticketIn(postSignInForm("test", "123456"));
        assertEquals("tk-test", ticket);

        // Calls the page's setLoginTicket hook as its script would; the page then finishes with
        // the ticket.
        callPage(webView, "setLoginTicket", ticket);
        assertTrue(page.isFinishing());
        // Results go back by hand: page to manager, which finishes OK with the token in a "token"
        // extra, then manager to main.
        shadowOf(manager).receiveResult(pageIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(manager.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        assertEquals("tk-test", shadowOf(manager).getResultIntent().getStringExtra("token"));
        shadowOf(main).receiveResult(login, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());

        assertEquals("tk-test", CommonFunUtils.getUserToken(main));
        final ExpandableListView list = pcenterList(main);
        // Signed in, the centre fetches totals: 36 threads and 5 favourites.
        waitFor("the totals", () -> group(list, 0).equals("[帖子, 36]") && group(list, 1).equals("[收藏, 5]"));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pcenter_login_layout).getVisibility());
        // Child rows render as title and reply count.
        assertEquals("[楼下的花开了, 0]", texts(child(list, 0, 0)).toString());
        assertEquals("[每日一问 第2期, 2]", texts(child(list, 1, 0)).toString());
    }

    @Test
    public void showMorePagesThroughTheThreadsAndAFavouriteShowsAfterTheFlag() {
        signIn("tk-test");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The first child of main_tabs holds the tab buttons; index 3 opens the personal centre.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(0);
        tabs.getChildAt(3).performClick();
        final ExpandableListView list = pcenterList(main);
        final PCenterListAdapter adapter = (PCenterListAdapter) list.getExpandableListAdapter();
        waitFor("the threads", () -> group(list, 0).equals("[帖子, 36]"));
        list.expandGroup(0);

        // The first load shows 10 threads plus the load-more row, so 11 children; the taps at 10
        // and 20 reveal 10 more each from what is already loaded.
        for (int shown = 10; shown < 30; shown += 10) {
            assertEquals(shown + 1, adapter.getChildrenCount(0));
            Button more = (Button) child(list, 0, shown).findViewById(R.id.load_more_button);
            assertEquals("显示更多", more.getText().toString());
            more.performClick();
        }
        // 31 children are 30 threads and the load-more row; the next tap needs the server's second
        // page.
        assertEquals(31, adapter.getChildrenCount(0));
        Button more = (Button) child(list, 0, 30).findViewById(R.id.load_more_button);
        more.performClick();
        // A second tap while loading must not start another request, and the button reads as
        // loading.
        more.performClick(); // a second tap while the page loads
        assertEquals("正在载入", more.getText().toString());
        // 36 matches the total, so every thread is shown.
        waitFor("the second server page", () -> adapter.getChildrenCount(0) == 36);
        // An empty task queued after the fetch: AsyncTask's default executor runs tasks one by
        // one, so once it finishes, any request queued before it, such as one from the second tap,
        // has run.
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        waitFor("the requests queued before", () -> after.getStatus() == AsyncTask.Status.FINISHED);
        // Nothing past index 35, and row 35 is a thread, not a load-more row, so the duplicate tap
        // added no rows.
        assertNull(adapter.getChild(0, 36));
        assertNull(child(list, 0, 35).findViewById(R.id.load_more_button));
        assertEquals("[测试帖子 35, 0]", texts(child(list, 0, 35)).toString());

        View first = child(list, 0, 0);
        // performItemClick needs the flat position of child 0 of group 0, not its index in the
        // group.
        list.performItemClick(first, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1011", open.getStringExtra("tid"));
        // Pausing main here makes the resume below run as a return from the thread.
        controller.pause();
        PostActivity post = Robolectric.buildActivity(PostActivity.class, open).setup().get();
        waitFor("the thread", () -> post.isThreadLoadCompeleted());
        post.findViewById(R.id.post_collect).performClick();
        waitFor("the favourite", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful favourite sets PCenterFragment's static favoriateFlag.
        assertTrue(PCenterFragment.favoriateFlag);

        // Resuming with the flag set reloads favourites: the total rises to 6, the flag is cleared
        // and the new favourite lists first.
        controller.resume();
        waitFor("the favourites again", () -> group(list, 1).equals("[收藏, 6]"));
        assertFalse(PCenterFragment.favoriateFlag);
        assertEquals("[楼下的花开了, 0]", texts(child(list, 1, 0)).toString());
    }

    @Test
    public void cancelledSignInStoresNothingAndARefusedTokenOffersSignInAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.pcenter_login_button).performClick();
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginManager manager = Robolectric.buildActivity(LoginManager.class, login).setup().get();
        Intent pageIntent = shadowOf(manager).getNextStartedActivityForResult().intent;
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, pageIntent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(0).performClick(); // the title bar's back key
        assertTrue(page.isFinishing());
        shadowOf(manager).receiveResult(pageIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(manager.isFinishing());
        // Backing out gives RESULT_CANCELED, so main stores no token and keeps the sign-in layout.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(manager).getResultCode());
        shadowOf(main).receiveResult(login, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        assertNull(CommonFunUtils.getUserToken(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pcenter_login_layout).getVisibility());

        // A token the server refuses: the centre's fetch fails, the sign-in layout is shown again
        // and the list hidden.
        signIn("tk-expired");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the sign-in button", () -> again.findViewById(R.id.pcenter_login_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pcenterList(again).getVisibility());
    }

    @Test
    public void aThreadGoneBeforeTheNextServerPageLowersTheThreadsTotal() {
        signIn("tk-test");
        // Publishes one extra thread as test in board 8, raising the user's total to 37.
        serverPost("http://m.bbs.example/thread/publish_2_1_5.do", "token", "tk-test", "fid", "8",
                "title", "很快就删了", "content", "这一帖随后被删除");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(0)).getChildAt(3).performClick();
        final ExpandableListView list = pcenterList(main);
        waitFor("the threads", () -> group(list, 0).equals("[帖子, 37]"));
        // Resetting the server removes that thread after the first page was loaded.
        ForumServer.reset(); // the seed again: the new thread is gone
        list.expandGroup(0);
        // Taps at 10 and 20 reveal loaded rows; the tap at 30 fetches the next server page.
        for (int shown = 10; shown <= 30; shown += 10) {
            child(list, 0, shown).findViewById(R.id.load_more_button).performClick();
        }
        // That page reports 36 threads, so the group total drops from 37 and the list ends at 36
        // rows.
        waitFor("the second server page", () -> group(list, 0).equals("[帖子, 36]"));
        assertEquals(36, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("[测试帖子 35, 0]", texts(child(list, 0, 35)).toString());
    }
}
