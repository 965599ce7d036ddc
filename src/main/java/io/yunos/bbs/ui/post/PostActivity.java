/*
 * Shows one forum thread as a two-tab pager: a content page and a reply page, both given the
 * thread id during onCreate. The id comes from saved state, from a VIEW intent's URI, or from
 * intent extras. Thread status reported through updateThreadStatus is delivered as a message to
 * PostHandler, so the activity's fields change on the main thread. The same handler starts the
 * hidden-detail fetch and tells the content fragment to refresh. Replying and favoriting need a
 * token; without one, LoginManager is started for a result and onActivityResult repeats the action
 * with the re-read token.
 */
package io.yunos.bbs.ui.post;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import io.yunos.bbs.R;
import io.yunos.bbs.basefragment.PCenterFragment;
import io.yunos.bbs.layout.PagerSlidingTabStrip;
import io.yunos.bbs.login.LoginManager;
import io.yunos.bbs.utils.CommonFunUtils;
import io.yunos.bbs.utils.HttpUtils;
import io.yunos.bbs.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends FragmentActivity implements
        PostInterfaceListener {

    /**
     * Request codes 0, 12 and 13 are matched in onActivityResult, while message codes 4, 8 and 9
     * are matched in PostHandler; the two sets never meet.
     */
    private static final int GET_REPLY_CONTENT = 0;

    private static final int REQUEST_LOGIN_FOR_COLLECT = 12;

    private static final int REPLY_NEED_LOGIN = 13;

    private static final int UPDATE_THREAD_STATUS = 4;

    private static final int GET_HIDDEN_THREAD_DETAIL = 8;

    private static final int UPDATE_HIDDEN_THREAD_DETAIL = 9;

    /**
     * With only two pages, a limit of 2 keeps both fragments alive, so the activity can call into
     * either fragment while the other tab is showing.
     */
    private static final int POST_CACHE_PAGE_NUM = 2;

    private ImageButton shareImageButton;

    private ImageButton collectImageButton;

    private ImageButton backImageButton;

    private Button replyButton;

    private String tid;

    private String title;

    /**
     * Read in onCreate and again on every activity result, so a login finished in LoginManager is
     * seen before the interrupted action runs again.
     */
    private String token;

    /**
     * Passed straight to the reply fragment; it survives a restart through onSaveInstanceState.
     */
    private String detailInfo;

    private ViewPager viewPager;

    private PagerSlidingTabStrip tabStrip;

    private DisplayMetrics displayMetrics;

    private PostContentFragment postContentFragment;

    private PostReplyFragment postReplyFragment;

    private Context mContext;

    /**
     * Decides whether a tap on the collect button adds or removes the favorite; it is set by
     * status messages and by the two favorite tasks.
     */
    private boolean isThreadFavorited = false;

    private Runnable getTDetailRunnable;

    private boolean isThreadLocked = false;

    /**
     * Written by status messages and by NeedValidateAsyncTask's background thread, then handed to
     * ReplyPostActivity in jumpToReply.
     */
    private boolean isNeedValidate = false;

    public boolean isThreadClosed = false;

    /**
     * Holds the reply target only while a login screen is open, so NeedValidateAsyncTask can pass
     * it on after the login returns.
     */
    private String replyTo;

    public PostHandler handler;

    public PostHandler getHandler() {
        return handler;
    }

    public boolean isPostLocked() {
        return postContentFragment.getIsLocked();
    }

    /**
     * Replies are allowed only once the content fragment's progress has reached PROGRESS_PARSED or
     * a later stage.
     */
    public boolean isThreadLoadCompeleted() {
        if (postContentFragment.getThreadLoadProgress() >= PostContentFragment.PROGRESS_PARSED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView; this order
        // cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.post_layout);
        mContext = this;
        displayMetrics = getResources().getDisplayMetrics();
        handler = new PostHandler(this);
        token = CommonFunUtils.getUserToken(mContext);
        // Fragments and pager are set up before tid is read, and tid is pushed into both fragments
        // afterwards, whether or not they are attached yet.
        initFragments();
        initLayout();
        if (savedInstanceState != null) {
            tid = savedInstanceState.getString("tid");
            title = savedInstanceState.getString("title");
            detailInfo = savedInstanceState.getString("detailInfo");
        } else {
            Intent intent = getIntent();
            // For a VIEW intent the id is the URI's scheme-specific part, e.g. a URI "x:42" gives
            // tid "42"; title and detailInfo stay null, so sharing sends only the link.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uri = intent.getData();
                tid = uri.getSchemeSpecificPart();
            } else {
                Bundle bundle = intent.getExtras();
                tid = bundle.getString("tid");
                title = bundle.getString("title");
                detailInfo = bundle.getString("detailInfo");
            }
        }
        postContentFragment.updateWebContent(tid);
        postReplyFragment.updatePostReply(tid);
        if (!TextUtils.isEmpty(detailInfo)) {
            postReplyFragment.updateDetailInfo(detailInfo);
        }
        // Built once and reused: each GET_HIDDEN_THREAD_DETAIL message starts a new Thread running
        // this same runnable.
        getTDetailRunnable = new getTDetail();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    Intent data) {
        // Refreshed before the result code is checked, so a cancelled login still picks up any
        // token that was stored.
        token = CommonFunUtils.getUserToken(mContext);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case GET_REPLY_CONTENT:
                    // The raw server response from the reply screen goes to the reply fragment,
                    // which refreshes on its own handler; the toast depends only on whether the
                    // response code is 200.
                    final String responseContent = data.getExtras().getString(
                            "response_content");
                    postReplyFragment.updatePostReply(tid);
                    postReplyFragment.setReplyContent(responseContent);
                    postReplyFragment.handler.post(postReplyFragment.replyUpdate);
                    if (HttpUtils.getResponseCode(responseContent) == 200) {
                        Toast.makeText(mContext, R.string.reply_success,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, R.string.reply_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Repeats the action the user tapped before logging in: the current favorite state
                // decides between remove and add.
                case REQUEST_LOGIN_FOR_COLLECT:
                    if (isThreadFavorited) {
                        removeFromFavorite();
                    } else {
                        addToFavorite();
                    }
                    break;
                case REPLY_NEED_LOGIN:
                    // The validation check runs first, and its onPostExecute then opens the reply
                    // screen with the saved replyTo.
                    new NeedValidateAsyncTask().execute();
                    break;
            }
        }
    }

    private void initFragments() {
        // after a restart the pager gets back its own fragments, under the tags it gave them
        FragmentManager fm = getSupportFragmentManager();
        // A fragment that is found is reused, so the activity calls the same instances the pager
        // shows; new instances are created only on a fresh start.
        postContentFragment = (PostContentFragment) fm.findFragmentByTag("android:switcher:" + R.id.post_viewpager + ":0");
        postReplyFragment = (PostReplyFragment) fm.findFragmentByTag("android:switcher:" + R.id.post_viewpager + ":1");
        if (postContentFragment == null)
            postContentFragment = new PostContentFragment();
        if (postReplyFragment == null)
            postReplyFragment = new PostReplyFragment();
    }

    /**
     * Wires the buttons and pager, then styles the tab strip; sizes are converted from dip or sp
     * to pixels, e.g. at density 2.0 the 1dip indicator is 2px and the 16sp text is 32px.
     */
    private void initLayout() {
        replyButton = (Button) findViewById(R.id.post_reply_button);
        replyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkLoginAndReply("");
            }
        });
        shareImageButton = (ImageButton) findViewById(R.id.post_share);
        shareImageButton.setOnClickListener(new ShareClickListener());
        collectImageButton = (ImageButton) findViewById(R.id.post_collect);
        collectImageButton.setOnClickListener(new CollectClickListener());
        backImageButton = (ImageButton) findViewById(R.id.post_content_back);
        backImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.post_viewpager);
        PostViewPageAdapter postViewPageAdapter = new PostViewPageAdapter(
                getSupportFragmentManager());
        viewPager.setAdapter(postViewPageAdapter);
        viewPager.setOffscreenPageLimit(POST_CACHE_PAGE_NUM);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.post_tabs);
        String[] pageNames = new String[]{"detail", "reply"};
        tabStrip.setViewPager(viewPager, pageNames);
        tabStrip.setShouldExpand(true);
        tabStrip.setBackgroundColor(Color.parseColor("#FFFFFF"));
        tabStrip.setDividerColor(0);
        tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 0,
                displayMetrics));
        tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1,
                displayMetrics));
        tabStrip.setTextSize((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 16,
                displayMetrics));
        tabStrip.setIndicatorColor(Color.parseColor("#52B800"));
        tabStrip.setSelectedTextColor(Color.parseColor("#52B800"));
        tabStrip.setTabBackground(0);
    }

    /**
     * Sends tid, the reply target and the validation flag to the reply screen; its result comes
     * back under GET_REPLY_CONTENT.
     */
    private void jumpToReply(String replyTo) {
        Intent intent = new Intent(mContext, ReplyPostActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("tid", tid);
        bundle.putString("replyTo", replyTo);
        bundle.putBoolean("needValidate", isNeedValidate);
        intent.putExtras(bundle);
        startActivityForResult(intent, GET_REPLY_CONTENT);
    }

    private void addToFavorite() {
        new AddToFavoriteTask().execute();
    }

    private void removeFromFavorite() {
        new RemoveFavoriteTask().execute();
    }

    private void setThreadLocked() {
    }

    /**
     * Only ever switches to the favorited icon; a status message with isFavorite false leaves the
     * icon unchanged.
     */
    private void setThreadFavorited() {
        collectImageButton.setImageResource(R.drawable.collected);
        isThreadFavorited = true;
    }

    /**
     * Shows the closed notice and ends the activity; called from the handler when a status message
     * reports the thread as closed.
     */
    public void postIsClosed() {
        Toast.makeText(mContext, getString(R.string.post_is_be_closed),
                Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Static and holding the activity through a WeakReference, so a queued message does not keep a
     * finished activity alive; messages that arrive after collection are dropped.
     */
    protected static class PostHandler extends Handler {
        private WeakReference<PostActivity> mPost;

        public PostHandler(PostActivity post) {
            mPost = new WeakReference<PostActivity>(post);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PostActivity post = mPost.get();
            if (post == null) {
                return;
            }
            switch (msg.what) {
                case UPDATE_THREAD_STATUS:
                    Bundle b = msg.getData();
                    // Bundle getters return false or null for missing keys, so a partial bundle
                    // clears those flags and the title.
                    post.isThreadFavorited = b.getBoolean("isFavorite");
                    post.isThreadLocked = b.getBoolean("isLocked");
                    post.isThreadClosed = b.getBoolean("isClosed");
                    post.isNeedValidate = b.getBoolean("needValidate");
                    post.title = b.getString("title");
                    // finish() does not stop this case: the favorited and locked checks still run
                    // on a closed thread.
                    if (post.isThreadClosed) {
                        post.postIsClosed();
                    }
                    if (post.isThreadFavorited) {
                        post.setThreadFavorited();
                    }
                    if (post.isThreadLocked) {
                        post.setThreadLocked();
                    }
                    break;
                case GET_HIDDEN_THREAD_DETAIL:
                    // The network request in getTDetail runs on a new worker thread, not on the
                    // main thread.
                    new Thread(post.getTDetailRunnable).start();
                    break;
                case UPDATE_HIDDEN_THREAD_DETAIL:
                    // By now getTDetail has stored the response in the fragment, so the fragment's
                    // refresh runnable can read it on its own handler.
                    post.postContentFragment.handler
                            .post(post.postContentFragment.replyUpdate);
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are stored; a missing key reads back as null in onCreate, so save
        // and restore match.
        if (tid != null)
            outState.putString("tid", tid);
        if (title != null)
            outState.putString("title", title);
        if (detailInfo != null)
            outState.putString("detailInfo", detailInfo);
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void updateThreadStatus(Bundle bundle) {
        // May be called from any thread; the bundle travels in the message and is applied by
        // PostHandler on the main thread.
        Message msg = Message.obtain();
        msg.setData(bundle);
        msg.what = UPDATE_THREAD_STATUS;
        handler.sendMessage(msg);
    }

    @Override
    public void checkLoginAndReply(String replyTo) {
        // Checks run in order: network, then loaded and not locked, then token. For example, a
        // loaded but locked thread shows the locked notice, and a thread still loading shows the
        // loading notice whether it is locked or not.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext,
                    getString(R.string.no_network_to_reply),
                    Toast.LENGTH_SHORT).show();
        } else if (isThreadLoadCompeleted() && !isPostLocked()) {
            if (!TextUtils.isEmpty(token)) {
                jumpToReply(replyTo);
            } else {
                // Kept for after login, because the login result carries no reply target.
                this.replyTo = replyTo;
                Intent intent = new Intent(mContext, LoginManager.class);
                startActivityForResult(intent, REPLY_NEED_LOGIN);
            }
        } else {
            if (!isThreadLoadCompeleted()) {
                Toast.makeText(mContext, getString(R.string.post_is_loading),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, getString(R.string.post_is_be_locked),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * onPreExecute runs on the main thread; both checks are applied, so two toasts can appear. A
     * task cancelled there skips the request in doInBackground, and AsyncTask does not call
     * onPostExecute for it.
     */
    private class AddToFavoriteTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT)
                        .show();
                cancel(true);
            }
            if (TextUtils.isEmpty(token)) {
                Toast.makeText(mContext, R.string.unsigned, Toast.LENGTH_SHORT)
                        .show();
                cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean status = false;
            if (!isCancelled()) {
                String addUrl = "https://m.forum.example/thread/addFavorite.do";
                StringBuffer sBuffer = new StringBuffer();
                ArrayList<NameValuePair> reqParams = new ArrayList<NameValuePair>();
                reqParams.add(new BasicNameValuePair("tid", tid));
                reqParams.add(new BasicNameValuePair("token", token));
                // The result is true only when the POST itself succeeds and the response body
                // reports code 200; any other outcome gives false.
                if (HttpUtils.doHttpUrlConnectionPostMethod(addUrl, sBuffer,
                        reqParams)) {
                    if (HttpUtils.getResponseCode(sBuffer.toString()) == 200) {
                        status = true;
                    } else {
                        status = false;
                    }
                } else {
                    status = false;
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Toast.makeText(mContext,
                        getString(R.string.favorite_success), Toast.LENGTH_SHORT)
                        .show();
                collectImageButton.setImageResource(R.drawable.collected);
                isThreadFavorited = true;
            } else {
                Toast.makeText(mContext, getString(R.string.favorite_fail),
                        Toast.LENGTH_SHORT).show();
            }
            // Set after every finished attempt, successful or not.
            PCenterFragment.favoriateFlag = true;
        }
    }

    /**
     * Runs on a worker thread and does nothing without a token; only a response with code 200 is
     * stored in the content fragment and followed by the refresh message.
     */
    private class getTDetail implements Runnable {

        @Override
        public void run() {
            if (!TextUtils.isEmpty(token)) {
                StringBuffer sBuffer = new StringBuffer();
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("token", token));
                params.add(new BasicNameValuePair("tid", tid));
                if (HttpUtils.doHttpUrlConnectionPostMethod(
                        "https://m.forum.example/thread/getTDetail.do", sBuffer,
                        params)) {
                    if (HttpUtils.getResponseCode(sBuffer.toString()) == 200) {
                        postContentFragment.setHiddenThreadDetail(sBuffer
                                .toString());
                        handler.sendMessage(handler
                                .obtainMessage(UPDATE_HIDDEN_THREAD_DETAIL));
                    }
                }
            }
        }
    }

    /**
     * Builds plain text as the title plus a space, then the thread link ending in tid; e.g. title
     * "Hi" and tid "42" give "Hi " followed by the link ending "42". An empty title leaves only
     * the link. The click is also logged through TBS.
     */
    private class ShareClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
            StringBuilder shareContent = new StringBuilder();
            if (!TextUtils.isEmpty(title)) {
                shareContent.append(title).append(" ");
            }
            shareContent.append("http://forum.example/read.php?tid=")
                    .append(tid);
            intent.putExtra(Intent.EXTRA_TEXT, shareContent.toString());
            startActivity(Intent.createChooser(intent, "分享到"));
            TBS.Adv.ctrlClickedOnPage("detail", CT.Button, "share");
        }

    }

    private class CollectClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Logged before any check, so every tap is counted, even one that ends in a no-network
            // toast.
            TBS.Adv.ctrlClickedOnPage("detail", CT.Button, "collect");
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                Toast.makeText(mContext, getString(R.string.no_network),
                        Toast.LENGTH_SHORT).show();
            } else if (!TextUtils.isEmpty(token)) {
                // The same tap toggles: it adds the favorite when the thread is not favorited and
                // removes it when it is.
                if (!isThreadFavorited) {
                    addToFavorite();
                } else {
                    removeFromFavorite();
                }
            } else {
                Intent intent = new Intent(mContext, LoginManager.class);
                startActivityForResult(intent, REQUEST_LOGIN_FOR_COLLECT);
            }
        }

    }

    /**
     * Mirrors AddToFavoriteTask, with the remove request and the uncollected icon; both tasks also
     * set isThreadFavorited only after the server reports success.
     */
    private class RemoveFavoriteTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT)
                        .show();
                cancel(true);
            }
            if (TextUtils.isEmpty(token)) {
                Toast.makeText(mContext, R.string.unsigned, Toast.LENGTH_SHORT)
                        .show();
                cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean status = false;
            if (!isCancelled()) {
                String removeUrl = "https://m.forum.example/thread/removeFavorite.do";
                StringBuffer sBuffer = new StringBuffer();
                ArrayList<NameValuePair> reqParams = new ArrayList<NameValuePair>();
                reqParams.add(new BasicNameValuePair("tid", tid));
                reqParams.add(new BasicNameValuePair("token", token));
                if (HttpUtils.doHttpUrlConnectionPostMethod(removeUrl, sBuffer,
                        reqParams)) {
                    if (HttpUtils.getResponseCode(sBuffer.toString()) == 200) {
                        status = true;
                    } else {
                        status = false;
                    }
                } else {
                    status = false;
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Toast.makeText(mContext,
                        getString(R.string.remove_favorite_success),
                        Toast.LENGTH_SHORT).show();
                collectImageButton.setImageResource(R.drawable.collect);
                isThreadFavorited = false;
            } else {
                Toast.makeText(mContext, getString(R.string.remove_favorite_fail),
                        Toast.LENGTH_SHORT).show();
            }
            PCenterFragment.favoriateFlag = true;
        }
    }

    private class PostViewPageAdapter extends FragmentPagerAdapter {

        /**
         * Filled when the adapter is built inside initLayout; its length of 2 also sets the page
         * count.
         */
        private String[] titles = {
                getString(R.string.post_content),
                getString(R.string.reply)};

        public PostViewPageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the activity's own fragment instances, creating one only if its field is null;
         * any position other than 0 or 1 gives null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (postContentFragment == null) {
                        postContentFragment = new PostContentFragment();
                    }
                    fragment = postContentFragment;
                    break;
                case 1:
                    if (postReplyFragment == null) {
                        postReplyFragment = new PostReplyFragment();
                    }
                    fragment = postReplyFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Reached only after a login returns; without a token it cancels, so neither the check nor the
     * reply screen runs.
     */
    private class NeedValidateAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (TextUtils.isEmpty(token)) {
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isCancelled()) {
                StringBuffer sBuffer = new StringBuffer();
                ArrayList<NameValuePair> validateParams = new ArrayList<NameValuePair>();
                validateParams.add(new BasicNameValuePair("token", token));
                String url = "https://m.forum.example/member/isNeedPublishValidate.do";
                // The POST's success flag is not used; the body is parsed either way. An empty or
                // unparseable body, or a body without "data", throws JSONException and leaves
                // validation off.
                HttpUtils.doHttpUrlConnectionPostMethod(url, sBuffer,
                        validateParams);
                try {
                    JSONObject json = new JSONObject(sBuffer.toString());
                    // Only a "data" value of exactly "1" turns validation on; any other value
                    // turns it off.
                    if (json.getString("data").equals("1")) {
                        isNeedValidate = true;
                    } else {
                        isNeedValidate = false;
                    }
                } catch (JSONException e) {
                    isNeedValidate = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Opens the reply screen with the target saved in checkLoginAndReply and the flag just
            // computed.
            if (!isCancelled()) {
                jumpToReply(replyTo);
            }
        }
    }
}
