/*
 * Walks through the app's start with Robolectric: it taps the launcher's accept button, builds
 * MainActivity from the intent that tap started, and waits for the picked and hot lists to fill.
 */
package io.yunos.bbs;

import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.yunos.bbs.layout.PagerSlidingTabStrip;
import io.yunos.bbs.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as its users see it: the launcher activity from the manifest, the agreement,
 * then the main screen against the stand-in server. Prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAppTest extends AppTestSupport {

    @Test
    public void launchShowsMainScreen() {
        DummyActivity start = Robolectric.buildActivity(DummyActivity.class).setup().get();
        start.findViewById(R.id.cta_yes_button).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        // Accepting must start MainActivity; its intent is reused below, so the main screen starts
        // with what the launcher passed.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final ListView picked = ((PullToRefreshListView) main.findViewById(R.id.picked_list_listview)).getRefreshableView();
        final ListView hot = ((PullToRefreshListView) main.findViewById(R.id.hot_listview)).getRefreshableView();
        // getCount also counts any header and footer views, so these are lower bounds; the prints
        // below index by getHeaderViewsCount to reach the first real row.
        waitFor("picked and hot lists", () -> picked.getAdapter().getCount() > 3 && hot.getAdapter().getCount() > 2);

        System.out.println("tabs: " + texts(main.findViewById(R.id.main_tabs)));
        System.out.println("picked, first row: " + texts(picked.getAdapter().getView(picked.getHeaderViewsCount(), null, picked)));
        System.out.println("hot, first row: " + texts(hot.getAdapter().getView(hot.getHeaderViewsCount(), null, hot)));
        // The tab strip's texts must be these four, in this order.
        assertEquals("[精选, 热帖, 随手拍, 个人中心]", texts(main.findViewById(R.id.main_tabs)).toString());
    }
}
