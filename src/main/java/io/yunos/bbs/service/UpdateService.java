/*
 * Downloads a file from the URL passed in the start intent and shows its progress in one
 * notification. onStartCommand reads the app_name and download_url extras and has FileUtils
 * prepare the target file. It then builds the notification and starts a worker thread that runs
 * downloadUpdateFile. The worker posts DOWNLOAD_OK or DOWNLOAD_FAILED to DownloadHandler, which
 * runs on the thread that created it. On success the handler points the notification at an install
 * intent for the saved file, sends a broadcast and stops the service; builder and
 * notificationManager are shared by both threads.
 */
package io.yunos.bbs.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import io.yunos.bbs.R;
import io.yunos.bbs.ui.main.MainActivity;
import io.yunos.bbs.utils.FileUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Update Service for download apk.
 */
public class UpdateService extends Service {

    /**
     * Both set from the start intent's extras in onStartCommand before the worker thread starts.
     */
    private String appName;
    private String downloadUrl;
    private static final int DOWNLOAD_FAILED = 2;
    private static final int DOWNLOAD_OK = 1;
    private static final int TIMEOUT = 10 * 1000;
    /**
     * Progress notifications advance in steps of this many percent.
     */
    private static final int DOWNLOAD_STEP = 10;
    /**
     * Every notification from this service reuses this id, so each post replaces the previous one
     * instead of adding another.
     */
    private static final int NOTIFY_ID = 0;

    public static final String APK_PATH = "";
    /**
     * Created in createUpdateThread on the calling thread, so messages are handled on that
     * thread's looper.
     */
    private DownloadHandler handler;

    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private Intent updateIntent;

    /**
     * @return the updateIntent
     */
    public Intent getUpdateIntent() {
        return updateIntent;
    }

    /**
     * @return the notificationManager
     */
    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * @return the builder
     */
    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    /**
     * @return the pendingIntent
     */
    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /**
     * @param pendingIntent the pendingIntent to set
     */
    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    /**
     * @return the appName
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Holds only a weak reference, so a queued message does not keep the service reachable after
     * it is gone.
     */
    private static class DownloadHandler extends Handler {
        private final WeakReference<UpdateService> updateServiceReference;

        /**
         * Constructor.
         * @param service UpdateService
         */
        public DownloadHandler(UpdateService service) {

            this.updateServiceReference = new WeakReference<UpdateService>(
                    service);
        }

