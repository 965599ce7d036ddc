/*
 * Shows the list of forum plates and keeps a local SQLite cache of it in step with the server,
 * with four AsyncTasks running on one shared four-thread pool. On the first launch, or until a
 * cache has been written, plates are fetched over the network, shown, and then written to the
 * database, which flips a SharedPreferences flag. On later launches the cached plates are shown
 * first, and on Wi-Fi a second fetch replaces and re-caches them only if they differ. When a fetch
 * fails, a local error page in a WebView is shown instead, and its script can start the fetch
 * again through a JavaScript bridge.
 */
package io.yunos.bbs.ui.forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import hwdroid.app.HWActivity;

import io.yunos.bbs.R;
import io.yunos.bbs.model.BbsPlateData;
import io.yunos.bbs.support.database.DatabaseManager;
import io.yunos.bbs.ui.adapter.PlatesViewAdapter;
import io.yunos.bbs.utils.CommonFunUtils;
import io.yunos.bbs.utils.NetworkUtils;
import io.yunos.bbs.utils.ParseBbsForumData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ForumsActivity extends HWActivity {

    private Context mContext;
    private DatabaseManager databaseManager;
    private ArrayList<BbsPlateData> listDatas;

    private GetHttpForumsDataAsyncTask getHttpForumsDataAsyncTask;
    private InitBbsDatabaseAsyncTask initBbsDatabaseAsyncTask;
    private FetchBbsDataFromSQLiteAsyncTask fetchBbsDataFromSQLiteAsyncTask;
    private UpdateBbsDataAsyncTask updateBbsDataAsyncTask;
    private ExecutorService executorService;
    private RelativeLayout forumsLayout;
    private ListView forumsListView;
    private BaseAdapter bbsAdapter;
    private WebView errorWebview;
    /**
     * Read from preferences with a default of true, so a fresh install takes the network path; it
     * becomes false only after a non-empty plate list has been written to the database.
     */
    private boolean isFirst;
    private SharedPreferences sharedPreferences;
    private static final String SP_NAME = "first_into_forums";
    private static final String SP_KEY = "is_first";

    /**
     * Size of the pool shared by the fetch, cache-write, cache-read and update tasks, so all four
     * can run at once.
     */
    private static final int THREAD_NUM = 4;

    /**
     * Chooses which of the two views is on screen; see showDisplayView.
     */
    private enum ShowFlag {
        SHOW_LISTVIEW,
        SHOW_WEBVIEW,
    }

    public ForumsActivity() {
        // The pool is created with the activity and shut down in onDestroy.
        executorService = Executors.newFixedThreadPool(THREAD_NUM);
        // The adapter keeps this same list instance, so it is refilled in place and never
        // reassigned.
        listDatas = new ArrayList<BbsPlateData>();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityContentView(R.layout.plates_layout);

        showBackKey(true);
        setTitle2(getResources().getString(R.string.plates_head_name));

        mContext = getApplicationContext();
        databaseManager = DatabaseManager.getInstance(mContext);

        sharedPreferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        isFirst = sharedPreferences.getBoolean(SP_KEY, true);

        // Must run before the branch below, because the tasks and showDisplayView use the views
        // and adapter it sets up.
        initLayout();

        /**
         * 如果是第一次使用应用 ，获取网络数据
         * 否则，从数据库获取缓存数据，并主动刷新bbs的数据
         */
        if (isFirst) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                fetchHttpBbsDataProcess();
            } else {
                showDisplayView(ShowFlag.SHOW_WEBVIEW);
            }
        } else {
            // Later launches show the cached plates and then, on Wi-Fi, fetch fresh data to compare
            // with them.
            getGuideDataFromSQLite();
        }

    }

    @Override
    public void onBackKey() {
        // Stops any pending or running task before leaving, so a late onPostExecute does not
        // update views that are being torn down.
        CommonFunUtils.cancelTasks(getHttpForumsDataAsyncTask, initBbsDatabaseAsyncTask,
                fetchBbsDataFromSQLiteAsyncTask, updateBbsDataAsyncTask);
        super.onBackKey();
    }

    @Override
    protected void onDestroy() {
        CommonFunUtils.cancelTasks(getHttpForumsDataAsyncTask, initBbsDatabaseAsyncTask,
                fetchBbsDataFromSQLiteAsyncTask, updateBbsDataAsyncTask);
        // Lets tasks that are already running finish, but rejects new submissions from this point
        // on.
        executorService.shutdown();
        super.onDestroy();
    }

    private void initLayout() {
        forumsLayout = (RelativeLayout) findViewById(R.id.plates_layout);
        forumsListView = (ListView) findViewById(R.id.plates_list);
        bbsAdapter = new PlatesViewAdapter(mContext, listDatas);
        forumsListView.setAdapter(bbsAdapter);
        forumsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes listDatas, which holds the same items the adapter shows, so
                // the tapped row and its extras match.
                Intent intent = new Intent(mContext, PlateList.class);
                Bundle bundle = new Bundle();
                bundle.putString("fid", listDatas.get(position).getFid());
                bundle.putString("url", listDatas.get(position).getImageurl());
                bundle.putString("title", listDatas.get(position).getTitle());
                bundle.putString("headImageText", listDatas.get(position).getImageText());
                bundle.putString("headFid", listDatas.get(position).getHeadFid());
                bundle.putString("headTid", listDatas.get(position).getHeadTid());
                bundle.putString("headUrl", listDatas.get(position).getHeadUrl());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        
        errorWebview = (WebView) findViewById(R.id.plates_error_webview);
        errorWebview.setOnTouchListener(new View.OnTouchListener() {
            private int scrollYBeforeTouch;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On each press the page is scrolled down one pixel and back to the offset saved
                // just before, so its visible position ends up unchanged.
                if(event.getAction() == MotionEvent.ACTION_DOWN ){
                    scrollYBeforeTouch = errorWebview.getScrollY();
                    errorWebview.scrollTo(errorWebview.getScrollX(), errorWebview.getScrollY() + 1); 
                    errorWebview.scrollTo(errorWebview.getScrollX(), scrollYBeforeTouch);
                }
                // Returning false leaves the event unconsumed, so the WebView still handles the
                // touch itself.
                return false;
            }
        });
        
        WebSettings webSettings = errorWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // With LOAD_NO_CACHE the error page is loaded fresh each time instead of from the WebView
        // cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        errorWebview.getSettings().setJavaScriptEnabled(true);
        // Script in the loaded page reaches WebAppInterface under the global name Android, for
        // example Android.refresh().
        errorWebview.addJavascriptInterface(new WebAppInterface(mContext), "Android");
        errorWebview.loadUrl("file:///android_asset/error.html");
    }

    /**
     * Exactly one of the two views is visible afterwards; any flag other than SHOW_WEBVIEW shows
     * the plate list.
     */
    private void showDisplayView(ShowFlag showFlag) {
        switch (showFlag) {
            case SHOW_WEBVIEW:
                errorWebview.setVisibility(View.VISIBLE);
                forumsLayout.setVisibility(View.GONE);
                break;
            default:
                errorWebview.setVisibility(View.GONE);
                forumsLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The list is cleared and refilled rather than replaced, because the adapter reads this same
     * list; notifyDataSetChanged then redraws the rows.
     */
    private void notifyAdapterDataSetChanged(List<BbsPlateData> list) {
        listDatas.clear();
        listDatas.addAll(list);
        bbsAdapter.notifyDataSetChanged();
    }

    private void fetchHttpBbsDataProcess() {
        // A new task starts only when none exists or the last one has finished, since an AsyncTask
        // can run only once. A second refresh while a fetch is pending or running is dropped.
        if (getHttpForumsDataAsyncTask == null || getHttpForumsDataAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            getHttpForumsDataAsyncTask = new GetHttpForumsDataAsyncTask();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // On the shared pool this fetch can run alongside a cache write or read, instead
                // of waiting on the single serial executor that execute() uses.
                getHttpForumsDataAsyncTask.executeOnExecutor(executorService);
            } else {
                getHttpForumsDataAsyncTask.execute();
            }
        }
    }

    /**
     * Shared by the first fetch and the Wi-Fi update to write a plate list into the cache. A call
     * made while an earlier write is still running is dropped by the same guard.
     */
    private void initBbsDatabaseProcess(List<BbsPlateData> tmpDatas) {
        if (initBbsDatabaseAsyncTask == null || initBbsDatabaseAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            initBbsDatabaseAsyncTask = new InitBbsDatabaseAsyncTask(tmpDatas);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                initBbsDatabaseAsyncTask.executeOnExecutor(executorService);
            } else {
                initBbsDatabaseAsyncTask.execute();
            }
        }
    }

    /**
     * Starts the cache read for later launches. Its onPostExecute then chains into
     * updateBbsDataInWifi.
     */
    private void getGuideDataFromSQLite() {
        if (fetchBbsDataFromSQLiteAsyncTask == null
                || fetchBbsDataFromSQLiteAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            fetchBbsDataFromSQLiteAsyncTask = new FetchBbsDataFromSQLiteAsyncTask();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                fetchBbsDataFromSQLiteAsyncTask.executeOnExecutor(executorService);
            } else {
                fetchBbsDataFromSQLiteAsyncTask.execute();
            }
        }
    }

    /**
     * Started only after the cache has been shown, so the comparison in isTwoCollectionsEqual runs
     * against the cached plates in listDatas.
     */
    private void updateBbsDataInWifi() {
        if (updateBbsDataAsyncTask == null || updateBbsDataAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            updateBbsDataAsyncTask = new UpdateBbsDataAsyncTask();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                updateBbsDataAsyncTask.executeOnExecutor(executorService);
            } else {
                updateBbsDataAsyncTask.execute();
            }
        }
    }

    /**
     * Bridge object handed to the error page's JavaScript; it keeps its own context, which is the
     * application context passed in from initLayout.
     */
    private class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void refresh() {
            // Methods exposed through the JavaScript bridge run off the UI thread, so the fetch and
            // loadUrl are posted back to the WebView.
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                errorWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchHttpBbsDataProcess();
                    }
                });
            } else {
                errorWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        errorWebview.loadUrl("file:///android_asset/error.html");
                    }
                });
            }
        }
    }

    /**
     * 从网络获取论坛板块内容
     */
    private class GetHttpForumsDataAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Filled on the pool thread and read in onPostExecute, after doInBackground has finished.
         */
        private ArrayList<BbsPlateData> tmpDatas;

        public GetHttpForumsDataAsyncTask() {
            tmpDatas = new ArrayList<BbsPlateData>();
        }

        @Override
        protected void onPreExecute() {
            // Cancelling here means onPostExecute is not called, since AsyncTask calls onCancelled
            // instead, so the screen stays as it was.
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                this.cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                tmpDatas.addAll(ParseBbsForumData.getBbsForumData());
                return tmpDatas.size() > 0;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // False also when the parser returned an empty list, which is how a failed fetch comes
            // back; the error page then offers a refresh.
            if (result) {
                notifyAdapterDataSetChanged(tmpDatas);
                showDisplayView(ShowFlag.SHOW_LISTVIEW);
                // The plates are shown first and then handed to the cache writer; the writer reads
                // the same tmpDatas list on another thread.
                initBbsDatabaseProcess(tmpDatas);
            } else {
                showDisplayView(ShowFlag.SHOW_WEBVIEW);
            }
        }
    }

    /**
     * 第一次使用app时，需要将数据库初始化，以缓存数据
     */
    private class InitBbsDatabaseAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the caller's list itself, not a copy.
         */
        private List<BbsPlateData> tmpDatas;

        public InitBbsDatabaseAsyncTask(List<BbsPlateData> tmpData) {
            tmpDatas = tmpData;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // An empty or null list returns false, so the first-use flag stays true and the next
            // launch fetches from the network again.
            if (tmpDatas != null && tmpDatas.size() > 0) {
                databaseManager.initBbsForumsTable(tmpDatas);
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The flag is cleared only after initBbsForumsTable has returned, so later
                // launches read from a table that has already been filled.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(SP_KEY, false);
                editor.apply();
            }
        }
    }

    /**
     * 从本地数据库获取板块内容信息
     */
    private class FetchBbsDataFromSQLiteAsyncTask extends AsyncTask<Void, Void, Void> {

        private List<BbsPlateData> tmpDatas;

        public FetchBbsDataFromSQLiteAsyncTask() {
            tmpDatas = new ArrayList<BbsPlateData>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared before filling so the list holds only this read's rows.
            tmpDatas.clear();
            tmpDatas.addAll(databaseManager.getBbsForumsDatas());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The cached plates are shown even if the table returned none, and the Wi-Fi update
            // starts after that either way.
            notifyAdapterDataSetChanged(tmpDatas);
            updateBbsDataInWifi();
        }
    }

    /**
     * 用于WiFi状态下，自动更新缓存数据，并且每次更新后需要缓存新的数据
     */
    private class UpdateBbsDataAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private List<BbsPlateData> updateDatas;

        @Override
        protected void onPreExecute() {
            // Off Wi-Fi the update is cancelled before it runs, so onPostExecute is skipped and
            // the cached plates stay on screen.
            if (!NetworkUtils.isWifi(mContext)) {
                this.cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                updateDatas = new ArrayList<BbsPlateData>();
                updateDatas.clear();
                updateDatas.addAll(ParseBbsForumData.getBbsForumData());
                // True means the fresh data differs from what is shown, and only then is it
                // displayed and cached; an empty list is a failed fetch and keeps what is shown.
                return updateDatas.size() > 0 && !(isTwoCollectionsEqual());// 如果两个集合相同，不缓存新数据
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The fresh list is shown and then written over the cache, so the next comparison
                // is made against it.
                notifyAdapterDataSetChanged(updateDatas);
                initBbsDatabaseProcess(updateDatas);
            }
        }

        /** 判断原始数据是否与更新后的数据相同 */
        private boolean isTwoCollectionsEqual() {
            // Plates are compared position by position, so the same plates in a different order
            // count as changed. For example, 5 cached plates against 6 fetched ones fail the size
            // check and return false, so the new list is shown and cached.
            if (listDatas != null && updateDatas != null && listDatas.size() == updateDatas.size()) {
                int listLen = listDatas.size();
                for (int i = 0; i < listLen; i++) {
                    BbsPlateData oriData = listDatas.get(i);
                    BbsPlateData updateData = updateDatas.get(i);
                    // The plate's identity and display fields must all match; any single
                    // difference marks the lists as changed.
                    if (!(oriData.getFid().equals(updateData.getFid())
                            && oriData.getAuthority() == updateData.getAuthority()
                            && oriData.getIcon().equals(updateData.getIcon())
                            && oriData.getTitle().equals(updateData.getTitle())
                            && oriData.getImageurl().equals(updateData.getImageurl())
                            && oriData.getImageText().equals(updateData.getImageText()))) {
                        return false;
                    }

                    // A change in the thread or topic counts alone is enough to refresh, and both
                    // the old and the new values are logged.
                    if (!(oriData.getThreads().equals(updateData.getThreads()) && oriData.getTopics().equals(updateData.getTopics()))) {
                        CommonFunUtils.printLog("ori theads :" + oriData.getThreads() + ", ori topics:" + oriData.getTopics() +
                                "; update threads:" + updateData.getThreads() + ", update topics:" + updateData.getTopics()
                                + "; oridata title" + oriData.getTitle() + ", update title" + updateData.getTitle());
                        return false;
                    }

                    // Finally the head fields passed to PlateList must match. Only when every
                    // plate passes all three checks does the method return true.
                    if (!(oriData.getHeadFid().equals(updateData.getHeadFid())
                            && oriData.getHeadTid().equals(updateData.getHeadTid())
                            && oriData.getHeadUrl().equals(updateData.getHeadUrl()))) {
                        return false;
                    }
                }
            } else {
                CommonFunUtils.printLog("this is 1");
                return false;
            }
            return true;
        }
    }
}
