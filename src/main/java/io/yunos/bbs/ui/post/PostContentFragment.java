/*
 * Shows one thread's detail in a WebView. updateWebContent stores the thread id and runs
 * GetThreadDetailAsyncTask, which posts the id and, when the user is logged in, the token. Its
 * onPostExecute sorts the reply into thread data, a server error message or a network failure and
 * stores the result in fields. showThreadDetail renders whichever state is stored, but only while
 * the view exists, so results that arrive before onCreateView are shown by it later. The host
 * reads the progress value and lock flag, and replyUpdate, posted on the main handler, re-renders
 * from the hidden-content reply the host hands over.
 */
package io.yunos.bbs.ui.post;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

import io.yunos.bbs.R;
import io.yunos.bbs.utils.CommonFunUtils;
import io.yunos.bbs.utils.HttpUtils;
import io.yunos.bbs.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 帖子内容页("detail")<br>
 * updateWebContent(tid) 在视图创建之前调用: 先记下tid, 依附到Activity后即开始加载,
 * 加载结果在视图创建后显示。
 */
public class PostContentFragment extends Fragment {

    private static final String DETAIL_URL = "https://m.forum.example/thread/getTDetail.do";

    private static final String BASE_URL = "http://m.forum.example/";

    private static final String ERROR_PAGE = "file:///android_asset/error.html";

    /**
     * Progress steps: 10 once a request starts, 80 after the reply parses, 100 once the content is
     * rendered; any failure resets it to 0.
     */
    private static final int PROGRESS_STARTED = 10;

    static final int PROGRESS_PARSED = 80;

    private static final int PROGRESS_SHOWN = 100;

    private Context mContext;

    private WebView contentWebView;

    private WebView errorWebView;

    private ProgressBar loadingProgressBar;

    private String tid;

    /**
     * Set when updateWebContent runs before attach, because the task needs mContext; onAttach then
     * starts the load.
     */
    private boolean loadPending = false;

    private GetThreadDetailAsyncTask detailAsyncTask = null;

    /** 0..100, PostActivity 在 >= 80 时允许回复 */
    private volatile int threadLoadProgress = 0;

    private boolean isLocked = false;

    /** 无网络或请求失败时显示错误页 */
    private boolean showError = false;

    /** getTDetail.do 返回的data */
    private JSONObject threadData = null;

    /** 帖子不存在等服务器返回的错误信息 */
    private String errorMessage = null;

    /** 登录用户回复后, PostActivity取得的含隐藏内容的getTDetail.do返回 */
    private volatile String hiddenThreadDetail = null;

    /**
     * Main-looper handler, so posted runnables such as replyUpdate touch the views on the UI
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 用hiddenThreadDetail重新显示帖子内容(包括隐藏内容)
     */
    public Runnable replyUpdate = new Runnable() {
        @Override
        public void run() {
            // If the new reply does not parse, the old thread data stays and is rendered again;
            // the lock flag keeps its old value when the key is absent.
            JSONObject data = parseThreadData(hiddenThreadDetail);
            if (data != null) {
                threadData = data;
                isLocked = data.optBoolean("isLocked", isLocked);
            }
            showThreadDetail();
        }
    };

    public void updateWebContent(String tid) {
        this.tid = tid;
        // Without an Activity there is no context yet, so the load waits for onAttach.
        if (getActivity() != null) {
            loadThreadDetail();
        } else {
            loadPending = true;
        }
    }

    public int getThreadLoadProgress() {
        return threadLoadProgress;
    }

    public boolean getIsLocked() {
        return isLocked;
    }

