/*
 * Shows the posts of one forum plate, identified by fid, in a pull-to-refresh list whose header
 * holds a plate image and today/topic/thread counts. onCreate loads fid and the header data from
 * saved state or intent extras, builds the views, then starts background tasks for header counts,
 * page 1 of posts and the plate's topic categories. For each kind of work one field holds the
 * latest task, and the update methods start a new task only once the previous one has finished.
 * Results are applied on the UI thread, so list data reaches the adapter through postsDataList.
 * Publishing needs a user token; without one the login screen opens first, and its result resumes
 * publishing.
 */
package io.yunos.bbs.ui.forum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import hwdroid.app.HWActivity;

import io.yunos.bbs.R;
import io.yunos.bbs.login.LoginManager;
import io.yunos.bbs.model.PlateCategoryData;
import io.yunos.bbs.model.PlateHeadViewData;
import io.yunos.bbs.model.PostsData;
import io.yunos.bbs.ui.adapter.PlateListAdapter;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.PublishPostActivity;
import io.yunos.bbs.utils.CommonFunUtils;
import io.yunos.bbs.utils.HttpUtils;
import io.yunos.bbs.utils.ImageLoaderUtils;
import io.yunos.bbs.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlateList extends HWActivity{
	/**
	 * Backing list handed to the adapter once; it is cleared and refilled in place so the adapter
	 * keeps the same reference.
	 */
	private ArrayList<PostsData> postsDataList = new ArrayList<PostsData>();
	/**
	 * Plate id sent as the "fid" parameter of every request; saved state takes precedence over
	 * intent extras when it is read.
	 */
	private String fid;
	private PullToRefreshListView refreshListView;
	/**
	 * Filled from a Bundle in onCreate, overwritten in the background by the header task, and
	 * written back out in onSaveInstanceState.
	 */
	private PlateHeadViewData plateHeadViewData = new PlateHeadViewData();
	private PlateListAdapter plateListAdapter = null;
	/*control the data that be initialized when the page is changing*/
	private int pageNow = 1; 
	
	/*package view field*/
	private View headView;
	/**
	 * Header widgets are looked up from headView in initLayout; they must exist before
	 * initialHeadViewUI or any header task's onPostExecute runs.
	 */
	private TextView hImageTitleTextView;
	private RelativeLayout hViewRLayout;
	private ImageView hViewImageView;
	private TextView hTodayNumTextView;
	private TextView hTopicsNumTextView;
	private TextView hPostNumTextView;
	
	private Button publishPostsButton;
	
	/**
	 * Set to this in onCreate before any task starts, because tasks, toasts and intents all use
	 * it.
	 */
	private Context mContext;
	
	/**
	 * Results of the post screen opened after a successful publish arrive with this code and
	 * trigger a list reload.
	 */
	private static final int REQUEST_CODE_REFRESH = 8899;
	/**
	 * Results of the publish screen arrive with this code.
	 */
	private static final int REQUEST_CODE_NEW_CONTENT = 8898;
	/**
	 * Results of the login screen arrive with this code.
	 */
	private static final int REQUEST_CODE_LOGIN_UP = 9987;
	
	/*add async task fields*/
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	
	/**
	 * Fetches the plate's topic categories into tmpPlateCategoryList. It has no onPostExecute;
	 * jumpToPublishPostsActivity detects completion through Status.FINISHED.
	 */
	private class GetCategoryTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			// onPreExecute runs before the background step, so cancelling here makes
			// doInBackground see isCancelled() and skip the request when offline.
			if(!NetworkUtils.isNetworkAvailable(mContext)){
				this.cancel(true);
			}
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(!this.isCancelled()){
				getPostCategoryData();
			}
			return null;
		}
		
	}
	private GetCategoryTask getCategoryTask;
	/**
	 * Copy that is handed to the publish screen; it is refreshed from tmpPlateCategoryList only
	 * after the category task has finished.
	 */
	private ArrayList<PlateCategoryData> plateCategoryList =  new ArrayList<PlateCategoryData>();
	/**
	 * Written by the background category task; cleared at the start of each fetch.
	 */
	private ArrayList<PlateCategoryData> tmpPlateCategoryList = new ArrayList<PlateCategoryData>();
	
	
	/**
	 * Fetches header info in the background when fid is non-empty, then writes the counts and
	 * title onto the header views on the UI thread.
	 */
	private class UpdateHeadViewAsyncTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(!TextUtils.isEmpty(fid)){
				getPlateListHeadViewInfo();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			changeHeadViewTextField();
		}
		
		private void changeHeadViewTextField(){
			if(plateHeadViewData != null){
				hTodayNumTextView.setText(plateHeadViewData.getTodayNum());
				hTopicsNumTextView.setText(plateHeadViewData.getTopicsNum());
				hPostNumTextView.setText(plateHeadViewData.getThreadsNum());
				//change the title
				synchronized(PlateList.class){
				if(!TextUtils.isEmpty(plateHeadViewData.getPlateListTitle())){
					setTitle2(plateHeadViewData.getPlateListTitle());
				}
				}
			}
		}
		
		/**
		 * The JSON is parsed whatever the HTTP call returned; an empty or invalid body raises
		 * JSONException, which is swallowed and leaves the previous header data in place. Missing
		 * keys become empty strings through optString.
		 */
		private void getPlateListHeadViewInfo(){
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fid", fid));
			StringBuffer sBuffer = new StringBuffer();
			HttpUtils.doHttpUrlConnectionPostMethod("http://m.forum.example/forum/getInfoByFid.do", sBuffer, params);
			try {
				if(new JSONObject(sBuffer.toString()).optString("code", "").equals("200")){
					JSONObject data = new JSONObject(sBuffer.toString()).getJSONObject("data");
					plateHeadViewData.setHeadViewInfo(data.optString("title"), data.optString("today"), data.optString("topics"), data.optString("threads"));
				}
			} catch (JSONException e) {}
		}
		
	}
	private UpdateHeadViewAsyncTask updateHeadViewAsyncTask;
	
	/**
	 * One task per pull-down or pull-up. flag chooses how pageNow moves; statusCode is set in the
	 * background and read in onPostExecute. Its initial 4 matches no case, so a refresh that gets
	 * nothing changes neither the list nor shows a toast.
	 */
	private class GetPlateListDataAsyncTask extends AsyncTask<Void, Void, Void>{
		private ArrayList<PostsData> tmpList;
		private int statusCode = 4;
		/* 0 ok; 
		 * 1 loadmoreok; 
		 * 2 nomoredata;
		 * 3 no network;
		 * 4 cancelled;
		 * */
		private PLATE_LIST_REFRESH_FLAG flag;
		/**
		 * The flag is kept so updatePlateListDataInRefresh can tell whether a running task is a
		 * load-more.
		 */
		public GetPlateListDataAsyncTask(PLATE_LIST_REFRESH_FLAG flag){
			super();
			this.flag = flag;
		}
		
		public PLATE_LIST_REFRESH_FLAG getFlag(){
			return this.flag;
		}

		/**
		 * Requests page pageNow; tmpList stays null when the HTTP call reports failure.
		 */
		private void getPostsListData(){
			StringBuffer sBuffer = new StringBuffer();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("page", String.valueOf(pageNow)));
			if(HttpUtils.doHttpUrlConnectionPostMethod("http://m.forum.example/forum/getThreadsByFid.do", sBuffer, params)){
				tmpList = CommonFunUtils.parseHttpResponsePostsInfo(sBuffer);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(!this.isCancelled()){
				if(!NetworkUtils.isNetworkAvailable(mContext)){
					statusCode = 3;
				}else{
					switch(flag){
					// Example: with pageNow 3, a refresh fetches page 1; if that page is null or
					// empty, pageNow goes back to 3 and statusCode stays 4.
					case MESSAGE_REFREASH: 
						int pageBefore = pageNow;
						pageNow = 1;
						getPostsListData(); 
						if(tmpList != null && tmpList.size() > 0){
							statusCode = 0;
						}else{
							pageNow = pageBefore;
						}
						break;
					// Example: pageNow goes from 2 to 3 before the fetch; if page 3 is empty,
					// statusCode becomes 2 and onPostExecute steps back to 2, so the next pull
					// asks for page 3 again.
					case MESSAGE_LOADMORE: 
						pageNow = pageNow + 1;
						getPostsListData(); 
						if(tmpList != null && tmpList.size() > 0){
							statusCode = 1;
						}else{
							statusCode = 2;
						}
						break;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(!this.isCancelled()){
				switch (statusCode) {
				case 0: 
					notifyPlateListDataRefresh(tmpList);
					break;
				case 1: 
					notifyPlateListDataLoadMore(tmpList);
					break;
				case 2: 
					// Undoes the increment made by the load-more branch in doInBackground.
					pageNow = pageNow - 1;
					Toast.makeText(mContext, R.string.no_more_data, Toast.LENGTH_SHORT).show();
					break;
				case 3: 
					Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
					break;
				}
				
			}
			refreshListView.onRefreshComplete(); //all in all need call this method,and then update the listview
		}
		
	}
	private GetPlateListDataAsyncTask getPlateListDataAsyncTask;
	public enum PLATE_LIST_REFRESH_FLAG{
		MESSAGE_REFREASH, MESSAGE_LOADMORE;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; cancelled screens change nothing.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case REQUEST_CODE_REFRESH: updatePlateListDataInRefresh();break;
			case REQUEST_CODE_NEW_CONTENT: 
				 // A new post changes the counts, so the header is fetched again whatever the
				 // publish outcome.
				 updateHeadViewTextNum();
				 // Stays null unless the response code is 200 and data.tid exists; that gates the
				 // jump to the new post.
				 String responseTid = null; 
				 String responseContent = data.getExtras().getString("response_content");
				 try {
					int resCode = new JSONObject(responseContent).getInt("code");
					if(resCode == 200){
						Toast.makeText(mContext, R.string.new_post_success, Toast.LENGTH_SHORT).show();
						responseTid = new JSONObject(responseContent).getJSONObject("data").getString("tid");
					}else{
						Toast.makeText(mContext, R.string.new_post_fail, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
				}
				if(!TextUtils.isEmpty(responseTid)){
					Intent intent = new Intent(mContext, PostActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("tid", responseTid);
					intent.putExtras(bundle);
					// Opened with REQUEST_CODE_REFRESH so that returning from the new post with
					// RESULT_OK reloads page 1.
					startActivityForResult(intent, REQUEST_CODE_REFRESH);
				}
				break;
			case REQUEST_CODE_LOGIN_UP : {
				// Caches the token from the login result for the publish button and for the
				// category request.
				token = data.getExtras().getString("token"); 
				// A category fetch started without a token requested nothing, so another one is
				// started here. It will not have finished when the next line runs, so the publish
				// screen gets whatever plateCategoryList held before.
				getPublishPostCategoryData();
				jumpToPublishPostsActivity();
			}
			}
		}
	}

	@Override
	public void onBackKey() {
		if(this != null && !isFinishing()){ //any finishing or to be finished activity should not finish again
			super.onBackKey();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each non-empty value is stored under the key that initPlateHeadViewData reads, so a
		// recreated activity rebuilds its header without the network.
		super.onSaveInstanceState(outState);
		if(!TextUtils.isEmpty(fid)){
			outState.putString("fid", fid);
		}
		if(plateHeadViewData != null && !TextUtils.isEmpty(plateHeadViewData.getPlateListTitle())){
			outState.putString("title", plateHeadViewData.getPlateListTitle());
		}
		if(plateHeadViewData != null && !TextUtils.isEmpty(plateHeadViewData.getImageUrl())){
			outState.putString("url", plateHeadViewData.getImageUrl());
		}
		if(plateHeadViewData != null && !TextUtils.isEmpty(plateHeadViewData.getImageTitle())){
			outState.putString("headImageText", plateHeadViewData.getImageTitle());
		}
		if(plateHeadViewData != null && !TextUtils.isEmpty(plateHeadViewData.getPlateFid())){
			outState.putString("headFid", plateHeadViewData.getPlateFid());
		}
		if(plateHeadViewData != null && !TextUtils.isEmpty(plateHeadViewData.getPostsTid())){
			outState.putString("headTid", plateHeadViewData.getPostsTid());
		}
		if(plateHeadViewData != null && !TextUtils.isEmpty(plateHeadViewData.getWebViewUrl())){
			outState.putString("headUrl", plateHeadViewData.getWebViewUrl());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityContentView(R.layout.plate_list_layout);
		showBackKey(true);
		mContext = this;
		// Without saved state, the launching intent must carry extras; getExtras() can return
		// null, and then bundle.getString fails.
		if(savedInstanceState != null){
			fid = savedInstanceState.getString("fid");
			initPlateHeadViewData(savedInstanceState);
		}else{
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			fid = bundle.getString("fid");
			initPlateHeadViewData(bundle);
		}
		// fid and the header data must be loaded before initLayout, which sets the image title
		// text, and before the first tasks, whose results touch the views.
		setTitle2(plateHeadViewData.getPlateListTitle());
		initLayout();
		firstEntranceInitUIAndListDataAsyncTasks();
	}
	
	@Override
	protected void onDestroy() {
		// Each unfinished task is cancelled, then the pool is shut down so it accepts no more
		// tasks.
		if(getCategoryTask != null  && getCategoryTask.getStatus() != Status.FINISHED){
			getCategoryTask.cancel(true);
		}
		if(updateHeadViewAsyncTask != null  && updateHeadViewAsyncTask.getStatus() != Status.FINISHED){
			updateHeadViewAsyncTask.cancel(true);
		}
		if(getPlateListDataAsyncTask != null  && getPlateListDataAsyncTask.getStatus() != Status.FINISHED){
			getPlateListDataAsyncTask.cancel(true);
		}
		executorService.shutdown();
		super.onDestroy();
	}

	/**
	 * Keys missing from the bundle store null. makeHeadImageJumpDecision computes the decision
	 * that handleHeadViewImageContentAndTitle later reads.
	 */
	private void initPlateHeadViewData(Bundle bundle){
		if(plateHeadViewData == null){
			plateHeadViewData = new PlateHeadViewData();
		}
		plateHeadViewData.setPlateListTitle(bundle.getString("title"));
		plateHeadViewData.setImageUrl(bundle.getString("url"));
		plateHeadViewData.setImageTitle(bundle.getString("headImageText"));
		plateHeadViewData.setPlateFid(bundle.getString("headFid"));
		plateHeadViewData.setPostsTid(bundle.getString("headTid"));
		plateHeadViewData.setWebViewUrl(bundle.getString("headUrl"));
		plateHeadViewData.makeHeadImageJumpDecision();
	}
	
	@SuppressLint("InflateParams") private void initLayout(){
		refreshListView = (PullToRefreshListView) this.findViewById(R.id.plate_list_listview);
		headView = LayoutInflater.from(mContext).inflate(R.layout.plate_list_headview, null);
		ListView lv = refreshListView.getRefreshableView();
		// The header is added before setAdapter, which older ListView versions require.
		lv.addHeaderView(headView);
		hImageTitleTextView = (TextView) headView.findViewById(R.id.plate_list_headview_text);
		hImageTitleTextView.setText(plateHeadViewData.getImageTitle());
		
		hViewRLayout = (RelativeLayout) headView.findViewById(R.id.plate_list_headview_relativelayout);
		hViewImageView = (ImageView) headView.findViewById(R.id.plate_list_headview_image);
		
		hTodayNumTextView = (TextView) headView.findViewById(R.id.plate_list_headview_today_num);
		hTopicsNumTextView = (TextView) headView.findViewById(R.id.plate_list_headview_title_num);
		hPostNumTextView = (TextView) headView.findViewById(R.id.plate_list_headview_post_num);

		plateListAdapter = new PlateListAdapter(mContext, postsDataList);
		refreshListView.setAdapter(plateListAdapter);
		refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// ListView wraps the adapter for its header, and the header row reports id -1.
				// Other positions already include the header offset, which the wrapping adapter's
				// getItem accounts for.
				if(id != -1){
					jumpToPostActivity((PostsData) parent.getAdapter().getItem(position));
				}else{
					// the head view was clicked
					if (plateHeadViewData != null) {
						plateHeadViewData.headViewClickListener(mContext, fid); 
					}
				}
			}
			
		});
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads page 1 and the header counts; pull-up below only appends the
				// next page.
				updatePlateListDataInRefresh();
				updateHeadViewTextNum();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				updatePlateListDataInLoadMore();
			}
		});
		publishPostsButton = (Button) findViewById(R.id.post_new_button);
		publishPostsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The token is taken from the field, then from storage; with neither, login opens
				// and onActivityResult continues the publish flow.
				if(token == null){
				token = CommonFunUtils.getUserToken(mContext);
				if(token == null){
					Intent intent = new Intent(mContext, LoginManager.class);
					startActivityForResult(intent, REQUEST_CODE_LOGIN_UP);
					return;
				 }
				}
				jumpToPublishPostsActivity();
			 }
		});
	}
	private String token = null;
	/**
	 * The header is set up first from the data already held, then page 1 is requested, then the
	 * categories.
	 */
	private void firstEntranceInitUIAndListDataAsyncTasks(){
		//initial head view ui
		initialHeadViewUI();
		//initial start to get list data
		updatePlateListDataInRefresh();
		getPublishPostCategoryData();
	}
	private void jumpToPostActivity(PostsData pData){
		Intent intent = new Intent(mContext, PostActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("tid", pData.getTid());
		bundle.putString("title", pData.getTitle());
		intent.putExtras(bundle);
		// Started without a result code, so returning from a post does not reload the list.
		startActivity(intent);
	}
	
	private void runGetCategoryDataAsyncTaskInThreadPool(){
		getCategoryTask = new GetCategoryTask();
		// On Honeycomb and later the task runs on the shared five-thread pool, so the task kinds
		// can run in parallel; older platforms use plain execute().
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			getCategoryTask.executeOnExecutor(executorService);
		}else{
			getCategoryTask.execute();
		}
	}
	private void getPublishPostCategoryData(){
		// At most one category task runs at a time; calls while one is running are ignored.
		if(getCategoryTask == null || getCategoryTask.getStatus() == Status.FINISHED){
			runGetCategoryDataAsyncTaskInThreadPool();
		}
	}
	private void runUpdateDataAsyncTaskInThreadPool(PLATE_LIST_REFRESH_FLAG flag){
		getPlateListDataAsyncTask = new GetPlateListDataAsyncTask(flag);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			getPlateListDataAsyncTask.executeOnExecutor(executorService);
		}else{
			getPlateListDataAsyncTask.execute();
		}
	}
	private void updatePlateListDataInRefresh(){
		// If no task exists or the last one has finished, a refresh starts. A running load-more is
		// cancelled and replaced by a refresh. A refresh already running makes this call a no-op.
		if(getPlateListDataAsyncTask == null || getPlateListDataAsyncTask.getStatus() == Status.FINISHED){
			runUpdateDataAsyncTaskInThreadPool(PLATE_LIST_REFRESH_FLAG.MESSAGE_REFREASH);
		}else if(getPlateListDataAsyncTask != null && getPlateListDataAsyncTask.getFlag() == PLATE_LIST_REFRESH_FLAG.MESSAGE_LOADMORE){
			getPlateListDataAsyncTask.cancel(true);
			runUpdateDataAsyncTaskInThreadPool(PLATE_LIST_REFRESH_FLAG.MESSAGE_REFREASH);
		}
	}
	private void updatePlateListDataInLoadMore(){
		// Load-more is ignored while any list task, refresh or load-more, is running.
		if(getPlateListDataAsyncTask == null || getPlateListDataAsyncTask.getStatus() == Status.FINISHED){
			runUpdateDataAsyncTaskInThreadPool(PLATE_LIST_REFRESH_FLAG.MESSAGE_LOADMORE);
		}
	}
	/**
	 * A refresh replaces the whole list with the page just fetched.
	 */
	private void notifyPlateListDataRefresh(ArrayList<PostsData> tmpList){
		 postsDataList.clear();
		 postsDataList.addAll(tmpList);
		 plateListAdapter.notifyDataSetChanged();
	 }
	/**
	 * A load-more appends the next page to what is already shown.
	 */
	private void notifyPlateListDataLoadMore(ArrayList<PostsData> tmpList){
		 postsDataList.addAll(tmpList);
		 plateListAdapter.notifyDataSetChanged();
	 }

	private void getPostCategoryData(){
		// The assignment inside the condition caches a stored token in the field. With no token at
		// all, nothing is fetched and tmpPlateCategoryList keeps its previous contents.
		if(token  != null || (token = CommonFunUtils.getUserToken(mContext)) != null){
        StringBuffer sBuffer = new StringBuffer();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // Cleared before the request, so a failed request leaves the list empty rather than stale.
        tmpPlateCategoryList.clear();
        params.add(new BasicNameValuePair("fid", fid));
        params.add(new BasicNameValuePair("token", token));
        if(HttpUtils.doHttpUrlConnectionPostMethod("https://m.forum.example/forum/getTopicTypes.do", sBuffer, params)){
        try {
			JSONObject obj = new JSONObject(sBuffer.toString());
			if(obj != null && obj.optString("code", "").equals("200")) {
				JSONArray arrayObj = obj.optJSONArray("data");
				int i, len = arrayObj == null ? 0 : arrayObj.length();
				for (i = 0; i < len; i++) {
						JSONObject arrayElem = arrayObj.getJSONObject(i);
						// An element without "id" or "name" throws JSONException, which ends the
						// loop and keeps only the categories added before it.
						PlateCategoryData data = new PlateCategoryData(arrayElem.getString("id"), arrayElem.getString("name"));
						tmpPlateCategoryList.add(data);
					}
				}
			}catch (JSONException e) {}
		}
	  }
	}
	/**
	 * 打开发帖页面，传入版块fid、标题和已获取的主题分类
	 */
	private void jumpToPublishPostsActivity(){
			Intent intent = new Intent(mContext, PublishPostActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("fid", fid);
			bundle.putString("plate_title", plateHeadViewData.getPlateListTitle());
			// The fresh list is copied only from a finished task; otherwise the last copied list,
			// possibly empty, is sent.
			if(getCategoryTask != null && getCategoryTask.getStatus() == Status.FINISHED){
				plateCategoryList.clear();
				plateCategoryList.addAll(tmpPlateCategoryList);
			}
			bundle.putSerializable("category", plateCategoryList);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_NEW_CONTENT);
	}
	/*for the head view*/
	private void initialHeadViewUI(){
		handleHeadViewImageContentAndTitle();
		updateHeadViewTextNum();
	}
	private void hideHeadViewImageContentAndTitle(){
		hViewRLayout.setVisibility(View.GONE);
	}
	private void visibleHeadViewImageContentAndTitle(){
		hViewRLayout.setVisibility(View.VISIBLE);
	}
	private void handleHeadViewImageContentAndTitle(){
		// NOT_SHOW_HEAD_PIC hides the image block. Any other decision shows it and loads the image
		// from the URL.
		if(plateHeadViewData.getJumpDecision() == PlateHeadViewData.NOT_SHOW_HEAD_PIC){
			hideHeadViewImageContentAndTitle();
		}else{
			visibleHeadViewImageContentAndTitle();
			//build the image display options
			DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
			   .cacheOnDisk(true)//turn on the disk file cache
			   .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
			   .imageScaleType(ImageScaleType.EXACTLY)//fill
			   .build();
			// The shared ImageLoader is initialised on first use if nothing else has done it yet.
			if(ImageLoader.getInstance().isInited()){
				ImageLoader.getInstance().displayImage(plateHeadViewData.getImageUrl(), hViewImageView, displayImageOptions);
			}else{
				ImageLoaderUtils.initImageLoader(mContext);
				ImageLoader.getInstance().displayImage(plateHeadViewData.getImageUrl(), hViewImageView, displayImageOptions);
			}
		}
	}
	
	private void runUpdateHeadViewAsyncTaskInThreadPool(){
		updateHeadViewAsyncTask = new UpdateHeadViewAsyncTask();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			updateHeadViewAsyncTask.executeOnExecutor(executorService);
		}else{
			updateHeadViewAsyncTask.execute();
		}
	}
	
	private void updateHeadViewTextNum(){
		// At most one header task runs at a time; repeated pulls while it runs do not start
		// another.
		if(updateHeadViewAsyncTask == null || updateHeadViewAsyncTask.getStatus() == Status.FINISHED){
			runUpdateHeadViewAsyncTaskInThreadPool();
		}
	}

}
