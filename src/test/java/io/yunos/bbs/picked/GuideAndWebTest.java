/*
 * Robolectric tests for the newbie guide screen and the web page screen it opens, run against the
 * forum server at m.forum.example through the helpers inherited from AppTestSupport. enterGuide
 * builds the guide and polls until its adapter reports three groups. shown flattens the adapter's
 * group and child views into text so a whole list can be compared in one assertion. tapNode clicks
 * one node and returns the started intent, which the web tests then use to build WebViewActivity.
 * The tests cover listing and caching the guide, keeping the cache when an update fails, asking a
 * question, the page's script calls, link handling, back navigation and the offline error page.
 */
package io.yunos.bbs.picked;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import io.yunos.bbs.AppTestSupport;
import io.yunos.bbs.R;
import io.yunos.bbs.ui.forum.PlateList;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.PublishPostActivity;
import io.yunos.bbs.ui.post.WebViewActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The newbie guide (NewerGuideActivity) and the web pages it and others open (WebViewActivity). */
@RunWith(RobolectricTestRunner.class)
public class GuideAndWebTest extends AppTestSupport {

    /**
     * The URL the node "如何发帖" carries in its intent. The web screen appends
     * "&keyring=android_bbs&_v=2.3.2" to it, so the URL it actually loads is this string plus that
     * suffix.
     */
    private static final String NODE_102 = "http://m.forum.example/page/guide-102.html?nodeId=102&keyring=android_bbs";

    /** Enters the guide and waits for its three categories. */
    private static NewerGuideActivity enterGuide() {
        // The categories arrive asynchronously after setup(), so the group count is polled rather
        // than asserted at once.
        NewerGuideActivity guide = Robolectric.buildActivity(NewerGuideActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) guide.findViewById(R.id.newbie_listview);
        waitFor("the guide's categories", () -> list.getExpandableListAdapter().getGroupCount() == 3);
        return guide;
    }

