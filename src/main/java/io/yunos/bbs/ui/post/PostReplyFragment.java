/*
 * Lists a thread's replies. GetReplyListAsyncTask fetches one page at a time in the background,
 * and its onPostExecute merges the page into replyList, which addReplies keeps unique by pid and
 * sorted by floor. ReplyListAdapter renders that list, turning reply HTML into text and loading
 * images on demand. Pulling down reloads page 1 and pulling up asks for the page after pageNow;
 * one task runs at a time, except that a refresh replaces a running load-more. replyUpdate, posted
 * on the main handler after the host stores a new reply, inserts that reply, scrolls to it and
 * asks the host to fetch the thread's hidden content.
 */
package io.yunos.bbs.ui.post;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import io.yunos.bbs.R;
import io.yunos.bbs.utils.HttpUtils;
import io.yunos.bbs.utils.ImageLoaderUtils;
import io.yunos.bbs.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帖子回复页("reply")<br>
 * 从getReplyList.do分页加载回复(每页20条), 上拉加载下一页, 下拉刷新。
 */
public class PostReplyFragment extends Fragment {

    private static final String REPLY_LIST_URL = "http://m.forum.example/reply/getReplyList.do";

    /** PostActivity.GET_HIDDEN_THREAD_DETAIL */
    private static final int GET_HIDDEN_THREAD_DETAIL = 8;

    /**
     * Outcome codes a task sets in the background and acts on in onPostExecute. RESULT_CODE_FAILED
     * is the default, covers any request or parse failure, and shows no toast.
     */
    private static final int RESULT_CODE_REFRESH_OK = 1;

    private static final int RESULT_CODE_LOADMORE_OK = 2;

    private static final int RESULT_CODE_NO_MORE_DATA = 3;

    private static final int RESULT_CODE_NO_NETWORK = 4;

    private static final int RESULT_CODE_FAILED = 5;

    private Context mContext;

    private PullToRefreshListView refreshListView;

    private TextView detailInfoTextView;

    private TextView emptyTextView;

    private ReplyListAdapter replyListAdapter;

    private final ArrayList<ReplyData> replyList = new ArrayList<ReplyData>();

    private String tid;

    private String detailInfo;

    /**
     * Last page merged into the list; 0 before the first refresh.
     */
    private int pageNow = 0;

    private boolean refreshPending = false;

    /**
     * Stays false until a refresh succeeds, so the empty hint is not shown while the first page
     * loads.
     */
    private boolean firstPageLoaded = false;

    private GetReplyListAsyncTask replyListAsyncTask = null;

    /** 刚发表的回复, 刷新后若不在第一页仍保留显示 */
    private ReplyData lastReply = null;

    /** ReplyPostActivity 的返回 */
    private volatile String replyContent = null;

    /** 回复中的图片, 按地址; 加载中或加载失败时为null */
    private final HashMap<String, Drawable> replyImages = new HashMap<String, Drawable>();