        /**
         * handleMessage.
         * @param msg Message
         */
        @Override
        public void handleMessage(Message msg) {
            // get() returns null once the service has been garbage-collected.
            final UpdateService service = updateServiceReference.get();
            switch (msg.what) {
                // download success
                case DOWNLOAD_OK:
                    // A view intent with the APK MIME type on the saved file, so tapping the
                    // notification hands the file to the package installer.
                    Uri uri = Uri.fromFile(FileUtils.updateFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri,
                            "application/vnd.android.package-archive");
                    // Replaces the MainActivity pending intent built in createUpdateNotification.
                    service.setPendingIntent(PendingIntent.getActivity(
                            service.getApplicationContext(), 0, intent, 0));
                    service.getBuilder().setContentTitle(service.getAppName());
                    service.getBuilder().setContentText(
                            "\u4e0b\u8f7d\u6210\u529f\uff0c\u70b9\u51fb\u5b89\u88c5");
                    service.getBuilder().setContentIntent(
                            service.getPendingIntent());
                    service.getNotificationManager().notify(
                            NOTIFY_ID, service.getBuilder().build());

                    // Notifies any receiver registered for this action before the service stops
                    // itself.
                    Intent broadcast = new Intent(
                            "io.yunos.bbs.UpdateWanjigonglueApk");
                    service.sendBroadcast(broadcast);
                    service.stopSelf();
                    break;
                // download failed
                case DOWNLOAD_FAILED:
                    service.getBuilder().setContentTitle(service.getAppName());
                    service.getBuilder().setContentText(
                            "\u4e0b\u8f7d\u5931\u8d25");
                    // On failure the tap target stays as the MainActivity pending intent from
                    // createUpdateNotification.
                    service.getBuilder().setContentIntent(
                            service.getPendingIntent());
                    service.getNotificationManager().notify(
                            NOTIFY_ID, service.getBuilder().build());
                    service.stopSelf();
                    break;
                default:
                    if (service != null) {
                        service.stopService(service.getUpdateIntent());
                    }
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // not use
        return null;
    }

    /**
     * Overwrite onStart for handle client start service and request.
     *
     * @param intent : Intent for been download config.
     * @param flags : int.
     * @param startId : int.
     * @return flag :int.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The extras are read without checks, so the caller must supply both app_name and
        // download_url.
        Bundle bundle = intent.getExtras();
        appName = bundle.getString("app_name");
        downloadUrl = bundle.getString("download_url");

        // The worker and the success branch both read FileUtils.updateFile, so it must name the
        // target file once this returns.
        FileUtils.createFile(appName);

        // Must come before the thread starts, because downloadUpdateFile posts through builder and
        // notificationManager.
        createUpdateNotification();
        createUpdateThread();

        super.onStartCommand(intent, flags, startId);

        // If the process is killed before stopSelf, the system restarts the service with the same
        // intent, and the download starts over, overwriting the file.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Create thread and try to download apk according config.
     *
     */
    public void createUpdateThread() {

        // Built here on the caller's thread, normally the main thread from onStartCommand, so
        // handleMessage runs there rather than on the worker.
        handler = new DownloadHandler(UpdateService.this);

        // thread for download
        new Thread( new Runnable() {

            @Override
            public void run() {

                try {

                    long downloadSize = downloadUpdateFile(downloadUrl,
                            FileUtils.updateFile.toString());
                    // A body of zero bytes posts no message, leaving the last notification in
                    // place.
                    if (downloadSize > 0) {

                        // success
                        handler.sendMessage(handler.obtainMessage(DOWNLOAD_OK));
                    }
                } catch (Exception e) {
                    // Any exception, including the 404 check and timeouts, is reported as
                    // DOWNLOAD_FAILED.
                    handler.sendMessage(handler.obtainMessage(DOWNLOAD_FAILED));
                }
            }
        }).start();
    }

    /**
     * Streams the response body into saveFileName, overwriting it, and returns the byte count; it
     * throws on HTTP 404, on a timeout or on any other I/O error.
     */
    public long downloadUpdateFile(String downloadUrl, String saveFileName)
            throws Exception {

        int updateCount = 0;

        // url object
        URL url = new URL(downloadUrl);
        // HttpURLConnection connection
        HttpURLConnection httpConnection = (HttpURLConnection) url
                .openConnection();
        // set timeout
        httpConnection.setConnectTimeout(TIMEOUT);
        // The 10-second limit applies to connecting and separately to each blocking read.
        httpConnection.setReadTimeout(TIMEOUT);

        // get length of apk
        httpConnection.connect();
        // Total size used as the denominator of the progress percentage.
        final long lengthOfApk = httpConnection.getContentLength();

        if (httpConnection.getResponseCode() == 404) {

            throw new Exception("File is not exist!");
        }

        // InputStream and OutputStream
        FileOutputStream fOutputStream = new FileOutputStream(saveFileName,
                false);
        InputStream inputStream = httpConnection.getInputStream();

        byte[] buffer = new byte[1024];
        int readLength = 0;
        long downloadSize = 0;

        // read the file and report progress
        while ((readLength = inputStream.read(buffer)) != -1) {

            // write buffer for write fOutputStream
            fOutputStream.write(buffer, 0, readLength);

            // downloaded length so far
            downloadSize += readLength;

            // only update the notification at every further step of progress
            if (updateCount != 0
                    && (downloadSize * 100) / lengthOfApk < updateCount
                            + DOWNLOAD_STEP) {

                // Example with lengthOfApk 1000: the first chunk always posts, since updateCount
                // starts at 0, showing 10%. With updateCount at 10, 150 bytes gives 15, which is
                // below 20, so nothing is posted. At 200 bytes, 20 is not below 20, so the label
                // becomes 20%. The label moves one step per chunk at most, so after a large jump
                // it lags behind the real percentage.
                continue;
            }

            // update count add
            updateCount += DOWNLOAD_STEP;

            // The title leaves the app name while downloading; the success and failure branches
            // put the app name back.
            builder.setContentTitle("\u6b63\u5728\u4e0b\u8f7d...");
            builder.setContentText(updateCount + "%");

            // notification
            notificationManager.notify(NOTIFY_ID, builder.build());
        }

        // close InputStream
        if (httpConnection != null) {
            httpConnection.disconnect();
        }

        inputStream.close();
        // close OutputStream
        fOutputStream.close();

        // return value
        return downloadSize;
    }

    /**
     * Create a notification for show user that start downloading files.
     *
     */
    private void createUpdateNotification() {

        // get NotificationManager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Auto-cancel removes the notification when the user taps it.
        builder = new NotificationCompat.Builder(UpdateService.this)
                .setLargeIcon(
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_launcher))
                .setTicker("\u5f00\u59cb\u4e0b\u8f7d")
                .setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true);
        updateIntent = new Intent(this, MainActivity.class);
        // The first tap target opens MainActivity; the success branch replaces it with the install
        // intent.
        pendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(appName);
        builder.setContentText("\u4e0b\u8f7d\uff1a%0");
        // Posted with NOTIFY_ID, so the first progress update replaces it.
        notificationManager.notify(NOTIFY_ID, builder.build());
    }
}
