/*
 * Drives publishing a new thread from a board page through PublishPostActivity under Robolectric,
 * and checks the result by reading the local forum server's own responses back. Small helpers fill
 * text fields, pick album images through each image button's chooser dialog, read a validation
 * code from a response header, and check a board's private background task by reflection. Each
 * test signs in or tries to, opens the board with BoardsTest's helpers or builds the publish page
 * from its intent, then passes activity results back by hand with receiveResult. The tests cover
 * the signed-out path, a full publish with topic type, images and code, a photo delivered after
 * the page was recreated, and the title and content limits.
 */
package io.yunos.bbs.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.yunos.bbs.AppTestSupport;
import io.yunos.bbs.R;
import io.yunos.bbs.ui.adapter.CategoryListAdapter;
import io.yunos.bbs.ui.forum.PlateList;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.PublishPostActivity;
import io.yunos.bbs.utils.CommonFunUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static io.yunos.bbs.forum.BoardsTest.enterBoards;
import static io.yunos.bbs.forum.BoardsTest.openBoard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Publishing a new thread from a board (PlateList -> PublishPostActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest extends AppTestSupport {

    /**
     * Thread-detail endpoint whose JSON "data" object carries title, author, fid, typeId and
     * content, used to check what the server stored for a new thread.
     */
    static final String DETAIL = "http://m.forum.example/thread/getTDetail.do";

    /**
     * Sets the text in one step, so no key events are sent; the field's text watchers still run,
     * which is what updates the word counter checked in the last test.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Whether the board has finished fetching its topic types (it shows nothing of them itself). */
    private static boolean topicTypesFetched(PlateList board) {
        // Reads the private getCategoryTask field because the board exposes no other sign that the
        // fetch is done; a renamed field surfaces as an AssertionError instead of a silent false.
        try {
            Field task = PlateList.class.getDeclaredField("getCategoryTask");
            task.setAccessible(true);
            // FINISHED is set only after onPostExecute has run, so callers wait here before
            // opening the publish page whose topic-type button they then check.
            return ((AsyncTask<?, ?, ?>) task.get(board)).getStatus() == AsyncTask.Status.FINISHED;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks an image from the album for the image button at index: a small PNG of that colour. */
    private static void addImage(PublishPostActivity publish, int index, int color) throws Exception {
        // The button after index must exist for the final check, so index is 0 or 1 here.
        int[] buttons = {R.id.new_post_image_0, R.id.new_post_image_1, R.id.new_post_image_2};
        publish.findViewById(buttons[index]).performClick();
        // Item 1 of the image chooser is taken as the album entry; the action check on the next
        // started intent confirms it asked for ACTION_GET_CONTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Named by index, e.g. pick0.png, in the cache dir; the photo test deletes that file later
        // so the image cannot be read at submit.
        File file = new File(context().getCacheDir(), "pick" + index + ".png");
        // A 120 by 90 bitmap filled with one colour; PNG is lossless, so the quality value 100 has
        // no effect.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands back the file's Uri as the result data, the way an album app returns a pick.
        shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // A successful pick reveals the next image button, so picks at 0 and 1 show buttons 1 and
        // 2.
        assertEquals(View.VISIBLE, publish.findViewById(buttons[index + 1]).getVisibility());
    }

    /** The code the user reads: the server's X-Validate-Code header of a fresh code image for the token. */
    private static String readValidationCode(String fid, String token) throws Exception {
        // Asks the server directly for a code for this board and token, reading the plain code
        // from the header so the test can type what a user would read off the image.
        HttpURLConnection c = (HttpURLConnection) new URL("http://m.bbs.example/thread/getPublishValidateCode.do?fid="
                + fid + "&token=" + token).openConnection();
        String code = c.getHeaderField("X-Validate-Code");
        // Only the header is needed; the body is never read.
        c.disconnect();
        return code;
    }

    @Test
    public void newPostSignedOutGoesThroughSignInToThePublishPage() throws Exception {
        // Tapping new post with no stored token leads to the sign-in page instead of publishing.
        PlateList board = openBoard(enterBoards(), "综合讨论");
        board.findViewById(R.id.post_new_button).performClick();
        signInOnPage(board, "val", "123456");

        // After sign-in the token is stored and the board starts the publish page for a result,
        // passing board id 2 and the board's title.
        assertEquals("tk-val", CommonFunUtils.getUserToken(context()));
        Intent publish = shadowOf(board).getNextStartedActivityForResult().intent;
        assertEquals(PublishPostActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals("2", publish.getStringExtra("fid"));
        assertEquals("综合讨论", publish.getStringExtra("plate_title"));
    }

    @Test
    public void publishesWithTopicTypeImagesAndCodeThenTheBoardOpensAndListsTheThread() throws Exception {
        signIn("tk-val");
        PlateList board = openBoard(enterBoards(), "综合讨论");
        // Waits for the board's topic-type fetch before tapping new post, so the page opens with
        // the types present.
        waitFor("the board's topic types", () -> topicTypesFetched(board));
        board.findViewById(R.id.post_new_button).performClick();
        IntentForResult toPublish = shadowOf(board).getNextStartedActivityForResult();
        // Robolectric starts no activity by itself, so the publish page is built from the intent
        // the board asked to start.
        PublishPostActivity publish = Robolectric.buildActivity(PublishPostActivity.class, toPublish.intent).setup().get();

        Button topicType = (Button) publish.findViewById(R.id.category_button);
        // The first topic type is selected by default.
        assertEquals("讨论", topicType.getText().toString());
        topicType.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView types = (ListView) dialog.findViewById(R.id.dialog_listview);
        assertTrue(types.getAdapter() instanceof CategoryListAdapter);
        assertEquals("[讨论][分享]", texts(types.getAdapter().getView(0, null, types)).toString()
                + texts(types.getAdapter().getView(1, null, types)));
        // Clicking position 1 selects the second type; the button is relabelled and the dialog
        // closes.
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        assertEquals("分享", topicType.getText().toString());
        assertFalse(dialog.isShowing());

        ImageView codeImage = (ImageView) publish.findViewById(R.id.new_post_validate_icon);
        // The code image is fetched in the background and only becomes visible once loaded.
        waitFor("the validation code image", () -> codeImage.getVisibility() == View.VISIBLE);
        codeImage.performClick();
        // Tapping the image asks for a new code; whatever bitmap is shown meanwhile may be null
        // but must not be recycled while still on screen.
        Bitmap shown = shownBitmap(codeImage);
        assertTrue(shown == null || !shown.isRecycled());
        waitFor("a new code image", () -> shownBitmap(codeImage) != null);
        addImage(publish, 0, Color.RED);
        addImage(publish, 1, Color.BLUE);
        type(publish, R.id.new_post_title, "带图的新帖");
        type(publish, R.id.new_post_content, "拍了两张照片，请大家看看");
        // A wrong code "x": the snapshot below lets the wait check, by reference, that a new image
        // replaced the refused one.
        type(publish, R.id.new_post_validate_code, "x");
        Bitmap refused = shownBitmap(codeImage);
        publish.findViewById(R.id.new_post_submit).performClick();
        // Both the expired-or-wrong toast and a changed image are required, since the page loads a
        // new code after a refusal.
        waitFor("the wrong code refused", () -> "验证码已过期或输入错误".equals(ShadowToast.getTextOfLatestToast())
                && shownBitmap(codeImage) != refused);
        // The code is read only after the refusal, for the same board 2 and token.
        type(publish, R.id.new_post_validate_code, readValidationCode("2", "tk-val"));
        publish.findViewById(R.id.new_post_submit).performClick();
        // A successful publish finishes the page, which sets its result.
        waitFor("the post published", publish::isFinishing);

        // Passes the publish page's result back to the board by hand; the board then shows the
        // success toast and opens the new thread.
        shadowOf(board).receiveResult(toPublish.intent, shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
        assertEquals("发帖成功", ShadowToast.getTextOfLatestToast());
        Intent thread = shadowOf(board).getNextStartedActivityForResult().intent;
        assertEquals(PostActivity.class.getName(), thread.getComponent().getClassName());
        // Looks up the stored thread by the tid passed to PostActivity.
        JSONObject detail = new JSONObject(serverPost(DETAIL, "tid", thread.getStringExtra("tid"))).getJSONObject("data");
        // Expected: the title, author val, board 2 and typeId 2 after choosing the second type.
        assertEquals("带图的新帖 val 2 2", detail.getString("title") + " " + detail.getString("author") + " "
                + detail.getString("fid") + " " + detail.getString("typeId"));
        // Counts attachment image tags in the content: splitting "a<img…b<img…c" on the tag prefix
        // gives 3 pieces, so minus one is 2, one per picked image.
        assertEquals(2, detail.getString("content").split("<img src=\"http://oss.forum.example/bbs/yunosbbs/attachment/fid2_").length - 1);

        // Pulls the board down to refresh; the new thread must then appear as row 1.
        BoardsTest.pull(board, true);
        waitFor("the new thread in the board", () -> texts(BoardsTest.threadRow(board, 1)).get(0).equals("带图的新帖"));
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasClosedArrivesAndAnImageGoneMissingStopsThePost() throws Exception {
        signIn("tk-test");
        // Taking a photo needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(context(), PublishPostActivity.class).putExtra("fid", "2").putExtra("plate_title", "综合讨论");
        ActivityController<PublishPostActivity> controller = Robolectric.buildActivity(PublishPostActivity.class, intent).setup();
        addImage(controller.get(), 0, Color.RED);
        IntentForResult camera = takePhoto(controller.get(), R.id.new_post_image_1);
        Bundle saved = new Bundle();
        // Saves state and tears the page down while the camera is open, as the system may do; the
        // next page is created from that saved bundle.
        controller.saveInstanceState(saved).pause().stop().destroy();
        PublishPostActivity publish = Robolectric.buildActivity(PublishPostActivity.class, intent).setup(saved).get();
        // Delivers the camera result with null data straight to the new page; the photo is found
        // from what the page saved, and button 2 appears as for a pick.
        publish.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, publish.findViewById(R.id.new_post_image_2).getVisibility());

        // Deleting the first picked image makes the submit fail: the failure toast shows and the
        // page stays open.
        assertTrue(new File(context().getCacheDir(), "pick0.png").delete());
        type(publish, R.id.new_post_title, "照片丢了");
        type(publish, R.id.new_post_content, "相册里的照片已经删掉了");
        publish.findViewById(R.id.new_post_submit).performClick();
        waitFor("the refusal", () -> "发帖失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(publish.isFinishing());
        // The board's total is still 24, so nothing was published.
        assertTrue(serverPost(BoardsTest.THREADS, "fid", "2", "page", "1").contains("\"total\":\"24\""));
    }

    @Test
    public void refusesEmptyOrLongTitleAndShortOrLongContent() {
        signIn("tk-test");
        Intent intent = new Intent(context(), PublishPostActivity.class).putExtra("fid", "2").putExtra("plate_title", "综合讨论");
        PublishPostActivity publish = Robolectric.buildActivity(PublishPostActivity.class, intent).setup().get();
        // enough is 6 characters; tooLong is 1001 copies of one character, built by replacing a
        // char array's NULs.
        String enough = "内容足够长了", tooLong = new String(new char[1001]).replace('\0', '字');
        // Each row holds title, content and the expected dialog message. Blank content counts as
        // empty; " 四个字啊 " is 6 characters like enough but only 4 after trimming, so content is
        // trimmed before the length check. Titles allow 30, content 1000.
        String[][] cases = {
            {"", enough, "标题和内容不能为空"},
            {"标题", " \n ", "标题和内容不能为空"},
            {new String(new char[31]).replace('\0', '题'), enough, "标题不能超过30个字"},
            {"标题", " 四个字啊 ", "内容太短了，请再多写几个字"},
            {"标题", tooLong, "内容不能超过1000个字"},
        };
        for (String[] c : cases) {
            type(publish, R.id.new_post_title, c[0]);
            type(publish, R.id.new_post_content, c[1]);
            publish.findViewById(R.id.new_post_submit).performClick();
            // The assertion message names the title and content length, so a failing row is
            // identifiable.
            assertEquals(c[0] + "/" + c[1].length(), c[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // Dismissing keeps the next case's dialog the latest one.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // After the last case the counter shows the content length, 1001, in red because it is
        // over the limit.
        TextView count = (TextView) publish.findViewById(R.id.new_post_word_now);
        assertEquals("1001", count.getText().toString());
        assertEquals(publish.getResources().getColor(R.color.red), count.getCurrentTextColor());
        // Back with unsent text asks to confirm discarding instead of finishing.
        pressBack(publish);
        assertEquals("确定放弃编辑并退出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(publish.isFinishing());
        assertTrue(serverPost(BoardsTest.THREADS, "fid", "2", "page", "1").contains("\"total\":\"24\""));
    }
}
