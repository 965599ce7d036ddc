/*
 * Drives MainActivity's casual photo tab from end to end. Tapping the post button while signed out
 * leads to sign-in, and the choice dialog then offers the album or the camera. A post goes through
 * PublishPostActivity and shows up in PostActivity and in the refreshed photo list. Results
 * between activities are handed over by hand with receiveResult, because Robolectric only records
 * started activities. Each getNextStartedActivity call pops one intent, so the intents are read in
 * the order they were started.
 */
package io.yunos.bbs.basefragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.yunos.bbs.AppTestSupport;
import io.yunos.bbs.R;
import io.yunos.bbs.ui.main.MainActivity;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.PublishPostActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posting a casual photo from the casual photo tab. */
@RunWith(RobolectricTestRunner.class)
public class CasualPhotoTest extends AppTestSupport {

    /**
     * Writes a 40×30 PNG of one solid color into the app's cache directory and returns the file,
     * which gives the album pick a real image to decode.
     */
    static File smallImage(String name) throws Exception {
        File file = new File(context().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3080C0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A finger pulling the list down from its top, slowly, and letting go. */
    private static void pullDown(PullToRefreshListView view) {
        // Sends 41 events: DOWN at y=10, a MOVE every 10 px and 10 ms, and UP at y=410 after 400
        // ms. Each event is recycled once it has been dispatched.
        long t = SystemClock.uptimeMillis();
        for (int y = 0; y <= 400; y += 10) {
            int action = y == 0 ? MotionEvent.ACTION_DOWN : y == 400 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + y, action, 50, 10 + y, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * Turns the dialog's items into strings so that Arrays.toString gives comparable text.
     */
    private static String[] items(AlertDialog dialog) {
        CharSequence[] items = shadowOf(dialog).getItems();
        String[] out = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = items[i].toString();
        }
        return out;
    }

    @Test
    public void postPhotoSignsInPicksAnImageAndPublishesIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child 0 of the tab strip holds the tab views; index 2 is the third tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        PullToRefreshListView photos = (PullToRefreshListView) main.findViewById(R.id.casual_photo_listview);
        final ListView photoList = photos.getRefreshableView();
        // Counts only data rows by subtracting header and footer views; three photos are expected
        // at the start.
        waitFor("the casual photos", () -> photoList.getAdapter().getCount() - photoList.getHeaderViewsCount()
                - photoList.getFooterViewsCount() == 3);

        View postPhoto = main.findViewById(R.id.post_photo_button);
        // With no one signed in, the tap goes to the sign-in page; after signing in, the choice
        // dialog offers camera, album and cancel.
        postPhoto.performClick();
        signInOnPage(main, "test", "123456");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[拍照, 从相册选择, 取消]", java.util.Arrays.toString(items(choice)));
        // Signing in also shows the personal centre list; the dialog is cancelled with item 2 only
        // after that.
        waitFor("the personal centre", () -> main.findViewById(R.id.pcenter_listview).getVisibility() == View.VISIBLE);
        shadowOf(choice).clickOnItem(2);

        // Once signed in, a tap opens the dialog directly and starts no activity by itself.
        postPhoto.performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        choice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(choice.isShowing());
        // Item 1 asks for any image through ACTION_GET_CONTENT.
        shadowOf(choice).clickOnItem(1);
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        assertEquals("image/*", album.getType());
        Uri image = Uri.fromFile(smallImage("sea.png"));
        // Feeding the file URI back as the pick result makes MainActivity start
        // PublishPostActivity for fid "47", with the URI as the "imageUri" extra.
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(image));

        Intent publishIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PublishPostActivity.class.getName(), publishIntent.getComponent().getClassName());
        assertEquals("47", publishIntent.getStringExtra("fid"));
        assertEquals(image.toString(), publishIntent.getStringExtra("imageUri"));
        PublishPostActivity publish = Robolectric.buildActivity(PublishPostActivity.class, publishIntent).setup().get();
        ((EditText) publish.findViewById(R.id.new_post_title)).setText("雨后的彩虹");
        ((EditText) publish.findViewById(R.id.new_post_content)).setText("下班路上看到的彩虹。");
        publish.findViewById(R.id.new_post_submit).performClick();
        // Submitting finishes the publish screen with RESULT_OK; its result intent is then passed
        // back to MainActivity by hand.
        waitFor("the publishing", publish::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        shadowOf(main).receiveResult(publishIntent, Activity.RESULT_OK, shadowOf(publish).getResultIntent());

        assertEquals("发帖成功", ShadowToast.getTextOfLatestToast());
        // The new tid comes from the server reply carried in the "response_content" extra, and
        // MainActivity must open exactly that thread.
        String tid = new JSONObject(shadowOf(publish).getResultIntent().getStringExtra("response_content"))
                .getJSONObject("data").getString("tid");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(tid, open.getStringExtra("tid"));
        PostActivity post = Robolectric.buildActivity(PostActivity.class, open).setup().get();
        WebView content = (WebView) post.findViewById(R.id.post_content_webview);
        waitFor("the new thread", () -> shadowOf(content).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(content).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("雨后的彩虹") && html.contains("http://oss.forum.example/bbs/"));

        // A pull-to-refresh on the photo list must bring in the new post as the first of four
        // rows, showing the title and the signed-in name "test".
        pullDown(photos);
        waitFor("the refreshed list", () -> photoList.getAdapter().getCount() - photoList.getHeaderViewsCount()
                - photoList.getFooterViewsCount() == 4);
        View first = photoList.getAdapter().getView(photoList.getHeaderViewsCount(), null, photoList);
        assertTrue(texts(first).toString(), texts(first).contains("雨后的彩虹"));
        assertTrue(texts(first).toString(), texts(first).contains("test"));
    }

    @Test
    public void cameraOpensWhenStorageIsMountedAfterTheTabStarted() {
        // MediaScanner is registered under the MediaStore authority so that calls to the media
        // store's content URIs reach a provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Signing in ahead of time makes the post button open the choice dialog straight away.
        signIn("tk-test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Storage is mounted only after the activity has been set up, so the camera choice must
        // read the storage state at the time of the tap.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main.findViewById(R.id.post_photo_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output must point into the DCIM/Camera folder.
        assertTrue(output.toString(), output.getPath().contains("/DCIM/Camera/"));
    }
}
