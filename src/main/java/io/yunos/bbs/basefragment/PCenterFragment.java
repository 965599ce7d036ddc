/*
 * Shows the personal center: the sign-in panel when no user token is stored, otherwise an
 * expandable list with a threads group and a favourites group. onActivityCreated builds both
 * groups once, and updatePCenter fills them. It cancels any running fetch, records the token it
 * used in shownToken, installs a fresh adapter and starts one GetMemberPostsTask per group. Each
 * task posts the token for page 1 and parses the reply on the UI thread, then writes the rows and
 * count into its group and asks the adapter to refresh that group. Resume and visibility callbacks
 * compare the stored token with shownToken to choose between a full reload and reloading
 * favourites only.
 */
package io.yunos.bbs.basefragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import io.yunos.bbs.R;
import io.yunos.bbs.login.LoginManager;
import io.yunos.bbs.model.ForumPost;
import io.yunos.bbs.model.GroupPersonPosts;
import io.yunos.bbs.ui.adapter.PCenterListAdapter;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.utils.CommonFunUtils;
import io.yunos.bbs.utils.HttpUtils;
import io.yunos.bbs.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人中心：未登录时显示登录按钮；已登录时以可展开列表显示"帖子"(我的帖子)和"收藏"(我的收藏)，
 * 每组的总数与服务器第一页(30条)由本页取得，之后的分页("显示更多")由PCenterListAdapter自己完成。
 */
public class PCenterFragment extends Fragment {

    /**
     * 收藏有变化(PostActivity收藏/取消收藏后置位)，本页再次显示时重新加载收藏并清除
     */
    public static boolean favoriateFlag = false;

    /**
     * Both endpoints take the same form fields, token and page, and their replies are parsed the
     * same way; only the list that comes back differs.
     */
    private static final String THREADS_URL = "https://m.community.example/member/getMemberThreads.do";
    private static final String FAVORITES_URL = "https://m.community.example/member/getMemberFavorites.do";
    /**
     * Shown as group names; threadsGroup is added first, so it is group 0 and favoritesGroup is
     * group 1.
     */
    private static final String GROUP_THREADS = "帖子";
    private static final String GROUP_FAVORITES = "收藏";
    /**
     * Rows per server page; a first page shorter than this is taken to be the whole list in
     * onPostExecute.
     */
    private static final int SERVER_PAGE_SIZE = 30;
    /**
     * Request code for LoginManager; onActivityResult reloads only for this code together with
     * RESULT_OK.
     */
    private static final int PCENTER_NEED_USER_LOGIN = 1;

