/*
 * Starts UpdateService the way Android would, with app_name and download_url extras, then checks
 * what the download leaves behind: the file at FileUtils.updateFile, the notification's text and
 * install intent, and the application's broadcasts. Success and failure are told apart by polling
 * the first notification's text through waitFor.
 */
package io.yunos.bbs.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import io.yunos.bbs.AppTestSupport;
import io.yunos.bbs.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The APK download as Android starts it, against the stand-in's files. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest extends AppTestSupport {

    private static final String APK = "http://m.forum.example/apk/";

    @Test
    public void downloadedApkIsSavedWithTheSuccessNotificationAndBroadcast() throws Exception {
        // The saved file takes its name from the app name plus ".apk".
        UpdateService service = start("玩机攻略", APK + "bbs-2.0.apk");
        waitFor("the success notification", () -> "下载成功，点击安装".equals(shownText()));
        // The service stops itself once the download finishes.
        assertTrue(shadowOf(service).isStoppedBySelf());

        assertEquals("玩机攻略.apk", FileUtils.updateFile.getName());
        // Compares against the bytes fetched straight from the same URL, so the whole body must
        // have been written.
        assertArrayEquals(fetch(APK + "bbs-2.0.apk"), Files.readAllBytes(FileUtils.updateFile.toPath()));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("玩机攻略", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification opens the saved file as an APK package for installation.
        Intent install = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(FileUtils.updateFile), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(broadcasts().contains("io.yunos.bbs.UpdateWanjigonglueApk"));
    }

    @Test
    public void unknownApkEndsInTheFailureNotification() {
        start("测试版", APK + "no-such-app.apk");
        waitFor("the failure notification", () -> "下载失败".equals(shownText()));
        // A failed download leaves updateFile empty; length is also 0 when the file does not
        // exist.
        assertEquals(0, FileUtils.updateFile.length());
        assertTrue(broadcasts().isEmpty());
    }

    private static UpdateService start(String appName, String url) {
        // Sets external storage to mounted so the run does not depend on Robolectric's default
        // storage state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(context(), UpdateService.class)
                .putExtra("app_name", appName).putExtra("download_url", url);
        // Runs create and then onStartCommand with flags 0 and start id 1, in the order the system
        // uses.
        return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String shownText() {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        // Null while no notification has been posted, so waitFor keeps polling instead of failing.
        CharSequence text = all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }

    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        // Collects the action of every broadcast the application has sent.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        return actions;
    }

    private static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            // Copies the whole response body into memory for a byte-by-byte comparison.
            in.transferTo(out);
        }
        return out.toByteArray();
    }
}
