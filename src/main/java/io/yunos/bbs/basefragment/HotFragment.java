/*
 * Shows a paged list of hot threads with pull-down refresh and pull-up load-more, and switches to
 * a bundled HTML error page when there is no network. Both gestures, and the error page's script
 * bridge, go through updateHotDataInRefresh or updateHotDataInLoadMore, which decide whether a new
 * GetHotListDataAsyncTask may replace the one held in getHotListAsyncTask. The task sends the
 * shared page number pageNow in the background. Back on the UI thread it either replaces or
 * extends hotDataList, the list the adapter was built on, or shows a toast. Tapping a row opens
 * PostActivity for that thread.
 */
package io.yunos.bbs.basefragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import io.yunos.bbs.R;
import io.yunos.bbs.model.PostsData;
import io.yunos.bbs.ui.adapter.PlateListAdapter;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.utils.CommonFunUtils;
import io.yunos.bbs.utils.HttpUtils;
import io.yunos.bbs.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 热门主题列表界面
 */
public class HotFragment extends Fragment {
    /**
     * Application context, assigned in onActivityCreated; used for network checks, the adapter,
     * toasts and intents.
     */
    private Context mContext;

    private PullToRefreshListView refreshListView;

    /**
     * Given to the adapter once. Refresh and load-more change its contents in place and never
     * assign a new list.
     */
    private ArrayList<PostsData> hotDataList = new ArrayList<PostsData>();

    private PlateListAdapter hotListAdapter = null;

    /**
     * One-based page number sent with each request. Refresh resets it to 1, and load-more advances
     * it but steps back if the new page is empty.
     */
    private int pageNow = 1;

    /**
     * The current or most recently started fetch. It stays null until the first fetch, and both
     * update methods check it before starting another.
     */
    private GetHotListDataAsyncTask getHotListAsyncTask = null;

    /**
     * 异步刷新热门主题命令参数
     */
    private enum HOT_REFRESH_FLAG {
        MESSAGE_REFRESH, MESSAGE_LOADMORE
    };

    /**
     * Local error page shown in place of the list; WebAppInterface is exposed to it under the name
     * Android.
     */
    private WebView errorWebview;

    static final private int RESULT_CODE_REFRESH_OK = 1; // refresh ok

    static final private int RESULT_CODE_LOADMORE_OK = 2; // loadmore ok

    static final private int RESULT_CODE_NO_MORE_DATA = 3; // no more data

    static final private int RESULT_CODE_NO_NETWORK = 4; // not network

    /**
     * Default status of every task. A task that is cancelled before it starts, whose request
     * fails, or whose refresh returns no rows keeps this value, so no case in onPostExecute
     * matches it.
     */
    static final private int RESULT_CODE_CANCELLED = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hot_layout, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mContext = getActivity().getApplicationContext();

        // initLayout finds its views through the activity, so it needs the inflated layout, which
        // onCreateView has already supplied.
        initLayout();