    private Context mContext;
    private View loginLayout;
    private ExpandableListView pcenterListView;
    private PCenterListAdapter pcenterListAdapter;
    /**
     * Handed to every adapter by reference: the two group objects are created once and then only
     * cleared and refilled, so the adapter sees new rows without getting a new list.
     */
    private List<GroupPersonPosts> groups = new ArrayList<GroupPersonPosts>();
    private GroupPersonPosts threadsGroup;
    private GroupPersonPosts favoritesGroup;
    /**
     * Kept so a later reload or onDestroy can cancel a fetch still running; a cancelled task drops
     * its result in onPostExecute.
     */
    private GetMemberPostsTask threadsTask;
    private GetMemberPostsTask favoritesTask;
    /** 当前界面所对应的token，null表示显示的是未登录界面 */
    private String shownToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pcenter_layout, container, false);
        loginLayout = view.findViewById(R.id.pcenter_login_layout);
        pcenterListView = (ExpandableListView) view.findViewById(R.id.pcenter_listview);
        Button loginButton = (Button) view.findViewById(R.id.pcenter_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sign-in flow for a result, so a successful sign-in reloads this page
                // through onActivityResult.
                Intent intent = new Intent(mContext, LoginManager.class);
                startActivityForResult(intent, PCENTER_NEED_USER_LOGIN);
            }
        });
        pcenterListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                // the load-more row ("显示更多") stands where the next hidden child would be
                ForumPost post = groups.get(groupPosition).getChild(childPosition);
                // A null child or the load-more row returns false, so the list handles that click
                // itself and no post is opened.
                if (post == null || v.findViewById(R.id.load_more_button) != null) {
                    return false;
                }
                // Opens the post by tid, passing its title along.
                Intent intent = new Intent(mContext, PostActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("tid", post.getTid());
                bundle.putString("title", post.getTitle());
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mContext is set here, after the view exists, so a null mContext tells updatePCenter and
        // checkForChanges that there is nothing to fill yet.
        mContext = getActivity();
        threadsGroup = newGroup(GROUP_THREADS);
        favoritesGroup = newGroup(GROUP_FAVORITES);
        // Cleared before adding, so running onActivityCreated again on the same instance still
        // leaves exactly two groups.
        groups.clear();
        groups.add(threadsGroup);
        groups.add(favoritesGroup);
        updatePCenter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check runs only when the page is both resumed and marked visible; this branch covers
        // resuming while visible, and setUserVisibleHint covers becoming visible while already
        // resumed.
        if (getUserVisibleHint()) {
            checkForChanges();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            checkForChanges();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sign-in changes nothing here.
        if (requestCode == PCENTER_NEED_USER_LOGIN && resultCode == Activity.RESULT_OK) {
            updatePCenter();
        }
    }

    @Override
    public void onDestroy() {
        // Both fetches are cancelled before the fragment goes, so no reply is written into its
        // groups afterwards.
        CommonFunUtils.cancelTasks(threadsTask, favoritesTask);
        super.onDestroy();
    }

    /**
     * 按当前登录状态重新加载整个个人中心（MainActivity.updatePcenterUI调用）
     */
    public void updatePCenter() {
        if (mContext == null) {
            // the view is not built yet; onActivityCreated loads it
            return;
        }
        // Cancelled first so that a reply fetched with an earlier token cannot fill the groups
        // after they are reset below.
        CommonFunUtils.cancelTasks(threadsTask, favoritesTask);
        shownToken = CommonFunUtils.getUserToken(mContext);
        // An empty stored token counts as signed out; shownToken becomes null, which
        // checkForChanges reads as the sign-in panel being shown.
        if (TextUtils.isEmpty(shownToken)) {
            shownToken = null;
            showLoginLayout();
            return;
        }
        loginLayout.setVisibility(View.GONE);
        pcenterListView.setVisibility(View.VISIBLE);
        // The groups are emptied and set to "0" before the adapter is built, so a slow or failed
        // fetch shows empty groups rather than the previous user's rows.
        resetGroup(threadsGroup);
        resetGroup(favoritesGroup);
        // a new adapter takes the current token and starts its paging anew
        pcenterListAdapter = new PCenterListAdapter(mContext, groups);
        pcenterListView.setAdapter(pcenterListAdapter);
        // Cleared because the full fetch below already loads the current favourites.
        favoriateFlag = false;
        // Without network the emptied list stays on screen with a toast and no task starts, so
        // both groups show 0 until the next reload.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        threadsTask = new GetMemberPostsTask(THREADS_URL, threadsGroup, shownToken);
        threadsTask.execute();
        favoritesTask = new GetMemberPostsTask(FAVORITES_URL, favoritesGroup, shownToken);
        favoritesTask.execute();
    }

    /**
     * 登录状态变了(在其他页面登录)则整页重载；否则收藏有变化时只重载收藏
     */
    private void checkForChanges() {
        if (mContext == null) {
            return;
        }
        // Example: a sign-in on another page while this one showed the panel leaves shownToken
        // null and the stored token set, so the whole page reloads; signing out elsewhere gives
        // the reverse.
        if (!TextUtils.equals(shownToken, CommonFunUtils.getUserToken(mContext))) {
            updatePCenter();
        } else if (favoriateFlag) {
            // The flag is cleared before the checks below, so a change seen while signed out or
            // offline is consumed without a reload.
            favoriateFlag = false;
            if (shownToken != null && NetworkUtils.isNetworkAvailable(mContext)) {
                // Only the favourites task is replaced; a threads fetch that is still running
                // carries on.
                CommonFunUtils.cancelTasks(favoritesTask);
                favoritesTask = new GetMemberPostsTask(FAVORITES_URL, favoritesGroup, shownToken);
                favoritesTask.execute();
            }
        }
    }

    private void showLoginLayout() {
        pcenterListView.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
    }

    private GroupPersonPosts newGroup(String name) {
        GroupPersonPosts group = new GroupPersonPosts();
        group.setGroupName(name);
        // The count is kept as a string; "0" is what the group shows before any reply arrives.
        group.setNumber("0");
        return group;
    }

    /**
     * Reuses the same group object, so the adapter's references to it stay valid.
     */
    private void resetGroup(GroupPersonPosts group) {
        group.clearGroupChild();
        group.setNumber("0");
    }

    /**
     * 取服务器第一页，填入分组：总数与前30条
     */
    private class GetMemberPostsTask extends AsyncTask<Void, Void, Boolean> {
        private String url;
        private GroupPersonPosts group;
        private String token;
        /**
         * HttpUtils fills this in the background and onPostExecute reads it; an AsyncTask runs
         * only once, so the buffer never holds two replies.
         */
        private StringBuffer sBuffer = new StringBuffer();

        public GetMemberPostsTask(String url, GroupPersonPosts group, String token) {
            this.url = url;
            this.group = group;
            this.token = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A task cancelled before its background step starts skips the request.
            if (isCancelled()) {
                return false;
            }
            List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
            reqParams.add(new BasicNameValuePair("token", token));
            reqParams.add(new BasicNameValuePair("page", "1"));
            // False means the request failed, and onPostExecute then leaves the group untouched.
            return HttpUtils.doHttpUrlConnectionPostMethod(url, sBuffer, reqParams);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; a task cancelled by a reload since it started is ignored, so
            // rows for an old token never reach the reset groups.
            if (isCancelled() || !result) {
                return;
            }
            int code = HttpUtils.getResponseCode(sBuffer.toString());
            if (code == 401) {
                // the stored token is no longer accepted: offer signing in again
                showLoginLayout();
                return;
            }
            // Any other code leaves the group empty with its count at "0" from the reset.
            if (code != 200) {
                return;
            }
            List<ForumPost> posts = new ArrayList<ForumPost>();
            int total = 0;
            try {
                JSONObject jsonObj = new JSONObject(sBuffer.toString());
                JSONArray jArray = jsonObj.optJSONArray("data");
                // A reply without a data array is treated as an empty page.
                int len = (jArray == null) ? 0 : jArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject object = jArray.getJSONObject(i);
                    ForumPost post = new ForumPost();
                    post.setTid(object.optString("tid"));
                    post.setTitle(object.optString("title"));
                    String replies = object.optString("replies");
                    // A missing or empty reply count shows as "0".
                    post.setReplies(TextUtils.isEmpty(replies) ? "0" : replies);
                    post.setIsTop(object.optString("isTop"));
                    post.setIsDigest(object.optString("isDigest"));
                    posts.add(post);
                }
                // Falls back to the number of parsed rows when the reply has no usable total.
                total = jsonObj.optInt("total", posts.size());
            } catch (Exception e) {
                // A malformed reply is logged and leaves the group in its reset state.
                CommonFunUtils.printLog(e.getMessage());
                return;
            }
            // A short first page is the whole list: the total must not promise rows that
            // the adapter cannot show.
            if (posts.size() < SERVER_PAGE_SIZE || total < posts.size()) {
                // Example: total 45 with 12 rows becomes 12; total 45 with 30 rows stays 45,
                // leaving 15 rows for later pages; total 5 with 30 rows becomes 30.
                total = posts.size();
            }
            // Replaces the group's rows with this first page.
            group.setGroupChild(posts);
            group.setNumber(String.valueOf(total));
            // Both groups are fixed objects created once, so an identity check tells which group
            // this task filled and which refresh the adapter needs.
            if (group == favoritesGroup) {
                pcenterListAdapter.refreshFavorite();
            } else {
                pcenterListAdapter.refreshThread();
            }
        }
    }
}
