/*
 * Robolectric tests for replying to a thread. They cover the reply screen opened from
 * PostActivity, emotions and album or camera pictures, the validation code, content checks,
 * sign-in, locked threads, floor replies and rate limiting. The thread helpers openThread,
 * replies, rows, row and contentHtml come from ThreadViewTest. Each reply follows the same path.
 * PostActivity starts the reply screen for result, the test builds that screen from the started
 * intent, fills it and submits. The reply's result code and intent are then handed back to the
 * PostActivity with receiveResult, after which it toasts and reloads its replies.
 */
package io.yunos.bbs.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.yunos.bbs.AppTestSupport;
import io.yunos.bbs.R;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.ReplyPostActivity;
import io.yunos.bbs.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

import static io.yunos.bbs.post.ThreadViewTest.contentHtml;
import static io.yunos.bbs.post.ThreadViewTest.openThread;
import static io.yunos.bbs.post.ThreadViewTest.replies;
import static io.yunos.bbs.post.ThreadViewTest.row;
import static io.yunos.bbs.post.ThreadViewTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Replying to a thread. */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest extends AppTestSupport {

    /** The reply screen that the thread's reply button opens, once its validation-code image shows. */
    private static ReplyPostActivity openReply(PostActivity post, Intent[] started) {
        // The reply button refuses to open anything until the thread has loaded, so the content is
        // waited for first.
        waitFor("the content", post::isThreadLoadCompeleted);
        post.findViewById(R.id.post_reply_button).performClick();
        // The one-element array carries the started intent out to the caller. receiveResult on the
        // post later needs that same intent.
        started[0] = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(ReplyPostActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getBooleanExtra("needValidate", false));
        ReplyPostActivity reply = Robolectric.buildActivity(ReplyPostActivity.class, started[0]).setup().get();
        View codeImage = reply.findViewById(R.id.reply_post_validate_icon);
        // The code image becomes visible only once it has loaded, so a test can enter a code right
        // after this returns.
        waitFor("the validation-code image", () -> codeImage.getVisibility() == View.VISIBLE);
        return reply;
    }

    /** The code now expected for the token, read as the user reads it off a fresh code image. */
    private static String currentCode(String tid, String token) throws Exception {
        // The server reports the code it expects in the X-Validate-Code header of the code-image
        // URL for this tid and token. This lets the test submit a correct code without reading the
        // picture.
        HttpURLConnection c = (HttpURLConnection) new URL("http://m.forum.example/reply/getReplyValidateCode.do?tid="
                + tid + "&token=" + token).openConnection();
        String code = c.getHeaderField("X-Validate-Code");
        c.disconnect();
        return code;
    }

    private static String refusal(ReplyPostActivity reply, String content) {
        ((EditText) reply.findViewById(R.id.reply_post_content)).setText(content);
        reply.findViewById(R.id.reply_post_submit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    /** The size ("WxH") of the first picture in a reply row's content (a placeholder's while loading), or null. */
    private static String pictureIn(ListView list, int row) {
        // Header views come before the replies, so reply row 0 sits at getHeaderViewsCount() in
        // the adapter.
        TextView content = (TextView) list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list)
                .findViewById(R.id.post_reply_item_content);
        // Only the first ImageSpan counts; a 40x30 picture yields "40x30".
        ImageSpan[] pictures = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class);
        return pictures.length == 0 ? null
                : pictures[0].getDrawable().getBounds().width() + "x" + pictures[0].getDrawable().getBounds().height();
    }

    @Test
    public void replyWithEmotionAndImageShowsInTheThread() throws Exception {
        signIn("tk-val");
        PostActivity post = openThread("1004", "回复可见：主题资源下载");
        waitFor("the content", () -> contentHtml(post).contains("回复后可见"));
        Intent[] started = new Intent[1];
        ReplyPostActivity reply = openReply(post, started);

        EditText text = (EditText) reply.findViewById(R.id.reply_post_content);
        text.setText("感谢楼主的资源");
        // The cursor is moved to the end so the emotion tag is inserted after the typed text.
        text.setSelection(text.length());
        reply.findViewById(R.id.reply_post_add_emo).performClick();
        GridView emotions = (GridView) reply.findViewById(R.id.reply_post_emo);
        assertEquals(View.VISIBLE, emotions.getVisibility());
        // The first grid cell inserts the tag [emo01] at the cursor.
        emotions.performItemClick(emotions.getAdapter().getView(0, null, emotions), 0, 0);
        assertEquals("感谢楼主的资源[emo01]", text.getText().toString());

        reply.findViewById(R.id.reply_post_image_0).performClick();
        // Dialog item 1 is the album choice, as the GET_CONTENT action checked below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent album = shadowOf(reply).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File image = new File(context().getCacheDir(), "reply.png");
        // A 40x30 PNG in the cache directory is returned as the picked album file through its file
        // URI.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(reply).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        ((EditText) reply.findViewById(R.id.reply_post_validate_code)).setText(currentCode("1004", "tk-val"));
        reply.findViewById(R.id.reply_post_submit).performClick();
        waitFor("the reply", reply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        Intent answer = shadowOf(reply).getResultIntent();
        String content = new JSONObject(answer.getStringExtra("response_content")).getJSONObject("data")
                .getString("content");
        // The reply's returned content must contain an img tag on the upload host. Group 1 is that
        // picture's URL.
        Matcher img = Pattern.compile("<img src=\"(http://oss\\.forum\\.example/bbs/[^\"]+)\"").matcher(content);
        assertTrue(content, img.find());
        // The uploaded picture must be fetchable from that URL.
        assertTrue(HttpUtils.doHttpUrlConnectionGetMethod(img.group(1), new StringBuffer()));

        shadowOf(post).receiveResult(started[0], Activity.RESULT_OK, answer);
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        ListView replies = replies(post);
        // Thread 1004 starts with one reply, so two rows mean the new one arrived as row 1.
        waitFor("the new reply", () -> rows(replies) == 2);
        List<String> mine = row(replies, 1);
        assertTrue(mine.toString(), mine.containsAll(List.of("val", "2楼")));
        // The content text is the third text in the row. It is matched by prefix because the
        // picture follows the text.
        assertTrue(mine.toString(), mine.get(2).startsWith("感谢楼主的资源[emo01]"));
        Bitmap served;
        try (InputStream in = new URL(img.group(1)).openStream()) {
            served = BitmapFactory.decodeStream(in);
        }
        // The span's bounds must match the size of the decoded uploaded picture. This waits past
        // the placeholder until the real picture shows.
        waitFor("the reply's picture", () -> (served.getWidth() + "x" + served.getHeight())
                .equals(pictureIn(replies, 1)));
        // The part that was shown as "回复后可见" before the reply now appears in the content.
        waitFor("the hidden part", () -> contentHtml(post).contains("theme-pack.html"));
    }

    @Test
    public void replyButtonWaitsForContentSignsInAndRefusesALockedThread() throws Exception {
        Intent intent = new Intent(context(), PostActivity.class).putExtra("tid", "1001");
        // The controller stops short of visible(), and the click below comes before the thread has
        // loaded.
        ActivityController<PostActivity> controller = Robolectric.buildActivity(PostActivity.class, intent)
                .create().start().resume();
        PostActivity post = controller.get();
        post.findViewById(R.id.post_reply_button).performClick();
        assertEquals("帖子正在加载，请稍候", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(post).getNextStartedActivityForResult());

        // visible() lets the screen continue; the test then waits for the content before replying.
        controller.visible();
        waitFor("the content", post::isThreadLoadCompeleted);
        post.findViewById(R.id.post_reply_button).performClick();
        // No user is signed in, so the reply click leads to sign-in first. After signing in as
        // val, the reply screen is started.
        signInOnPage(post, "val", "123456");
        // peek leaves the intent queued for the get on the next line.
        waitFor("the reply screen", () -> shadowOf(post).peekNextStartedActivityForResult() != null);
        Intent reply = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(ReplyPostActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("1001", reply.getStringExtra("tid"));
        assertTrue(reply.getBooleanExtra("needValidate", false));

        // Thread 1002 is locked: the click only toasts and starts no reply screen.
        PostActivity locked = openThread("1002", null);
        waitFor("the locked thread", locked::isThreadLoadCompeleted);
        locked.findViewById(R.id.post_reply_button).performClick();
        assertEquals("该帖子已被锁定，不能回复", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(locked).getNextStartedActivityForResult());
    }

    @Test
    public void badRepliesAreRefusedAndAWrongCodeGetsANewImage() {
        signIn("tk-val");
        ReplyPostActivity reply = openReply(openThread("1001", null), new Intent[1]);
        // Content made only of spaces is refused with the empty-content message.
        assertEquals("回复内容不能为空", refusal(reply, "   "));
        assertEquals("内容太短了，请再多写几个字", refusal(reply, "好"));
        StringBuilder tooLong = new StringBuilder();
        // 1001 characters is one over the 1000 limit. The word counter still shows 1001 after the
        // refusal.
        for (int i = 0; i < 1001; i++) {
            tooLong.append('长');
        }
        assertEquals("回复内容不能超过1000个字", refusal(reply, tooLong.toString()));
        assertEquals("1001", ((TextView) reply.findViewById(R.id.reply_post_word_now)).getText().toString());

        ImageView codeImage = (ImageView) reply.findViewById(R.id.reply_post_validate_icon);
        // The drawable reference is kept so a new code image can be detected by identity.
        Drawable shown = codeImage.getDrawable();
        ((EditText) reply.findViewById(R.id.reply_post_content)).setText("这个版本很好用");
        ((EditText) reply.findViewById(R.id.reply_post_validate_code)).setText("12345");
        reply.findViewById(R.id.reply_post_submit).performClick();
        waitFor("the refusal", () -> "验证码已过期或输入错误".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("a new code image", () -> codeImage.getDrawable() != shown);
        assertFalse(reply.isFinishing());

        codeImage.performClick();
        // Tapping reloads the image. While it loads the bitmap may be null, but a bitmap still
        // shown must not be recycled.
        Bitmap tapped = shownBitmap(codeImage);
        assertTrue(tapped == null || !tapped.isRecycled());
        waitFor("the tapped code's new image", () -> codeImage.getDrawable() != null);
        // Offline, the tap's load fails; the image must become clickable again so the user can
        // retry.
        network(-1);
        codeImage.performClick();
        waitFor("the code image tappable again", codeImage::isClickable);
        // Back with typed content asks for confirmation instead of closing the screen.
        pressBack(reply);
        assertEquals("确定放弃编辑并退出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(reply.isFinishing());
    }

    @Test
    public void aPhotoTakenWhileTheReplyScreenWasClosedArrives() throws Exception {
        signIn("tk-test");
        // Storage is mounted so the camera choice can be used; takePhoto returns the camera
        // request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(context(), ReplyPostActivity.class).putExtra("tid", "1005");
        ActivityController<ReplyPostActivity> controller = Robolectric.buildActivity(ReplyPostActivity.class, intent).setup();
        IntentForResult camera = takePhoto(controller.get(), R.id.reply_post_image_0);
        Bundle saved = new Bundle();
        // The screen saves its state and is destroyed while the camera is open, then is rebuilt
        // from the saved bundle.
        controller.saveInstanceState(saved).pause().stop().destroy();
        ReplyPostActivity reply = Robolectric.buildActivity(ReplyPostActivity.class, intent).setup(saved).get();
        // The camera result arrives with null data, so the photo can only be found through what
        // the rebuilt screen restored. The second picture slot showing is taken as the sign that
        // the photo filled the first.
        reply.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, reply.findViewById(R.id.reply_post_image_1).getVisibility());
    }

    @Test
    public void replyToAFloorAndTooFrequentReplies() {
        signIn("tk-test");
        PostActivity post = openThread("1005", null);
        ListView replies = replies(post);
        // Thread 1005 shows two reply rows once loaded.
        waitFor("the thread", () -> post.isThreadLoadCompeleted() && rows(replies) == 2);
        // Row 1 is the second reply, labelled 2楼.
        View second = replies.getAdapter().getView(replies.getHeaderViewsCount() + 1, null, replies);
        second.findViewById(R.id.post_reply_item_reply).performClick();
        Intent started = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals("2楼", started.getStringExtra("replyTo"));
        // The default is true, so this only passes if the floor reply explicitly sets needValidate
        // to false.
        assertFalse(started.getBooleanExtra("needValidate", true));
        ReplyPostActivity reply = Robolectric.buildActivity(ReplyPostActivity.class, started).setup().get();
        assertEquals("回复2楼", titleOf(reply));
        ((EditText) reply.findViewById(R.id.reply_post_content)).setText("楼上说得对，谢谢");
        reply.findViewById(R.id.reply_post_submit).performClick();
        waitFor("the reply", reply::isFinishing);
        shadowOf(post).receiveResult(started, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        // The floor reply becomes row 2, labelled 3楼, and its content starts with "回复 2楼".
        waitFor("the new reply", () -> rows(replies) == 3);
        assertTrue(row(replies, 2).toString(), row(replies, 2).containsAll(List.of("3楼", "test")));
        assertTrue(row(replies, 2).get(2).startsWith("回复 2楼"));

        // A second reply right after the first is refused as too frequent, and the reply screen
        // stays open.
        post.findViewById(R.id.post_reply_button).performClick();
        ReplyPostActivity again = Robolectric.buildActivity(ReplyPostActivity.class,
                shadowOf(post).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) again.findViewById(R.id.reply_post_content)).setText("再补充一句话吧");
        again.findViewById(R.id.reply_post_submit).performClick();
        waitFor("the refusal", () -> "回复太频繁，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }
}