    /**
     * 回复内容中的<img>: 首次遇到时在后台加载, 加载完成后刷新列表显示图片
     */
    private final Html.ImageGetter replyImageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(final String source) {
            // A null entry marks a load already started, so repeated binds of the same row do not
            // request the image again; null is returned until the image arrives, and stays if the
            // load fails.
            if (!replyImages.containsKey(source)) {
                replyImages.put(source, null);
                ImageLoaderUtils.initImageLoader(mContext);
                ImageLoader.getInstance().loadImage(source, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Bounds equal the bitmap's pixel size, e.g. a 300×200 bitmap gives
                        // 0,0,300,200; a drawable's default bounds are empty, which would draw
                        // nothing.
                        Drawable image = new BitmapDrawable(mContext.getResources(), loadedImage);
                        image.setBounds(0, 0, loadedImage.getWidth(), loadedImage.getHeight());
                        replyImages.put(source, image);
                        // Refreshing the adapter rebinds the rows, so fromHtml runs again and now
                        // gets the stored drawable.
                        notifyReplyListChanged();
                    }
                });
            }
            return replyImages.get(source);
        }
    };

    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 显示刚发表的回复, 并让PostActivity取帖子的隐藏内容
     */
    public Runnable replyUpdate = new Runnable() {
        @Override
        public void run() {
            // Taken and cleared first, so each stored reply is handled once even if the runnable
            // is posted again.
            String json = replyContent;
            replyContent = null;
            if (json == null || HttpUtils.getResponseCode(json) != 200) {
                return;
            }
            try {
                ReplyData reply = ReplyData.fromJson(new JSONObject(json).optJSONObject("data"));
                if (reply != null) {
                    // Kept so that a later refresh, which clears the list, puts this reply back
                    // even when it is not on page 1.
                    lastReply = reply;
                    addReplies(Collections.singletonList(reply));
                    notifyReplyListChanged();
                    if (refreshListView != null) {
                        ListView listView = refreshListView.getRefreshableView();
                        // The list index is offset by the list's header views so the new reply
                        // scrolls into view.
                        listView.setSelection(indexOfReply(reply.pid) + listView.getHeaderViewsCount());
                    }
                }
            } catch (Exception e) {
                // 无法解析时只刷新列表
            }
            // Sent after every 200 reply, even if the body could not be parsed.
            if (getActivity() instanceof PostActivity) {
                ((PostActivity) getActivity()).getHandler()
                        .sendEmptyMessage(GET_HIDDEN_THREAD_DETAIL);
            }
        }
    };

    /**
     * 重新加载回复的第一页
     */
    public void updatePostReply(String tid) {
        this.tid = tid;
        // Same deferral as the content page: without an Activity there is no context, so the
        // refresh waits for onAttach.
        if (getActivity() != null) {
            updateReplyInRefresh();
        } else {
            refreshPending = true;
        }
    }

    public void updateDetailInfo(String detailInfo) {
        this.detailInfo = detailInfo;
        showDetailInfo();
    }

    public void setReplyContent(String responseJson) {
        replyContent = responseJson;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity.getApplicationContext();
        if (refreshPending) {
            refreshPending = false;
            updateReplyInRefresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.post_reply_layout, container, false);
        detailInfoTextView = (TextView) view.findViewById(R.id.post_reply_detail_info);
        emptyTextView = (TextView) view.findViewById(R.id.post_reply_empty);
        refreshListView = (PullToRefreshListView) view.findViewById(R.id.post_reply_listview);
        // BOTH enables pull-down for refresh and pull-up for load more.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        replyListAdapter = new ReplyListAdapter(inflater);
        refreshListView.setAdapter(replyListAdapter);
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the list's header views; for those the wrapping adapter
                // returns something other than ReplyData, and the check skips them.
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof ReplyData) {
                    replyToFloor((ReplyData) item);
                }
            }
        });
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                updateReplyInRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                updateReplyInLoadMore();
            }
        });
        // Re-applies state kept across view re-creation, including replies loaded while no view
        // existed.
        showDetailInfo();
        notifyReplyListChanged();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Nulled so tasks and image callbacks that finish later only update the data.
        refreshListView = null;
        detailInfoTextView = null;
        emptyTextView = null;
        replyListAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (replyListAsyncTask != null
                && replyListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            replyListAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    private void showDetailInfo() {
        if (detailInfoTextView != null) {
            detailInfoTextView.setText(detailInfo);
            // Hidden when there is no info text.
            detailInfoTextView.setVisibility(TextUtils.isEmpty(detailInfo) ? View.GONE : View.VISIBLE);
        }
    }

    private void replyToFloor(ReplyData reply) {
        // Records an analytics click for the detail page before the reply flow starts.
        TBS.Adv.ctrlClickedOnPage("detail", CT.Button, "reply_floor");
        if (getActivity() instanceof PostInterfaceListener) {
            ((PostInterfaceListener) getActivity()).checkLoginAndReply(getFloorText(reply));
        }
    }

    private String getFloorText(ReplyData reply) {
        return getString(R.string.post_reply_floor, reply.floor);
    }

    private int indexOfReply(String pid) {
        for (int i = 0; i < replyList.size(); i++) {
            // Linear search; returns -1 when absent.
            if (replyList.get(i).pid.equals(pid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 加入回复(按pid去重), 按楼层排序
     */
    private void addReplies(List<ReplyData> replies) {
        // Duplicates are matched by pid, not floor. E.g. a list holding a (floor 2) and b (floor
        // 3), given c (floor 1) and a again, ends as c, a, b.
        for (ReplyData reply : replies) {
            if (indexOfReply(reply.pid) < 0) {
                replyList.add(reply);
            }
        }
        // Collections.sort is stable, so equal floors keep their insertion order.
        Collections.sort(replyList, new Comparator<ReplyData>() {
            @Override
            public int compare(ReplyData a, ReplyData b) {
                return a.floor < b.floor ? -1 : (a.floor == b.floor ? 0 : 1);
            }
        });
    }

    private void notifyReplyListChanged() {
        if (replyListAdapter != null) {
            replyListAdapter.notifyDataSetChanged();
        }
        if (emptyTextView != null) {
            // Shown only after a successful first page came back with nothing in it.
            emptyTextView.setVisibility(firstPageLoaded && replyList.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateReplyInRefresh() {
        // 刷新会取代正在进行的加载更多; 正在刷新时不重复刷新
        if (TextUtils.isEmpty(tid)) {
            return;
        }
        // With no running task a fresh refresh starts; a running refresh is left alone and ends
        // the pull itself.
        if (replyListAsyncTask == null
                || replyListAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            replyListAsyncTask = new GetReplyListAsyncTask(false);
            replyListAsyncTask.execute();
        } else if (replyListAsyncTask.loadMore) {
            replyListAsyncTask.cancel(true);
            replyListAsyncTask = new GetReplyListAsyncTask(false);
            replyListAsyncTask.execute();
        }
    }

    private void updateReplyInLoadMore() {
        if (TextUtils.isEmpty(tid)) {
            // The pull-up gesture must still be ended, even though nothing loads.
            completeRefresh();
            return;
        }
        // If a task is running, nothing new starts and that task's onPostExecute ends the pull.
        if (replyListAsyncTask == null
                || replyListAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            replyListAsyncTask = new GetReplyListAsyncTask(true);
            replyListAsyncTask.execute();
        }
    }

    private void completeRefresh() {
        if (refreshListView != null) {
            // Posted rather than called directly, so it runs after the current refresh callback
            // returns.
            refreshListView.post(new Runnable() {
                @Override
                public void run() {
                    if (refreshListView != null) {
                        refreshListView.onRefreshComplete();
                    }
                }
            });
        }
    }

    private class GetReplyListAsyncTask extends AsyncTask<Void, Void, Void> {

        private final boolean loadMore;

        private final int page;

        private ArrayList<ReplyData> tmpList = null;

        private int statusCode = RESULT_CODE_FAILED;

        public GetReplyListAsyncTask(boolean loadMore) {
            this.loadMore = loadMore;
            // The page is fixed when the task is created, e.g. pageNow 2 gives page 3 for
            // load-more; a refresh always asks for page 1.
            this.page = loadMore ? pageNow + 1 : 1;
        }

        private void getReplyData() {
            StringBuffer sBuffer = new StringBuffer();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("tid", tid));
            params.add(new BasicNameValuePair("page", String.valueOf(page)));
            // tmpList stays null if the request fails, the code is not 200 or the JSON does not
            // parse; a missing data array gives an empty list.
            if (HttpUtils.doHttpUrlConnectionPostMethod(REPLY_LIST_URL, sBuffer, params)
                    && HttpUtils.getResponseCode(sBuffer.toString()) == 200) {
                try {
                    JSONArray data = new JSONObject(sBuffer.toString()).optJSONArray("data");
                    tmpList = new ArrayList<ReplyData>();
                    for (int i = 0; data != null && i < data.length(); i++) {
                        // Array entries that are not objects give null and are skipped.
                        ReplyData reply = ReplyData.fromJson(data.optJSONObject(i));
                        if (reply != null) {
                            tmpList.add(reply);
                        }
                    }
                } catch (Exception e) {
                    tmpList = null;
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isCancelled()) {
                // The network check runs just before the request, on the background thread.
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    statusCode = RESULT_CODE_NO_NETWORK;
                } else {
                    getReplyData();
                    if (tmpList != null) {
                        // An empty first page still counts as a successful refresh; an empty later
                        // page means there is no more data.
                        if (!loadMore) {
                            statusCode = RESULT_CODE_REFRESH_OK;
                        } else if (tmpList.size() > 0) {
                            statusCode = RESULT_CODE_LOADMORE_OK;
                        } else {
                            statusCode = RESULT_CODE_NO_MORE_DATA;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isCancelled()) {
                switch (statusCode) {
                    case RESULT_CODE_REFRESH_OK:
                        // A refresh replaces the whole list, then re-adds lastReply so a freshly
                        // posted reply survives.
                        replyList.clear();
                        firstPageLoaded = true;
                        pageNow = 1;
                        addReplies(tmpList);
                        if (lastReply != null) {
                            addReplies(Collections.singletonList(lastReply));
                        }
                        notifyReplyListChanged();
                        break;
                    case RESULT_CODE_LOADMORE_OK:
                        // pageNow advances only on success, so a failed load-more asks for the
                        // same page again next time.
                        pageNow = page;
                        addReplies(tmpList);
                        notifyReplyListChanged();
                        break;
                    case RESULT_CODE_NO_MORE_DATA:
                        Toast.makeText(mContext, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        break;
                    case RESULT_CODE_NO_NETWORK:
                        Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            // Runs for every outcome, so the pull indicator always ends.
            if (refreshListView != null) {
                refreshListView.onRefreshComplete();
            }
        }
    }

    private class ReplyListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ReplyListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return replyList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end give null rather than an exception.
            return position < replyList.size() ? replyList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.post_reply_item, parent, false);
                holder = new ViewHolder();
                holder.floorTextView = (TextView) convertView.findViewById(R.id.post_reply_item_floor);
                holder.authorTextView = (TextView) convertView.findViewById(R.id.post_reply_item_author);
                holder.contentTextView = (TextView) convertView.findViewById(R.id.post_reply_item_content);
                holder.datelineTextView = (TextView) convertView.findViewById(R.id.post_reply_item_dateline);
                holder.replyButton = (Button) convertView.findViewById(R.id.post_reply_item_reply);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ReplyData reply = replyList.get(position);
            holder.floorTextView.setText(getFloorText(reply));
            holder.authorTextView.setText(reply.author);
            // The HTML is parsed on every bind, and the image getter may start loads here.
            holder.contentTextView.setText(Html.fromHtml(reply.content, replyImageGetter, null));
            holder.datelineTextView.setText(reply.dateline);
            // The listener is set on every bind, so a recycled row replies to the reply it now
            // shows.
            holder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replyToFloor(reply);
                }
            });
            return convertView;
        }
    }

    private static class ViewHolder {
        TextView floorTextView;
        TextView authorTextView;
        TextView contentTextView;
        TextView datelineTextView;
        Button replyButton;
    }

    /**
     * getReplyList.do 与 reply_2_1_6.do 返回的一条回复
     */
    private static class ReplyData {
        String pid;
        int floor;
        String author;
        String content;
        String dateline;

        /**
         * Missing keys give empty strings and floor 0; a null object gives null.
         */
        static ReplyData fromJson(JSONObject obj) {
            if (obj == null) {
                return null;
            }
            ReplyData reply = new ReplyData();
            reply.pid = obj.optString("pid");
            reply.floor = obj.optInt("floor");
            reply.author = obj.optString("author");
            reply.content = obj.optString("content");
            reply.dateline = obj.optString("dateline");
            return reply;
        }
    }
}