    /** Each category's name and its nodes' titles, as the list shows them. */
    private static List<String> shown(ExpandableListView list) {
        // Each view is built with a null convertView, so every call inflates a fresh view and
        // shows the adapter's current data.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> out = new ArrayList<String>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // One entry per group: the group view's texts first, then each child's texts in order,
            // so the first entry reads like [基础操作, 如何注册账号, 如何发帖, 如何回复].
            List<String> line = texts(adapter.getGroupView(g, false, null, list));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                line.addAll(texts(adapter.getChildView(g, c, false, null, list)));
            }
            out.add(line.toString());
        }
        return out;
    }

    /** Taps the node "如何发帖" (second node of the first category) and returns the page it starts. */
    private static Intent tapNode(NewerGuideActivity guide) {
        ExpandableListView list = (ExpandableListView) guide.findViewById(R.id.newbie_listview);
        // With group 0 expanded, its header is flat position 0 and its three children are
        // positions 1 to 3. Position 2 is therefore child 1, the same node the view below is built
        // for.
        list.expandGroup(0);
        View node = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        list.performItemClick(node, 2, list.getItemIdAtPosition(2));
        // getNextStartedActivity removes the intent from the queue, so a caller gets it once.
        return shadowOf(guide).getNextStartedActivity();
    }

    /**
     * Fetches the body served at a URL, decoded as UTF-8, so a test can check what the page would
     * show.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void pressBackKey(WebViewActivity web) {
        // Walks content root → first child → first child and clicks that view as the back control.
        // Reordering the screen's layout would make this click something else.
        ViewGroup root = (ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(0).performClick();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void guideListsCategoriesWithTheScreensIconsCachesThemAndANodeOpensItsPage() throws Exception {
        NewerGuideActivity guide = enterGuide();
        ExpandableListView list = (ExpandableListView) guide.findViewById(R.id.newbie_listview);
        String categories = "[[基础操作, 如何注册账号, 如何发帖, 如何回复], [常见问题, 收不到验证码怎么办, 如何修改密码], [论坛规则, 版规总则]]";
        assertEquals(categories, shown(list).toString());
        View basic = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        waitForImage((ImageView) basic.findViewById(R.id.guide_group_icon), "http://m.forum.example/img/guide-basic-xhd.png");
        // The flag turning false marks the guide as stored. Waiting for it here lets the offline
        // entry below find a cache.
        waitFor("the guide cached", () -> !context().getSharedPreferences("first_info_guide", 0)
                .getBoolean("is_first_intoguide", true));

        // Network type -1 takes the device offline, so the second guide can only show the stored
        // categories and icon.
        network(-1);
        ExpandableListView cached = (ExpandableListView) enterGuide().findViewById(R.id.newbie_listview);
        assertEquals(categories, shown(cached).toString());
        View cachedBasic = cached.getExpandableListAdapter().getGroupView(0, false, null, cached);
        waitForImage((ImageView) cachedBasic.findViewById(R.id.guide_group_icon), "http://m.forum.example/img/guide-basic-xhd.png");

        // The node is tapped on the first, online guide.
        Intent page = tapNode(guide);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(NODE_102, page.getStringExtra("url"));
        assertEquals("如何发帖", page.getStringExtra("title"));
    }

    @Test
    public void aFailingUpdateOnWifiKeepsTheCachedGuide() throws Exception {
        enterGuide();
        waitFor("the guide cached", () -> !context().getSharedPreferences("first_info_guide", 0)
                .getBoolean("is_first_intoguide", true));
        network(ConnectivityManager.TYPE_WIFI);
        // The guide's update request now fails while Wi-Fi is up.
        failing("/xinshou/getNodeByVersion.do");
        // The paused executor holds every AsyncTask started from here on. Each runNext releases
        // exactly one task, and idling the main looper delivers its result to the list.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        NewerGuideActivity guide = Robolectric.buildActivity(NewerGuideActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) guide.findViewById(R.id.newbie_listview);
        // The group count is checked after each step, so a failed update must not empty the list
        // the cache filled.
        for (int i = 0; i < 2; i++) { // the cached guide, then the update
            tasks.runNext();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        }
    }

    @Test
    public void askQuestionSignedInPublishesAQuestionToBoard21AndOpensIt() throws Exception {
        signIn("tk-test");
        NewerGuideActivity guide = enterGuide();
        guide.findViewById(R.id.ask_question_button).performClick();
        IntentForResult ask = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(PublishPostActivity.class.getName(), ask.intent.getComponent().getClassName());
        // Board id and flag are joined into one string so a single assertion checks both extras.
        assertEquals("21 newerguide", ask.intent.getStringExtra("fid") + " " + ask.intent.getStringExtra("flag"));

        PublishPostActivity publish = Robolectric.buildActivity(PublishPostActivity.class, ask.intent).setup().get();
        ((EditText) publish.findViewById(R.id.new_post_title)).setText("短信铃声怎么换？");
        ((EditText) publish.findViewById(R.id.new_post_content)).setText("找了半天没找到设置的地方");
        publish.findViewById(R.id.new_post_submit).performClick();
        // The publish screen finishing is the sign that the server accepted the question.
        waitFor("the question published", publish::isFinishing);

        // Activities built separately are not linked by Robolectric, so the publish result is
        // handed to the guide by hand. The guide then toasts and opens the new thread.
        shadowOf(guide).receiveResult(ask.intent, shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
        assertEquals("发帖成功", ShadowToast.getTextOfLatestToast());
        Intent thread = shadowOf(guide).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), thread.getComponent().getClassName());
        // Reads the thread back from the server by its tid to confirm the title, the signed-in
        // author and board 21.
        JSONObject detail = new JSONObject(serverPost("http://m.forum.example/thread/getTDetail.do",
                "tid", thread.getStringExtra("tid"))).getJSONObject("data");
        assertEquals("短信铃声怎么换？ test 21", detail.getString("title") + " " + detail.getString("author") + " "
                + detail.getString("fid"));
    }

    @Test
    public void webPageLoadsWithParametersAndTitleOpensBoardsAndThreadsAndGoesBackThroughHistory() throws Exception {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, tapNode(enterGuide())).setup().get();
        WebView webView = (WebView) web.findViewById(R.id.web_view_webview);
        String url = NODE_102 + "&keyring=android_bbs&_v=2.3.2";
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals("如何发帖", titleOf(web));
        String served = get(url);
        // The served page must echo the node title, its nodeId and the _v parameter. The page body
        // is the failure message.
        assertTrue(served, served.contains("<h1>如何发帖</h1>") && served.contains("nodeId = 102") && served.contains("_v = 2.3.2"));

        // Calls the page-facing method openList with board id 47. Building the started PlateList
        // and waiting for its title shows that the id reaches the board screen.
        callPage(webView, "openList", "47");
        Intent board = shadowOf(web).getNextStartedActivity();
        assertEquals(PlateList.class.getName(), board.getComponent().getClassName());
        PlateList photos = Robolectric.buildActivity(PlateList.class, board).setup().get();
        waitFor("the board's title", () -> titleOf(photos).equals("随手拍"));
        callPage(webView, "openDetail", "1006", "banner");
        Intent thread = shadowOf(web).getNextStartedActivity();
        assertEquals(PostActivity.class.getName() + " 1006", thread.getComponent().getClassName() + " " + thread.getStringExtra("tid"));

        String link = "http://m.forum.example/page/guide-103.html?nodeId=103";
        shadowOf(webView).pushEntryToHistory(url); // Robolectric's WebView loads nothing: its history is kept here
        // A link on the same site is loaded inside this WebView, so it becomes the last loaded
        // URL.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
        String outside = "http://elsewhere.example/page.html";
        // A link to another host is also consumed, but the WebView keeps the previous URL and the
        // link goes out as an ACTION_VIEW intent.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, outside));
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + outside, browser.getAction() + " " + browser.getDataString());
        // History is now url then link. The first back press returns to url and keeps the screen;
        // the second, with nothing left, finishes it.
        shadowOf(webView).pushEntryToHistory(link);
        pressBackKey(web);
        assertEquals(url, webView.getUrl());
        assertFalse(web.isFinishing());
        pressBackKey(web);
        assertTrue(web.isFinishing());
    }

    @Test
    public void offlineWebPageShowsTheErrorPageAndItsRefreshLoadsThePageOnceOnline() throws Exception {
        Intent page = tapNode(enterGuide());
        network(-1);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView webView = (WebView) web.findViewById(R.id.web_view_webview);
        // Without a connection the screen loads the bundled error page instead of the node's URL.
        assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());

        network(ConnectivityManager.TYPE_MOBILE);
        // The error page's refresh call reloads the node's full URL once a mobile connection is
        // back; the load may be asynchronous, hence the polling.
        callPage(webView, "refresh");
        waitFor("the page", () -> (NODE_102 + "&keyring=android_bbs&_v=2.3.2").equals(shadowOf(webView).getLastLoadedUrl()));
    }
}
