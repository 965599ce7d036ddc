/*
 * Shows a pull-to-refresh list of casual photo posts and lets a logged-in user post a new photo
 * taken with the camera or picked from the gallery. A shared-preferences flag marks the first run.
 * On that run the list comes only from a network fetch, whose parsed items fill the list and then
 * seed a local table. On later runs the table is shown first, and an update then runs only on
 * Wi-Fi. Pull-down refreshes share the single updateAsyncTask slot. Posting runs from the button
 * through an optional login, a source dialog, the camera or album, and the publish screen, then
 * opens the new post.
 */
package io.yunos.bbs.basefragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import io.yunos.bbs.R;
import io.yunos.bbs.login.LoginManager;
import io.yunos.bbs.model.CasualPhotoData;
import io.yunos.bbs.support.database.DatabaseManager;
import io.yunos.bbs.ui.adapter.PhotoListAdapter;
import io.yunos.bbs.ui.interfaces.UpdataPCenterUIListener;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.ui.post.PublishPostActivity;
import io.yunos.bbs.utils.CommonFunUtils;
import io.yunos.bbs.utils.HttpUtils;
import io.yunos.bbs.utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFragment extends Fragment {
	private Context context;
	private static final String SP_NAME = "first_into_photo";
	private static final String SP_KEY = "is_first";
	private SharedPreferences sharedPreferences;
	private boolean isFirst;
	/**
	 * The adapter keeps this same list instance, so it is refilled in place and never reassigned.
	 */
	private List<CasualPhotoData> listDatas = new ArrayList<CasualPhotoData>();
	private PhotoListAdapter photoListAdapter;
	private PullToRefreshListView refreshListView;
	private Button photoButton;
	/**
	 * Static, so every instance of this fragment shares it. It stays null until external storage
	 * is found mounted.
	 */
	private static File photoDir;
	/**
	 * Set just before the camera is launched and read again when the capture result returns,
	 * because the camera writes its image to this file.
	 */
	private File photoFile;
	/**
	 * Holds the most recent update task, so that at most one Wi-Fi or pull-down update runs at a
	 * time.
	 */
	private UpdatePhotoDataAsyncTask updateAsyncTask;
	private DatabaseManager databaseManager;
	private UpdataPCenterUIListener listener;
	
	/**
	 * Request codes that route results in onActivityResult.
	 */
	private static final int TAKE_PHOTO_FROM_CAMERA = 1;
	private static final int TAKE_PHOTO_FROM_ALBUM = 2;
	private static final int PUBLISH_PHOTO_FOR_RESULT = 3;
	private static final int PHOTO_NEED_USER_LOGIN = 4;
	
	/**
	 * Only RESULT_OK is handled, so a cancelled capture, pick, publish or login does nothing. The
	 * camera and album cases open the publish screen with the same extras except imageUri. The
	 * camera passes the file it asked the camera to write, and the album passes the URI the picker
	 * returned. A successful login goes straight to the source dialog and asks the host to refresh
	 * its personal-center UI.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle bundle;
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TAKE_PHOTO_FROM_CAMERA:
				Intent cameraIntent = new Intent(context, PublishPostActivity.class);
				bundle = new Bundle();
				bundle.putString("fid", "47");
				bundle.putString("imageUri", Uri.fromFile(photoFile).toString());
				bundle.putString("flag", "casualphoto");
				cameraIntent.putExtras(bundle);
				startActivityForResult(cameraIntent, PUBLISH_PHOTO_FOR_RESULT);
				break;

			case TAKE_PHOTO_FROM_ALBUM:
				Uri albumUri = data.getData();
				Intent albumIntent = new Intent(context, PublishPostActivity.class);
				bundle = new Bundle();
				bundle.putString("fid", "47");
				bundle.putString("imageUri", albumUri.toString());
				bundle.putString("flag", "casualphoto");
				albumIntent.putExtras(bundle);
				startActivityForResult(albumIntent, PUBLISH_PHOTO_FOR_RESULT);
				break;

			case PUBLISH_PHOTO_FOR_RESULT:
				publishPostResult(data);
				break;
			case PHOTO_NEED_USER_LOGIN:
				addCasualPhoto();
				if (listener != null) {
					listener.updatePcenterUI();
				}
				break;
			default:
				break;
			}
		}
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the host does not implement the interface, listener stays null, which the login
		// branch checks.
		if (activity instanceof UpdataPCenterUIListener) {
			listener = (UpdataPCenterUIListener) activity;
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.casual_photo_layout, container,
				false);
	}

	/**
	 * Order matters: context must be set before initLayout builds the adapter, and the adapter
	 * must exist before any task's onPostExecute calls notifyListDataChanged.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		databaseManager = DatabaseManager.getInstance(context);
		sharedPreferences = context.getSharedPreferences(SP_NAME,
				Context.MODE_PRIVATE);
		// Defaults to true, so a missing key, as on a fresh install, counts as the first run.
		isFirst = sharedPreferences.getBoolean(SP_KEY, true);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			photoDir = new File(new StringBuilder(Environment
					.getExternalStorageDirectory().getAbsolutePath()).append(
					"/DCIM/Camera").toString());
		}
		initLayout();
		if (isFirst) {
			getHttpPhotoDataProcess();
		} else {
			getSqlitPhotoDataProcess();
			updatePhotoDataInWifi();
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Views are looked up through the activity, so the inflated fragment layout must already be in
	 * the activity's hierarchy.
	 */
	private void initLayout() {
		refreshListView = (PullToRefreshListView) getActivity().findViewById(
				R.id.casual_photo_listview);
		// Only pull-from-start is enabled, so onPullUpToRefresh is never triggered.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		photoListAdapter = new PhotoListAdapter(listDatas, context);
		refreshListView.setAdapter(photoListAdapter);
		refreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						// refresh the list when pulled down
						updatePhotoDataInPullDown();
					}

					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						// do not operate in this function
					}

				});
		photoButton = (Button) getActivity().findViewById(
				R.id.post_photo_button);
		photoButton.setOnClickListener(new View.OnClickListener() {

			// The network is checked first, then login. A user who is not logged in goes to the
			// login screen with PHOTO_NEED_USER_LOGIN, so a successful login resumes at
			// addCasualPhoto. The click is recorded in every branch.
			public void onClick(View v) {
				if (NetworkUtils.isNetworkAvailable(context)) {
					if (CommonFunUtils.isUserAlreadyLogin(context)) {
						addCasualPhoto();
					} else {
						Intent intent = new Intent(context, LoginManager.class);
						startActivityForResult(intent, PHOTO_NEED_USER_LOGIN);
					}
				} else {
					Toast.makeText(context, getString(R.string.no_network),
							Toast.LENGTH_SHORT).show();
				}

				TBS.Adv.ctrlClickedOnPage("photopage",CT.Button, "photo");
			}

		});
	}

	private void addCasualPhoto() {
		// The order of these items must match the indices 0, 1 and 2 handled in
		// AddPicItemsClickListener.
		String[] items = new String[] { getString(R.string.from_camera),
				getString(R.string.from_album), getString(R.string.cancel) };
		DialogInterface.OnClickListener clickListener = new AddPicItemsClickListener();
		new AlertDialog.Builder(context).setItems(items, clickListener).show();
	}

	private void takePhotoFromCamera() {
		// The result is only reported back through onActivityResult when the camera succeeds.
		// Without mounted storage, a toast is shown and nothing is launched.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Storage may have been mounted only after onActivityCreated.
			if (photoDir == null) {
				photoDir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/DCIM/Camera");
			}
			if (!photoDir.exists()) {
				photoDir.mkdirs();
			}
			photoFile = new File(photoDir, CommonFunUtils.getPhotoFileName());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			intent.putExtra("orientation", 0);
			startActivityForResult(intent, TAKE_PHOTO_FROM_CAMERA);
		} else {
			Toast.makeText(context, R.string.no_sd_card, Toast.LENGTH_SHORT).show();
		}
	}

	private void takePhotoFromAlbum() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, TAKE_PHOTO_FROM_ALBUM);
	}

	/**
	 * The publish screen returns JSON under response_content. tid stays null on a non-200 code or
	 * a parse failure, so the post screen opens only on success. Example:
	 * {"code":200,"data":{"tid":"123"}} shows the success toast and opens PostActivity with tid
	 * "123".
	 */
	private void publishPostResult(Intent data) {
		String responseContent = data.getExtras()
				.getString("response_content");
		String tid = null;
		try {
			JSONObject jsonObj = new JSONObject(responseContent);
			if (jsonObj.getInt("code") == 200) {
				Toast.makeText(context, R.string.new_post_success,
						Toast.LENGTH_SHORT).show();
				jsonObj = new JSONObject(responseContent);
				JSONObject dataObj = jsonObj.getJSONObject("data");
				tid = dataObj.getString("tid");
			} else {
				Toast.makeText(context, R.string.new_post_fail,
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			CommonFunUtils.printLog("failed to parse NEW_POST response json: "
					+ e.getMessage());
		}
		if (tid != null) {
			Intent intent = new Intent(context, PostActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("tid", tid);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Synchronized on the fragment, the same lock that UpdatePhotoDataAsyncTask holds while it
	 * compares lists, so the comparison never sees a half-refilled list.
	 */
	private synchronized void notifyListDataChanged(List<CasualPhotoData> tmpDatas) {
		listDatas.clear();
		listDatas.addAll(tmpDatas);
		photoListAdapter.notifyDataSetChanged();
	}

	private void getHttpPhotoDataProcess() {
		new FetchHttpPhotoDataAsyncTask().execute();
	}

	private void initPhotoDatabaseProcess(List<CasualPhotoData> tmpDatas) {
		new InitPhotoDatabaseAsyncTask(tmpDatas).execute();
	}

	private void getSqlitPhotoDataProcess() {
		new FetchSqliteDataAsyncTask().execute();
	}

	/**
	 * A new task starts only when there is none or the last one has finished, so a pending or
	 * running update is never duplicated.
	 */
	private void updatePhotoDataInWifi() {
		if (updateAsyncTask == null
				|| updateAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			updateAsyncTask = new UpdatePhotoDataAsyncTask(
					UPDATE_FLAG.UPDATE_WIFI);
			updateAsyncTask.execute();
		}
	}

	private void updatePhotoDataInPullDown() {
		// While an update is already running, the spinner is stopped at once instead of starting a
		// second task. The running task still applies its own result.
		if (updateAsyncTask != null
				&& updateAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			refreshListView.onRefreshComplete();
		} else {
			updateAsyncTask = new UpdatePhotoDataAsyncTask(
					UPDATE_FLAG.UPDATE_PULLDOWN);
			updateAsyncTask.execute();
		}
	}

	/**
	 * Items are appended to tmpDatas. The method returns true only for code 200 with a data array,
	 * even an empty one. Missing fields become empty strings through optString. A JSONException
	 * part-way through the array leaves the items already added in place but returns false.
	 * Example: {"code":200,"data":[]} returns true with nothing added.
	 */
	private boolean parseHttpPostData(String responseContent,
			List<CasualPhotoData> tmpDatas) {
		boolean parsed = false;
		try {
			JSONObject jsonObj = new JSONObject(responseContent);
			if (jsonObj.getInt("code") == 200) {
				JSONArray jsonArr = jsonObj.optJSONArray("data");
				if (jsonArr != null) {
					int arrayLen = jsonArr.length();
					for (int i = 0; i < arrayLen; ++i) {
						JSONObject tmpObj = jsonArr.getJSONObject(i);
						CasualPhotoData cpData = new CasualPhotoData();
						cpData.setAuthor(tmpObj.optString("author"));
						cpData.setHits(tmpObj.optString("hits"));
						cpData.setImage(tmpObj.optString("image"));
						cpData.setTid(tmpObj.optString("tid"));
						cpData.setTitle(tmpObj.optString("title"));
						cpData.setUrl(tmpObj.optString("url"));
						tmpDatas.add(cpData);
					}
					parsed = true;
				}

			}
		} catch (JSONException e) {
			CommonFunUtils.printLog(e.getMessage());
		}
		return parsed;
	}

	private
	class AddPicItemsClickListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			// which is the index of the tapped item in the array built by addCasualPhoto.
			switch (which) {
			case 0://camera
				takePhotoFromCamera();
				TBS.Adv.ctrlClickedOnPage("photopage", CT.Button,"photograph");
				break;
			case 1://album
				takePhotoFromAlbum();
				TBS.Adv.ctrlClickedOnPage("photopage", CT.Button,"album");
				break;
			case 2:
				dialog.dismiss();
				break;
			default:
				break;
			}
		}

	}

	private
	class FetchHttpPhotoDataAsyncTask extends
			AsyncTask<Void, Void, Boolean> {

		private List<CasualPhotoData> tmpDatas = new ArrayList<CasualPhotoData>();
		private StringBuffer sBuffer = new StringBuffer();

		/**
		 * Cancelling here means doInBackground returns false without a request, and onPostExecute
		 * is not called for a cancelled task, so the list is left untouched.
		 */
		protected void onPreExecute() {
			if (!NetworkUtils.isNetworkAvailable(context)) {
				cancel(true);
			}
		}

		/**
		 * True only when the response parsed, so a failed request shows and caches nothing.
		 * tmpDatas may still be empty.
		 */
		protected Boolean doInBackground(Void... params) {
			if (!isCancelled()) {
				// The helper is given sBuffer, and the response body is read back from it
				// afterwards.
				HttpUtils
						.doHttpUrlConnectionPostMethod(
								"http://m.forum.example/channel/suishoupai.do",
								sBuffer, null);
				return parseHttpPostData(sBuffer.toString(), tmpDatas);
			} else {
				return false;
			}
		}

		/**
		 * The table is written only when the parse succeeded. The first-run flag is cleared only
		 * after that write, so a failed first fetch leaves isFirst true and the next launch
		 * fetches from the network again.
		 */
		protected void onPostExecute(Boolean result) {
			if (result) {
				notifyListDataChanged(tmpDatas);
				initPhotoDatabaseProcess(tmpDatas);
			}
		}
	}

	private
	class FetchSqliteDataAsyncTask extends AsyncTask<Void, Void, Void> {
		private List<CasualPhotoData> tmpDatas;

		protected Void doInBackground(Void... params) {
			// Runs off the main thread, so the database read does not block the UI.
			tmpDatas = databaseManager.getCasualPhotoDatas();
			return null;
		}

		protected void onPostExecute(Void result) {
			if (tmpDatas != null && tmpDatas.size() >= 0) {
				notifyListDataChanged(tmpDatas);
			}
		}

	}

	private
	class InitPhotoDatabaseAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private List<CasualPhotoData> tmpDatas;

		public InitPhotoDatabaseAsyncTask(List<CasualPhotoData> tmpDatas) {
			this.tmpDatas = tmpDatas;
		}

		protected Boolean doInBackground(Void... params) {
			if (tmpDatas != null && tmpDatas.size() >= 0) {
				databaseManager.initCasualPhotoTable(tmpDatas);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * The first-run flag is cleared only after a successful table write. apply saves the
		 * change asynchronously.
		 */
		protected void onPostExecute(Boolean result) {
			if (result) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(SP_KEY, false);
				editor.apply();
			}
		}

	}

	/**
	 * UPDATE_WIFI is the automatic update at start and silently does nothing off Wi-Fi.
	 * UPDATE_PULLDOWN is user-triggered, works on any network, and shows a toast when there is
	 * none.
	 */
	private enum UPDATE_FLAG {
		UPDATE_WIFI, UPDATE_PULLDOWN
	}

	private
	class UpdatePhotoDataAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private UPDATE_FLAG flag;
		private List<CasualPhotoData> updateDatas;
		/**
		 * A marker stored in specialFlag so onPostExecute can tell "no network" apart from other
		 * false results.
		 */
		private static final int NETWORK_NOT_AVAILABLE = 404;
		private int specialFlag = 0;

		public UpdatePhotoDataAsyncTask(UPDATE_FLAG flag) {
			this.flag = flag;
		}

		/**
		 * Compares item by item, in order, on all six fields. Different sizes or any differing
		 * field gives false. For example, the same two items in swapped order count as different
		 * and trigger a refresh.
		 */
		private boolean isTwoListEqual() {
			boolean equal = false;
			if (listDatas != null && updateDatas != null
					&& listDatas.size() == updateDatas.size()) {
				int listSize = listDatas.size();
				for (int i = 0; i < listSize; ++i) {
					CasualPhotoData oriData = listDatas.get(i);
					CasualPhotoData newData = updateDatas.get(i);
					if (!oriData.getAuthor().equals(newData.getAuthor())
							|| !oriData.getHits().equals(newData.getHits())
							|| !oriData.getImage().equals(newData.getImage())
							|| !oriData.getTid().equals(newData.getTid())
							|| !oriData.getTitle().equals(newData.getTitle())
							|| !oriData.getUrl().equals(newData.getUrl())) {
						return equal;
					}
				}
				equal = true;
			}
			return equal;
		}

		protected Boolean doInBackground(Void... params) {
			if (!isCancelled()) {
				// The Wi-Fi path returns without setting the marker, so no toast is shown.
				if (flag == UPDATE_FLAG.UPDATE_WIFI
						&& !NetworkUtils.isWifi(context)) {
					return false;
				}

				if (flag == UPDATE_FLAG.UPDATE_PULLDOWN
						&& !NetworkUtils.isNetworkAvailable(context)) {
					specialFlag = NETWORK_NOT_AVAILABLE;
					return false;
				}

				// A fresh list each run, so onPostExecute hands over only this run's items.
				updateDatas = new ArrayList<CasualPhotoData>();
				StringBuffer sBuffer = new StringBuffer();
				HttpUtils
						.doHttpUrlConnectionPostMethod(
								"http://m.forum.example/channel/suishoupai.do",
								sBuffer, null);
				boolean parsed = parseHttpPostData(sBuffer.toString(), updateDatas);
				// True only when the fetch parsed and the list differs from the shown one. A failed
				// fetch or an unchanged list skips the UI reset and the table rewrite. The lock is
				// the one notifyListDataChanged holds while it refills the shown list.
				synchronized (PhotoFragment.this) {
					return parsed && !isTwoListEqual();
				}
			} else {
				return false;
			}
		}

		/**
		 * On a change, the shown list and the table are both replaced with the new items. A
		 * pull-down always stops the spinner, whatever the outcome.
		 */
		protected void onPostExecute(Boolean result) {
			if (result) {
				notifyListDataChanged(updateDatas);
				initPhotoDatabaseProcess(updateDatas);
			}

			if (flag == UPDATE_FLAG.UPDATE_PULLDOWN) {
				refreshListView.onRefreshComplete();
			}

			if (specialFlag == NETWORK_NOT_AVAILABLE) {
				if (flag == UPDATE_FLAG.UPDATE_PULLDOWN) {
					Toast.makeText(context, R.string.no_network,
							Toast.LENGTH_SHORT).show();
				}
			}

		}

	}

}