        if (NetworkUtils.isNetworkAvailable(mContext)) {
            updateHotDataInRefresh();
        } else {
            showErrorPage();
        }

    }

    @Override
    public void onDestroy() {
        if (getHotListAsyncTask != null
                && getHotListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Marks an unfinished fetch as cancelled and interrupts its worker thread when the
            // fragment is destroyed.
            getHotListAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * 初始化热门主题布局
     */
    private void initLayout() {

        refreshListView = (PullToRefreshListView) getActivity()
                .findViewById(R.id.hot_listview);

        hotListAdapter = new PlateListAdapter(mContext, hotDataList);
        refreshListView.setAdapter(hotListAdapter);
        refreshListView.setOnItemClickListener(new HotListItemClickListener());
        // OnRefreshListener2 gives separate callbacks for a pull from the top and a pull from the
        // bottom.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                updateHotDataInRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                updateHotDataInLoadMore();
            }
        });

        errorWebview = (WebView) getActivity().findViewById(R.id.hot_error_webview);

        errorWebview.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On each press the page scrolls down one pixel and back to the saved offset, so
                // its position ends unchanged. Returning false leaves the touch to the WebView's
                // own handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int originalScrollY = errorWebview.getScrollY();
                    errorWebview.scrollTo(errorWebview.getScrollX(), errorWebview.getScrollY() + 1);
                    errorWebview.scrollTo(errorWebview.getScrollX(), originalScrollY);
                }
                return false;

            }
        });

        // webview is used for errorpage's loadmore/refresh button
        errorWebview.getSettings().setJavaScriptEnabled(true);
        // Only methods marked @JavascriptInterface on this object can be reached from the page.
        errorWebview.addJavascriptInterface(new WebAppInterface(mContext), "Android");
        errorWebview.loadUrl("file:///android_asset/" + "error.html");
    }

    private class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * The WebView invokes this from its own background thread, not the UI thread, so both
         * branches post their work to the view.
         */
        @JavascriptInterface
        public void refresh() {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                CommonFunUtils.printLog("Begin load data: " + pageNow);
                // Started on the UI thread, where the pull gestures use the same task field.
                errorWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        updateHotDataInRefresh();
                    }
                });
            } else {
                CommonFunUtils.printLog("reload errorpage");
                errorWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        // loadUrl is posted because WebView methods must be called on the UI
                        // thread.
                        errorWebview.loadUrl("file:///android_asset/" + "error.html");
                    }
                });
            }
        }
    }

    private void showErrorPage() {
        // The checks make repeated calls harmless; showErrorPage and showNormalPage always leave
        // exactly one of the two views visible.
        if (refreshListView.getVisibility() == View.VISIBLE) {
            refreshListView.setVisibility(View.GONE);
        }
        if (errorWebview.getVisibility() == View.GONE) {
            errorWebview.setVisibility(View.VISIBLE);
        }
    }

    private void showNormalPage() {
        if (errorWebview.getVisibility() == View.VISIBLE) {
            errorWebview.setVisibility(View.GONE);
        }
        if (refreshListView.getVisibility() == View.GONE) {
            refreshListView.setVisibility(View.VISIBLE);
        }
    }

    private void updateHotDataInRefresh() {

        // This has three cases. With no task, or a finished one, a refresh starts. With a
        // load-more running, that task is cancelled and a refresh replaces it, so pull-down wins
        // over pull-up. With a refresh already running, the request is dropped.
        if (getHotListAsyncTask == null ||
                getHotListAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {

            getHotListAsyncTask = new GetHotListDataAsyncTask(
                    HOT_REFRESH_FLAG.MESSAGE_REFRESH);
            getHotListAsyncTask.execute();

        } else if (getHotListAsyncTask != null &&
                getHotListAsyncTask.getFlag() ==
                HOT_REFRESH_FLAG.MESSAGE_LOADMORE) {

            getHotListAsyncTask.cancel(true);

            getHotListAsyncTask = new GetHotListDataAsyncTask(
                    HOT_REFRESH_FLAG.MESSAGE_REFRESH);
            getHotListAsyncTask.execute();

        }

    }

    private void updateHotDataInLoadMore() {
        // Load-more starts only when no fetch is running. Otherwise the pull is ignored, and the
        // running task's onRefreshComplete resets the indicator.
        if (getHotListAsyncTask == null ||
                getHotListAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {

            getHotListAsyncTask = new GetHotListDataAsyncTask(
                    HOT_REFRESH_FLAG.MESSAGE_LOADMORE);
            getHotListAsyncTask.execute();

        }
    }

    private void notifyHotDataRefresh(ArrayList<PostsData> tmpList) {
        // showNormalPage is called only here, so a successful refresh is what brings the list back
        // after the error page.
        hotDataList.clear();
        hotDataList.addAll(tmpList);

        hotListAdapter.notifyDataSetChanged();

        showNormalPage();
    }

    private void notifyHotDataLoadMore(ArrayList<PostsData> tmpList) {
        // Appends the page after the rows already shown, without changing which view is visible.
        hotDataList.addAll(tmpList);

        hotListAdapter.notifyDataSetChanged();
    }

    private class GetHotListDataAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fixed at construction. updateHotDataInRefresh reads it to decide whether a running task
         * may be cancelled.
         */
        private HOT_REFRESH_FLAG flag = null;

        /**
         * Rows parsed from the response. The field stays null when the request fails.
         */
        private ArrayList<PostsData> tmpList = null;

        private int statusCode = RESULT_CODE_CANCELLED;

        public GetHotListDataAsyncTask(HOT_REFRESH_FLAG flag) {
            this.flag = flag;
        }

        public HOT_REFRESH_FLAG getFlag() {
            return flag;
        }

        private void getHotData() {
            // The helper writes the response body into sBuffer; the page number is the only posted
            // parameter.
            StringBuffer sBuffer = new StringBuffer();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("page", String.valueOf(pageNow)));

            boolean bOk = HttpUtils.doHttpUrlConnectionPostMethod("http://forum.example/thread/getHotTList.do",
                    sBuffer, params);
            // On failure tmpList stays null, so the size checks in doInBackground leave statusCode
            // at its default.
            if (bOk) {
                tmpList = CommonFunUtils.parseHttpResponsePostsInfo(sBuffer);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isCancelled()) {
                // Without network no request is made, and only the status is set.
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    statusCode = RESULT_CODE_NO_NETWORK;
                } else {
                    switch (flag) {
                        case MESSAGE_REFRESH:
                            // Refresh always asks for page 1. An empty or failed refresh leaves
                            // the status at its default, so existing rows stay and no toast
                            // appears.
                            pageNow = 1;
                            getHotData();
                            if (tmpList != null && tmpList.size() > 0) {
                                statusCode = RESULT_CODE_REFRESH_OK;
                            }

                            break;
                        case MESSAGE_LOADMORE:
                            // Example: with page 1 shown, pageNow is 1 and a pull-up asks for page
                            // 2. If page 2 has rows, pageNow stays 2; if not, it returns to 1 and
                            // the no-more-data toast follows.
                            pageNow++;
                            getHotData();
                            if (tmpList != null && tmpList.size() > 0) {
                                statusCode = RESULT_CODE_LOADMORE_OK;
                            } else {
                                // The page is asked again by the next pull.
                                pageNow--;
                                statusCode = RESULT_CODE_NO_MORE_DATA;
                            }

                            break;
                    }

                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread and hands tmpList to the notify methods, which change the
            // adapter's list.
            if (!isCancelled()) {
                switch (statusCode) {
                    case RESULT_CODE_REFRESH_OK:
                        notifyHotDataRefresh(tmpList);
                        break;
                    case RESULT_CODE_LOADMORE_OK:
                        notifyHotDataLoadMore(tmpList);
                        break;
                    case RESULT_CODE_NO_MORE_DATA:
                        Toast.makeText(mContext, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        break;
                    case RESULT_CODE_NO_NETWORK:
                        Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
                        // The error page replaces the list only when no rows are shown yet.
                        // Existing rows stay visible alongside the toast.
                        if (hotDataList == null || hotDataList.size() == 0) {
                            showErrorPage();
                        }
                        break;
                }
            }

            // Runs for every status, including the default and no-network, so the indicator of
            // whichever gesture started the task is reset.
            refreshListView.onRefreshComplete();
        }
    }

    private class HotListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

            // The clicked row's data comes from the list's adapter at the given position.
            PostsData pData = (PostsData) parent.getAdapter()
                    .getItem(position);
            // Reports the selection to the statistics library with the page name hot, the row
            // position and the thread title.
            TBS.Adv.itemSelectedOnPage("hot", CT.List, "item", position, "name=" + pData.getTitle());
            Intent intent = new Intent(mContext, PostActivity.class);
            Bundle bundle = new Bundle();
            // PostActivity receives the thread id, reply count (shown in the reply bar) and title under these keys.
            bundle.putString("tid", pData.getTid());
            bundle.putString("detailInfo", pData.getNum());
            bundle.putString("title", pData.getTitle());

            intent.putExtras(bundle);
            startActivity(intent);
        }

    }

}