    public void setHiddenThreadDetail(String json) {
        hiddenThreadDetail = json;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context is kept, so the task can use it for network checks and the token
        // after the Activity is gone.
        mContext = activity.getApplicationContext();
        if (loadPending) {
            loadPending = false;
            loadThreadDetail();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.post_content_layout, container, false);
        contentWebView = (WebView) view.findViewById(R.id.post_content_webview);
        loadingProgressBar = (ProgressBar) view.findViewById(R.id.post_content_loading);
        errorWebView = (WebView) view.findViewById(R.id.post_content_error_webview);
        // 错误页的刷新按钮通过"Android".refresh()重新加载
        errorWebView.getSettings().setJavaScriptEnabled(true);
        errorWebView.addJavascriptInterface(new WebAppInterface(), "Android");
        // Renders any state already loaded; if the load is still running it only sets the views'
        // visibility.
        showThreadDetail();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Nulled views make showThreadDetail return early, so a task that finishes after the view
        // is gone only updates fields.
        contentWebView = null;
        errorWebView = null;
        loadingProgressBar = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (detailAsyncTask != null
                && detailAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            // A cancelled task does not get onPostExecute, so no state changes after the fragment
            // is destroyed.
            detailAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    private void loadThreadDetail() {
        // Nothing to load until a thread id is set.
        if (TextUtils.isEmpty(tid)) {
            return;
        }
        // Only the newest task may apply its result; an older unfinished one is cancelled.
        if (detailAsyncTask != null
                && detailAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            detailAsyncTask.cancel(true);
        }
        detailAsyncTask = new GetThreadDetailAsyncTask();
        detailAsyncTask.execute();
    }

    /**
     * @return getTDetail.do 返回中的data, code不为200或无法解析时为null
     */
    private static JSONObject parseThreadData(String json) {
        // HttpUtils reads the status code from the body; any code other than 200 counts as no
        // data.
        if (json == null || HttpUtils.getResponseCode(json) != 200) {
            return null;
        }
        try {
            // Also null when the reply has no "data" object.
            return new JSONObject(json).optJSONObject("data");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 在视图已存在时显示当前状态: 错误页, 错误信息或帖子内容
     */
    private void showThreadDetail() {
        if (contentWebView == null) {
            return;
        }
        // The error page replaces both the spinner and the content.
        if (showError) {
            loadingProgressBar.setVisibility(View.GONE);
            contentWebView.setVisibility(View.GONE);
            errorWebView.setVisibility(View.VISIBLE);
            errorWebView.loadUrl(ERROR_PAGE);
            return;
        }
        errorWebView.setVisibility(View.GONE);
        contentWebView.setVisibility(View.VISIBLE);
        // Neither data nor message yet: the load is still running, so the spinner stays visible.
        if (threadData == null && errorMessage == null) {
            return; // 加载中
        }
        loadingProgressBar.setVisibility(View.GONE);
        // The viewport and max-width rules fit text and images to the screen width.
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"/>"
                + "<meta name=\"viewport\" content=\"width=device-width\"/>"
                + "<style>body{word-wrap:break-word;}img{max-width:100%;}"
                + ".author{color:#888888;font-size:smaller;}"
                + ".hidden{border:1px dashed #52B800;padding:8px;}</style></head><body>");
        // threadData is checked first, so if both it and errorMessage are set, the thread is
        // rendered and the message is ignored.
        if (threadData == null) {
            // The plain-text fields are HTML-escaped, while content and hidden below are appended
            // as they arrive, so their markup renders.
            html.append("<p>").append(TextUtils.htmlEncode(errorMessage)).append("</p>");
        } else {
            html.append("<h3 class=\"title\">")
                    .append(TextUtils.htmlEncode(threadData.optString("title")))
                    .append("</h3><p class=\"author\">")
                    .append(TextUtils.htmlEncode(threadData.optString("author")))
                    .append("&nbsp;&nbsp;")
                    .append(TextUtils.htmlEncode(threadData.optString("dateline")))
                    .append("</p><div class=\"content\">")
                    .append(threadData.optString("content"))
                    .append("</div>");
            // When hasHidden is set but no hidden text came back, a placeholder string stands in
            // for it.
            if (threadData.optBoolean("hasHidden")) {
                String hidden = threadData.optString("hidden");
                html.append("<div class=\"hidden\">");
                if (TextUtils.isEmpty(hidden)) {
                    html.append(TextUtils.htmlEncode(getString(R.string.post_hidden_after_reply)));
                } else {
                    html.append(hidden);
                }
                html.append("</div>");
            }
        }
        html.append("</body></html>");
        // The base URL makes relative links and images in the content resolve against the forum
        // site.
        contentWebView.loadDataWithBaseURL(BASE_URL, html.toString(), "text/html", "utf-8", null);
        if (threadData != null) {
            // Only a rendered thread reaches 100; an error message leaves the progress at 0.
            threadLoadProgress = PROGRESS_SHOWN;
        }
    }

    private void reportThreadStatus() {
        // Only a host that implements PostInterfaceListener is told; missing keys default to false
        // or an empty title.
        if (threadData == null || !(getActivity() instanceof PostInterfaceListener)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFavorite", threadData.optBoolean("isFavorite"));
        bundle.putBoolean("isLocked", threadData.optBoolean("isLocked"));
        bundle.putBoolean("isClosed", threadData.optBoolean("isClosed"));
        bundle.putBoolean("needValidate", threadData.optBoolean("needValidate"));
        bundle.putString("title", threadData.optString("title"));
        ((PostInterfaceListener) getActivity()).updateThreadStatus(bundle);
    }

    /**
     * 从getTDetail.do加载帖子, 登录时带上token
     */
    private class GetThreadDetailAsyncTask extends AsyncTask<Void, Void, Void> {

        private String token;

        private boolean answered = false;

        private String response;

        @Override
        protected void onPreExecute() {
            // With no network the error page shows at once and the task is cancelled, so
            // doInBackground skips the request and onPostExecute never runs.
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                threadLoadProgress = 0;
                showError = true;
                showThreadDetail();
                cancel(true);
                return;
            }
            // Read here, on the main thread, before the background step uses it.
            token = CommonFunUtils.getUserToken(mContext);
            threadLoadProgress = PROGRESS_STARTED;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isCancelled()) {
                StringBuffer sBuffer = new StringBuffer();
                List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
                reqParams.add(new BasicNameValuePair("tid", tid));
                // Readers who are not logged in send only tid.
                if (!TextUtils.isEmpty(token)) {
                    reqParams.add(new BasicNameValuePair("token", token));
                }
                // The reply body is written into sBuffer; answered holds the success flag from
                // HttpUtils.
                answered = HttpUtils.doHttpUrlConnectionPostMethod(DETAIL_URL, sBuffer, reqParams);
                response = sBuffer.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isCancelled()) {
                return;
            }
            // There are three outcomes. A 200 body with a data object is rendered. Any other code
            // read from an answered body gives the server's message. No answer, or code -1, gives
            // the error page.
            JSONObject data = answered ? parseThreadData(response) : null;
            if (data != null) {
                threadData = data;
                errorMessage = null;
                showError = false;
                // A missing isLocked reads as false.
                isLocked = data.optBoolean("isLocked");
                threadLoadProgress = PROGRESS_PARSED;
                reportThreadStatus();
            } else if (answered && HttpUtils.getResponseCode(response) != -1) {
                // 服务器给出的错误, 如帖子不存在
                threadLoadProgress = 0;
                showError = false;
                try {
                    // The message is the "data" field read as a string; if that is empty, the
                    // post_not_exist text is used instead.
                    errorMessage = new JSONObject(response).optString("data");
                } catch (Exception e) {
                    errorMessage = null;
                }
                if (TextUtils.isEmpty(errorMessage) && mContext != null) {
                    errorMessage = mContext.getString(R.string.post_not_exist);
                }
            } else {
                threadLoadProgress = 0;
                showError = true;
            }
            showThreadDetail();
        }
    }

    /**
     * Exposed to the error page's script as "Android".
     */
    private class WebAppInterface {

        @JavascriptInterface
        public void refresh() {
            // Bridge methods are called on a WebView background thread, so the work is posted to
            // the main handler before it touches any view.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Without network the error page is simply reloaded and the error state stays.
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        showError = false;
                        if (errorWebView != null) {
                            errorWebView.setVisibility(View.GONE);
                            // contentWebView and loadingProgressBar are nulled together with
                            // errorWebView, so one check covers all three.
                            contentWebView.setVisibility(View.VISIBLE);
                            loadingProgressBar.setVisibility(View.VISIBLE);
                        }
                        loadThreadDetail();
                    } else if (errorWebView != null) {
                        errorWebView.loadUrl(ERROR_PAGE);
                    }
                }
            });
        }
    }
}
