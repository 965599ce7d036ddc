/*
 * Shows a two-level guide list of categories with child articles, fetched from the server on the
 * first visit and read from a local SQLite table afterwards, with a bundled error page shown in
 * its place when fetching fails. A SharedPreferences flag decides the path: while it is true,
 * FetchGuideDataAsyncTask posts the version, parses the JSON, fills listDatas and hands the result
 * to InitDatabaseAsyncTask, which stores it and clears the flag. On later visits the stored rows
 * are shown, and on Wi-Fi UpdateGuideDataAsyncTask refetches and replaces list and table only when
 * the result differs. All tasks share one four-thread pool and the listDatas list, which is also
 * their lock. The ask-question button goes through login, then publishing, then opens the new
 * post.
 */
package io.yunos.bbs.picked;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import hwdroid.app.HWActivity;

import io.yunos.bbs.R;
import io.yunos.bbs.login.LoginManager;
import io.yunos.bbs.model.GuideCategoryData;
import io.yunos.bbs.model.GuideDetailData;
import io.yunos.bbs.support.database.DatabaseManager;
import io.yunos.bbs.ui.adapter.GuideExpandableListAdapter;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.PublishPostActivity;
import io.yunos.bbs.ui.post.WebViewActivity;
import io.yunos.bbs.utils.CommonFunUtils;
import io.yunos.bbs.utils.HttpUtils;
import io.yunos.bbs.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewerGuideActivity extends HWActivity {

	/**
	 * Pool size for the shared executor, so the fetch, database and update tasks can run side by
	 * side instead of queuing behind each other.
	 */
	private static final int THREAD_NUM = 4;
	/**
	 * Request codes that onActivityResult uses to tell the publish result apart from the return
	 * from login.
	 */
	private static final int PUBLISH_ASKQUESTION_FOR_RESULT = 1;
	private static final int PUBLISH_POST_NEED_USER_LOGIN = 2;

	private enum ShowFlag {
		SHOW_LISTVIEW, SHOW_WEBVIEW
	}
	
	/**
	 * Read once in onCreate; it stays true until InitDatabaseAsyncTask stores a non-empty list and
	 * writes false under SP_KEY.
	 */
	private boolean isFirst;
	private static final String SP_KEY = "is_first_intoguide";
	private static final String SP_NAME = "first_info_guide";
	private SharedPreferences sharedPreferences;
	private ExpandableListView expandableListView;
	private GuideExpandableListAdapter expandableListAdapter;
	private WebView errorWebView;
	/**
	 * Backing list held by the adapter; it is refilled in place, never reassigned, and doubles as
	 * the lock between the UI thread and the update task.
	 */
	private List<GuideCategoryData> listDatas = new ArrayList<GuideCategoryData>();
	private DisplayMetrics displayMetrics;
	private FetchGuideDataAsyncTask fetchGuideDataAsyncTask;
	private InitDatabaseAsyncTask initDatabaseAsyncTask;
	private FetchGuideDataFromSQLiteAsyncTask fetchGuideDataFromSQLiteAsyncTask;
	private UpdateGuideDataAsyncTask updateGuideDataAsyncTask;
	private Context mContext;
	private DatabaseManager databaseManager;
	private Button askQuestionButton;
	/**
	 * Receives every task started on Honeycomb or later and is shut down in onDestroy.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(THREAD_NUM);
	private static final String USER_TRACK_NEWGUIDE_PAGE_NAME = "newguide"; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityContentView(R.layout.newbie_layout);
		showBackKey(true);
		setTitle2(getResources().getString(R.string.newbie));

		mContext = this;
		databaseManager = DatabaseManager.getInstance(mContext);
		sharedPreferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		displayMetrics = getResources().getDisplayMetrics();
		// 第一次进入此界面，则去拿服务端数据
		isFirst = sharedPreferences.getBoolean(SP_KEY, true);
		initLayout();
		// A first visit with no network has nothing stored to fall back on, so only the error page
		// can be shown.
		if (isFirst) {
			if (NetworkUtils.isNetworkAvailable(mContext)) {
				showDisplayView(ShowFlag.SHOW_LISTVIEW);
				getGuideData();
			} else {
				showDisplayView(ShowFlag.SHOW_WEBVIEW);
			}
		} else {
			// Later visits show the stored rows and, separately, try a Wi-Fi refresh on the same
			// pool.
			getGuideDataFromSqlite();
			updateGuideDataInWifi();
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		TBS.Page.enterWithPageName(USER_TRACK_NEWGUIDE_PAGE_NAME, USER_TRACK_NEWGUIDE_PAGE_NAME);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TBS.Page.leave(USER_TRACK_NEWGUIDE_PAGE_NAME);
	}

	@Override
	public void onBackKey() {
		// Any of these four fields may still be null here if that task was never started.
		CommonFunUtils.cancelTasks(fetchGuideDataAsyncTask, initDatabaseAsyncTask, 
				fetchGuideDataFromSQLiteAsyncTask, updateGuideDataAsyncTask);
		super.onBackKey();
	}

	@Override
	protected void onDestroy() {
		CommonFunUtils.cancelTasks(fetchGuideDataAsyncTask, initDatabaseAsyncTask, 
				fetchGuideDataFromSQLiteAsyncTask, updateGuideDataAsyncTask);
		// After shutdown the pool rejects new work, so no task may be started once the activity is
		// destroyed.
		executorService.shutdown();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as leaving the login or publish screen, is
		// ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PUBLISH_ASKQUESTION_FOR_RESULT:
				publishPostResult(data);
				break;
			case PUBLISH_POST_NEED_USER_LOGIN:
				// Once login succeeds, publishing continues straight away so the user need not tap
				// the button again.
				publishAskQuestionPost();
				break;
			default:
				break;
			}
		}
	}

	private void initLayout() {
		expandableListView = (ExpandableListView) findViewById(R.id.newbie_listview);
		expandableListView.setGroupIndicator(null);
		expandableListAdapter = new GuideExpandableListAdapter(listDatas,
				mContext, displayMetrics.density);
		expandableListView.setAdapter(expandableListAdapter);
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Group and child positions index listDatas directly, the same list the adapter
				// renders.
				GuideDetailData child = listDatas.get(groupPosition).getChilds()
						.get(childPosition);

				Intent intent = new Intent(mContext, WebViewActivity.class);
				Bundle bundle = new Bundle();
				String nameTitle = "name=" + child.getTitle();
				// Tracking records the group position and the child title prefixed with "name=".
				TBS.Adv.itemSelectedOnPage(USER_TRACK_NEWGUIDE_PAGE_NAME, CT.List, "item", groupPosition, nameTitle);
				bundle.putString("fromPage", USER_TRACK_NEWGUIDE_PAGE_NAME);
				bundle.putString("url", generateClickChildWebviewUrl(child.getHref(),child.getNodeId()));
				bundle.putString("title", child.getTitle());
				intent.putExtras(bundle);
				startActivity(intent);
				return true;
			}
		});

		errorWebView = (WebView) findViewById(R.id.newbie_error_webview);
		errorWebView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On touch down the page is scrolled one pixel and straight back, leaving its
				// position unchanged; returning false lets the WebView still handle the touch
				// itself.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int originalScrollY = errorWebView.getScrollY();
					errorWebView.scrollTo(errorWebView.getScrollX(),errorWebView.getScrollY() + 1);
					errorWebView.scrollTo(errorWebView.getScrollX(),originalScrollY);
				}
				return false;
			}
		});
		WebSettings webSettings = errorWebView.getSettings();
		// JavaScript is needed so the error page can call refresh() on the object registered below
		// as "Android".
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		errorWebView.addJavascriptInterface(new WebAppInterface(mContext),
				"Android");
		// Loaded here even while hidden, so the page is ready whenever showDisplayView switches to
		// it.
		errorWebView.loadUrl("file:///android_asset/error.html");

		askQuestionButton = (Button) findViewById(R.id.ask_question_button);
		askQuestionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network only a toast is shown; the login check happens only when
				// online.
				if (NetworkUtils.isNetworkAvailable(mContext)) {
					if(CommonFunUtils.isUserAlreadyLogin(mContext)){
						publishAskQuestionPost();
					}else{
						Intent intent = new Intent(mContext,LoginManager.class);
						startActivityForResult(intent, PUBLISH_POST_NEED_USER_LOGIN);
					}
				} else {
					Toast.makeText(mContext,
							getString(R.string.no_network),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Appends the node id with the right separator, then passes the URL on to HttpUtils: "a/b"
	 * becomes "a/b?nodeId=7", "a/b?x=1" becomes "a/b?x=1&nodeId=7", and "a/b?" becomes
	 * "a/b?nodeId=7".
	 */
	private String generateClickChildWebviewUrl(String baseUrl,String nodeId){
		if (baseUrl!=null && !baseUrl.endsWith("?")) {
			baseUrl = baseUrl + (baseUrl.indexOf('?') < 0 ? "?" : "&");
		}
		baseUrl =baseUrl + "nodeId=" +nodeId;
		baseUrl = HttpUtils.appendServerParamsToUrl(baseUrl);
		return baseUrl;
	}
	
	private void publishAskQuestionPost() {
		Intent publishIntent = new Intent(mContext,PublishPostActivity.class);
		Bundle bundle = new Bundle();
		// Fixed extras for the publish screen; the result comes back through
		// PUBLISH_ASKQUESTION_FOR_RESULT.
		bundle.putString("fid", "21");
		bundle.putString("flag", "newerguide");
		publishIntent.putExtras(bundle);
		startActivityForResult(publishIntent, PUBLISH_ASKQUESTION_FOR_RESULT);
	}
	
	/**
	 * Reads response_content as JSON: a code of 200 shows the success toast and takes data.tid,
	 * any other code shows the failure toast, and a parse error is only logged with no toast. The
	 * post screen opens only when a tid was read.
	 */
	private void publishPostResult(Intent data) {
		String tid = null;
		Bundle extras = data.getExtras();
		String responseContent = extras.getString("response_content");
		try {
			if (200 == new JSONObject(
					responseContent).getInt("code")) {
				Toast.makeText(mContext, R.string.new_post_success,Toast.LENGTH_SHORT).show();
				tid = new JSONObject(responseContent).getJSONObject("data").getString("tid");
			} else {
				Toast.makeText(mContext, R.string.new_post_fail,Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			CommonFunUtils.printLog("failed to parse NEW_POST response json: " + e.getMessage());
		}
		if (tid != null) {
			Intent intent = new Intent(mContext, PostActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("tid", tid);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Callers run on the UI thread, but UpdateGuideDataAsyncTask reads listDatas from a worker
	 * thread while comparing, so the clear, refill and notify happen together under its lock.
	 */
	private void notifyAdapterDataSetChanged(List<GuideCategoryData> tmpDatas) {
		synchronized (listDatas) {
			listDatas.clear();
			listDatas.addAll(tmpDatas);
			expandableListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * An AsyncTask runs only once, so a new instance is made each time; while one is still pending
	 * or running, further calls such as repeated refresh taps do nothing.
	 */
	private void getGuideData() {
		if (fetchGuideDataAsyncTask == null
				|| fetchGuideDataAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			fetchGuideDataAsyncTask = new FetchGuideDataAsyncTask();
			// Before Honeycomb the default execute() is used instead of the shared pool.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				fetchGuideDataAsyncTask.executeOnExecutor(executorService);
			} else {
				fetchGuideDataAsyncTask.execute();
			}
		}
	}
	
	/**
	 * Same guard as getGuideData; if a database write is already running, the list passed to this
	 * call is not stored.
	 */
	private void initGuideDatabase(List<GuideCategoryData> tmpDatas){
		if (initDatabaseAsyncTask == null
				|| initDatabaseAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			initDatabaseAsyncTask = new InitDatabaseAsyncTask(tmpDatas);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				initDatabaseAsyncTask.executeOnExecutor(executorService);
			} else {
				initDatabaseAsyncTask.execute();
			}
		}
	}

	private void getGuideDataFromSqlite(){
		if (fetchGuideDataFromSQLiteAsyncTask == null
				|| fetchGuideDataAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			fetchGuideDataFromSQLiteAsyncTask = new FetchGuideDataFromSQLiteAsyncTask();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				fetchGuideDataFromSQLiteAsyncTask.executeOnExecutor(executorService);
			} else {
				fetchGuideDataFromSQLiteAsyncTask.execute();
			}
		}
	}
	
	/**
	 * The task cancels itself in onPreExecute unless the device is on Wi-Fi.
	 */
	private void updateGuideDataInWifi(){
		if (updateGuideDataAsyncTask == null
				|| updateGuideDataAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			updateGuideDataAsyncTask = new UpdateGuideDataAsyncTask();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				updateGuideDataAsyncTask.executeOnExecutor(executorService);
			} else {
				updateGuideDataAsyncTask.execute();
			}
		}
	}

	/**
	 * Exactly one of the two views is visible; any flag other than SHOW_WEBVIEW shows the list.
	 */
	private void showDisplayView(ShowFlag flag) {
		switch (flag) {
		case SHOW_WEBVIEW:
			expandableListView.setVisibility(View.GONE);
			errorWebView.setVisibility(View.VISIBLE);
			break;
		case SHOW_LISTVIEW:
		default:
			expandableListView.setVisibility(View.VISIBLE);
			errorWebView.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Picks one of the three icon URLs by screen density: high and low give hicon, xhigh gives
	 * xhicon, xxhigh gives xxhicon. Other values above xxhigh (e.g. 640) give xxhicon; the rest
	 * (e.g. 160 or 400) give hicon.
	 */
	private String getIconString(String hicon, String xhicon, String xxhicon) {
		String icon;
		switch (displayMetrics.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			icon = hicon;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			icon = xhicon;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			icon = xxhicon;
			break;
		case DisplayMetrics.DENSITY_LOW:
			icon = hicon;
			break;
		default:
			if (displayMetrics.densityDpi > DisplayMetrics.DENSITY_XXHIGH) {
				icon = xxhicon;
			} else {
				icon = hicon;
			}
			break;
		}
		return icon;
	}

	/**
	 * Appends categories to tmpDatas and returns true only when "code" reads as "200"; optString
	 * turns a numeric 200 into "200" as well. A missing "data" array still returns true with
	 * nothing added. Text that is not JSON, such as an empty response, returns false, and if
	 * parsing throws partway, categories already appended stay in tmpDatas.
	 */
	private boolean parseHttpGuideJsonString(String jsonStr,List<GuideCategoryData> tmpDatas) {
		try {
			JSONObject postObject = new JSONObject(jsonStr);
			String code = postObject.optString("code", "");
			// Any other code, or none, returns false with tmpDatas untouched.
			if ("200".equals(code)) {
				JSONArray jsonArray = postObject.optJSONArray("data");
				int arrayLen = (jsonArray == null ? 0 : jsonArray.length());
				for (int i = 0; i < arrayLen; i++) {
					GuideCategoryData gcData = new GuideCategoryData();
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					if (jsonObject != null) {
						// The array index is the category's sort ID and is copied into each
						// child's pid, so the third category gets "2" for both.
						String rootId = String.valueOf(i);
						gcData.setSortID(rootId);
						gcData.setName(jsonObject.optString("rootName"));
						
						//网络数据拿下来以后先存起来以备后用
						String hicon = jsonObject.optString("rootIconHd");
						String xhicon = jsonObject.optString("rootIconXhd");
						String xxhicon = jsonObject.optString("rootIconXxhd");
						// The icon for this device is chosen now, but all three URLs are kept on
						// the category as well.
						String icon = getIconString(hicon, xhicon, xxhicon);
						gcData.setIcon(icon);
						gcData.sethIcon(hicon);
						gcData.setXhIcon(xhicon);
						gcData.setXxhIcon(xxhicon);
						
						JSONArray childArray = jsonObject.optJSONArray("nodeList");
						List<GuideDetailData> childLists = new ArrayList<GuideDetailData>();
						if (childArray != null) {
							int childArrLen = childArray.length();
							for (int j = 0; j < childArrLen; j++) {
								JSONObject childObj = (JSONObject) childArray
										.opt(j);
								GuideDetailData gdData = new GuideDetailData();
								gdData.setPid(rootId);
								gdData.setHref(childObj.optString("url"));
								gdData.setTitle(childObj.optString("nodeName"));
								gdData.setNodeId(childObj.optString("nodeId"));
								childLists.add(gdData);
							}
						}
						gcData.setChilds(childLists);
					}
					// A null array entry still adds an empty category, keeping later indexes
					// aligned with their sort IDs.
					tmpDatas.add(gcData);
				}
				return true;
			}
		} catch (JSONException e) {
			CommonFunUtils.printLog(e.getMessage());
		}
		return false;
	}
	
	/**
	 * Returns true when updateDatas is null and false when only originalDatas is null. Otherwise
	 * categories are compared by position on icon, name and sort ID, then child count and each
	 * child's href, title and node id. A category whose child list is null on either side counts
	 * as different. Example: two lists of three where only the second category is renamed return
	 * false at index 1.
	 */
	private boolean isTwoCollectionsEqual(List<GuideCategoryData> originalDatas, List<GuideCategoryData>  updateDatas) {
		boolean result = true;
		if (updateDatas == null) {
			return result;
		} else if (originalDatas == null) {
			return false;
		}
		if (originalDatas.size() == updateDatas.size()) {
			int listSize = originalDatas.size();
			for(int i=0; i<listSize; i++){
				GuideCategoryData ori = originalDatas.get(i);
				GuideCategoryData update = updateDatas.get(i);
				if (ori.getIcon().equals(update.getIcon()) &&
						ori.getName().equals(update.getName()) &&
							ori.getSortID().equals(update.getSortID())) {
					if (ori.getChilds() != null && update.getChilds() != null && 
							ori.getChilds().size() == update.getChilds().size()) {
						if (ori.getChilds() != null || update.getChilds() != null) {
							if (ori.getChilds() != null && update.getChilds() != null) {
								int childListSize = ori.getChilds().size();
								for(int j=0; j<childListSize; j++){
									GuideDetailData oriChild = ori.getChilds().get(j);
									GuideDetailData updateChild = update.getChilds().get(j);
									if (!oriChild.getHref().equals(updateChild.getHref()) || !oriChild.getTitle().equals(updateChild.getTitle()) || !oriChild.getNodeId().equals(updateChild.getNodeId())) {
										return false;
									}
								}
							} else {
								return false;
							}
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * http 接口拿guide数据
	 *
	 */
	private class FetchGuideDataAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Set on the worker thread and read in onPostExecute, which decides between list and error
		 * page.
		 */
		private List<GuideCategoryData> tmpDatas = new ArrayList<GuideCategoryData>();
		private boolean parsed;

		@Override
		protected void onPreExecute() {
			// Cancelling here marks the task so doInBackground skips the request and, as AsyncTask
			// does for cancelled tasks, onPostExecute is not called.
			if (!NetworkUtils.isNetworkAvailable(mContext)) {
				cancel(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				StringBuffer sBuffer = new StringBuffer();
				String url = "http://m.guideforum.example/xinshou/getNodeByVersion.do";
				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
				// The version parameter falls back to an empty string when the property is unset.
				httpParams.add(new BasicNameValuePair("version",
						System.getProperty("ro.yunos.version", "")));
				// The response body is appended to sBuffer; if nothing arrives, the empty text
				// fails to parse and the error page is shown.
				HttpUtils.doHttpUrlConnectionPostMethod(url, sBuffer,httpParams);
				parsed = parseHttpGuideJsonString(sBuffer.toString(), tmpDatas);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A parse failure shows the error page, whose refresh() can start this task again.
			if (!isCancelled() && parsed) {
				showDisplayView(ShowFlag.SHOW_LISTVIEW);
				notifyAdapterDataSetChanged(tmpDatas);
				// The table is written only after a successful parse, so the first-visit flag
				// stays true until usable data is stored.
				initGuideDatabase(tmpDatas);
			} else {
				showDisplayView(ShowFlag.SHOW_WEBVIEW);
			}
		}
	}
	
	/**
	 * 第一次进入后，进行sqlite 初始化
	 *
	 */
	private class InitDatabaseAsyncTask extends AsyncTask<Void, Void, Boolean> {
		List<GuideCategoryData> tmpDatas;
		public InitDatabaseAsyncTask(List<GuideCategoryData> datas) {
			tmpDatas = datas;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result;
			// An empty list returns false, leaving the flag true so the next visit fetches from
			// the server again.
			if (tmpDatas != null && tmpDatas.size() > 0) {
				databaseManager.initGuideTable(tmpDatas);
				result = true;
			} else {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(SP_KEY, false);
				// apply() writes the flag asynchronously; it only affects the next onCreate.
				editor.apply();
			}
		}
	}
	
	/**
	 * 非第一次进入，直接读sqlite guide 数据
	 *
	 */
	private class FetchGuideDataFromSQLiteAsyncTask extends AsyncTask<Void, Void, Void> {
		private List<GuideCategoryData> tmpDatas = new ArrayList<GuideCategoryData>();

		@Override
		protected Void doInBackground(Void... params) {
			tmpDatas.clear();
			// The stored rows replace the task's list wholesale before onPostExecute hands them to
			// the adapter.
			tmpDatas.addAll(databaseManager.getGuideDatas());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			notifyAdapterDataSetChanged(tmpDatas);
		}
	}


	/**
	 * 更新guide 数据
	 *
	 */
	private class UpdateGuideDataAsyncTask extends
			AsyncTask<Void, Void, Boolean> {

		List<GuideCategoryData> updateDatas;
		
		@Override
		protected void onPreExecute() {
			// Refreshes are limited to Wi-Fi; on other networks the task is cancelled and nothing
			// changes.
			if (!NetworkUtils.isWifi(mContext)) {
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result;
			if (!isCancelled()) {
				updateDatas = new ArrayList<GuideCategoryData>();
				StringBuffer sBuffer = new StringBuffer();
				String url = "http://m.guideforum.example/xinshou/getNodeByVersion.do";
				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
				httpParams.add(new BasicNameValuePair("version",
						System.getProperty("ro.yunos.version", "")));
				HttpUtils.doHttpUrlConnectionPostMethod(url, sBuffer,
						httpParams);
				boolean parsed = parseHttpGuideJsonString(sBuffer.toString(), updateDatas);
				boolean isEqual;
				// The UI thread may be refilling listDatas at the same moment, so the comparison
				// holds the same lock notifyAdapterDataSetChanged takes.
				synchronized (listDatas) {
					isEqual = isTwoCollectionsEqual(listDatas, updateDatas);
				}
				// True only when the new data parsed and differs, so an unchanged server list
				// causes no redraw and no database rewrite.
				if(parsed && !isEqual){
                    result = true;
                }else {
                    result = false;
                }
			} else {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Both the visible list and the stored table are replaced, the table through
				// initGuideDatabase and its guard.
				notifyAdapterDataSetChanged(updateDatas);
				initGuideDatabase(updateDatas);
			}
		}
	}

	/**
	 * Bridge object exposed to the error page; it reads the outer activity's fields and starts its
	 * tasks.
	 */
	private class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/** Reloads the guide data, or the error page again when offline */
		@JavascriptInterface
		public void refresh() {
			// JavaScript bridge methods are called off the UI thread, so the offline reload is
			// posted to the WebView rather than called directly.
			if (NetworkUtils.isNetworkAvailable(mContext)) {
				getGuideData();
			}else{
				errorWebView.post(new Runnable(){
					@Override
					public void run() {
						errorWebView.loadUrl("file:///android_asset/error.html");
					}});
			}
		}
	}
}
