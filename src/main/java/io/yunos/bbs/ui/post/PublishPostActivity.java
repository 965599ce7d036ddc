/*
 * Lets a signed-in user compose a new post in one board: a title, up to 1000 characters of content
 * with emoticons inserted at the cursor, an optional category, up to five pictures and, when the
 * server asks for one, a validation code shown as a picture. onCreate reads the board id, title
 * and category list from the intent or from saved state. A chain of AsyncTasks then asks the
 * server whether a validation picture is needed and downloads it. Picture slots are driven by
 * currentImageIndex and originalUris, and picker results come back through onActivityResult keyed
 * by per-slot request codes. On publish, each picture is compressed and uploaded to object
 * storage, the URLs are joined into the post request, and the server's status code decides between
 * a toast and finishing with a result.
 */
package io.yunos.bbs.ui.post;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import hwdroid.app.HWActivity;

import io.yunos.bbs.R;
import io.yunos.bbs.model.PlateCategoryData;
import io.yunos.bbs.ui.adapter.CategoryListAdapter;
import io.yunos.bbs.utils.AppConfig;
import io.yunos.bbs.utils.CommonFunUtils;
import io.yunos.bbs.utils.HttpUtils;
import io.yunos.bbs.utils.ImageLoaderUtils;
import io.yunos.bbs.utils.NetworkUtils;
import io.yunos.bbs.utils.OSSUtils;
import io.yunos.bbs.utils.ShowDialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishPostActivity extends HWActivity{	
	// ui
	private Context mContext;
	private ImageView categoryIndicator, emoDivideLine, validateCodeImageView;
	private Button categoryButton;
	private EditText titleEditText, contentEditText, validateCodeEditText;
	private TextView wordNumTextView;
	private GridView emoGridView;
	private ImageButton addEmoImageButton;
	private Button publishButton;
	private FrameLayout categoryLayout;
	private RelativeLayout relativeLayout;

	// other datas
	private AlertDialog categoryDialog;
	/**
	 * Server status codes handled in PublishNewPostAsyncTask.onPostExecute for an empty or a
	 * rejected validation code; both show a toast and fetch a new picture.
	 */
	private static final int VALIDATE_CODE_IS_EMPTY = 405;
	private static final int VALIDATE_CODE_IS_ERROR = 406;
	private InputMethodManager inputMethodManager;
	/**
	 * Latest validation picture. It is replaced on each refresh and recycled both on
	 * tap-to-refresh and in onDestroy, so the image view is cleared first to avoid drawing a
	 * recycled bitmap.
	 */
	private Bitmap validCodeBitmap;
	
	/**
	 * token is the user's login token, read once in onCreate; when it is empty no validation
	 * request runs and publishing reports status 1.
	 */
	private String plateTitle, token = null;
	private String fid;
	/**
	 * Refilled from originalCategoryList each time the category dialog opens; the dialog's adapter
	 * and its item clicks both read this list.
	 */
	private ArrayList<PlateCategoryData> plateCategoryList = new ArrayList<PlateCategoryData>(); // while click category button will change its data
	private ArrayList<PlateCategoryData> originalCategoryList = new ArrayList<PlateCategoryData>(); // keep original data
	/**
	 * Category sent as typeId; it defaults to the first entry of originalCategoryList and stays
	 * null when the board has no categories.
	 */
	private PlateCategoryData selectedCategory = null;
	/**
	 * True while the emoticon grid is open; the back key, the toggle button, or a tap or focus on
	 * the title or content fields closes it.
	 */
	private boolean isEmoVisible = false;
	
	// add photo to imageview
	private ImageButton []imageButtons = new ImageButton [5];
	/**
	 * Number of filled picture slots, 0 to 5, kept equal to originalUris.size() by every add,
	 * replace and delete; slot currentImageIndex, when below 5, is the visible add button.
	 */
	private int currentImageIndex = 0; // current max pic index which image picked up
	/**
	 * Static, so it is shared across instances; set in onCreate when external storage is mounted
	 * and otherwise lazily in takePhotoFromCamera.
	 */
	private static File photoDir; 
	/**
	 * Destination of the current camera capture; saved in instance state so the returned picture
	 * can still be found if the activity is recreated while the camera app is open.
	 */
	private File photoFile;
	private ArrayList<Uri> originalUris = new ArrayList<Uri>(); // stored all original uris
	/**
	 * Uploads the compressed pictures in PublishNewPostAsyncTask and reports each object's URL
	 * through a StringBuffer.
	 */
	private OSSUtils ossUtils = new OSSUtils();

	// display post picture
	DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
	.cacheOnDisk(false).cacheInMemory(false).bitmapConfig(Bitmap.Config.RGB_565)
	.resetViewBeforeLoading(true).build();
	
	/**
	 * Set to 1 when the intent flag is "newerguide"; only used when no category is selected, where
	 * it adds a fixed typeId and an isAsk parameter to the publish request.
	 */
	private int isAsk = 0;
	
	/**
	 * Page argument for the analytics enter and leave calls in onResume and onPause, built as
	 * "name=" plus the board title.
	 */
	private String utSectionName;

	/**
	 * Title-bar back action: leaves directly only when title and content are blank after trimming;
	 * otherwise it asks for confirmation so typed text is not lost silently.
	 */
	@Override
	public void onBackKey() {
		if(titleEditText.getText().toString().trim().equals("") && contentEditText.getText().toString().trim().equals("") ){
			super.onBackKey();
		}else{
			ShowDialogUtils.sureToExitDialog(mContext);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityContentView(R.layout.publish_layout);
		showBackKey(true);
		setTitle2(getString(R.string.write_new_post));
		
		mContext = this;
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		token = CommonFunUtils.getUserToken(mContext);
		// The camera directory is only set when external storage is mounted; takePhotoFromCamera
		// tries again when it is still null.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
			photoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera"); 
		}
		
		// Views must be bound before restored text and pictures are written into them below.
		initLayout();
		
		if (savedInstanceState != null) {
			fid = savedInstanceState.getString("fid");
			plateTitle = savedInstanceState.getString("plate_title");
			originalCategoryList = (ArrayList<PlateCategoryData>) savedInstanceState.getSerializable("category");
			titleEditText.setText(savedInstanceState.getString("editTitle"));
			contentEditText.setText(savedInstanceState.getString("editContent"));
			photoFile = (File) savedInstanceState.getSerializable("photoFile");
			ArrayList<Uri> pickedUris = savedInstanceState.getParcelableArrayList("originalUris");
			// Replaying each saved URI through getPhotoFromCasualFragment rebuilds originalUris,
			// currentImageIndex and the slot images in their original order, since both start
			// empty on a new instance.
			for (Uri uri : pickedUris) {
				getPhotoFromCasualFragment(uri);
			}
		}else{
			Bundle bundle = getIntent().getExtras();
			fid = bundle.getString("fid");
			plateTitle = bundle.getString("plate_title", "");
			originalCategoryList = (ArrayList<PlateCategoryData>) bundle.getSerializable("category");
			String flag = bundle.getString("flag", "");
			// from CasualFragment
			if (flag.equals("casualphoto")) {
				Uri imageUri = Uri.parse(bundle.getString("imageUri"));
				getPhotoFromCasualFragment(imageUri);
			}else if (flag.equals("newerguide")) {
				isAsk = 1;
			}
		}
		
		// The category row stays hidden unless there is at least one category; the first one is
		// preselected.
		if (originalCategoryList != null && originalCategoryList.size() > 0 ) {
			categoryLayout.setVisibility(View.VISIBLE);
			categoryButton.setText(originalCategoryList.get(0).getName());
			selectedCategory = originalCategoryList.get(0);
		}
		
		// Starts the asynchronous check whether a validation code is required before publishing.
		isUserNeedPublishValidPic();
		
		utSectionName = "name=" + plateTitle;
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		TBS.Adv.enterWithPageName("post", "post", utSectionName);
	}


	@Override
	protected void onPause() {
		super.onPause();
		TBS.Adv.leave("post", "post", utSectionName);
	}

	@Override
	protected void onDestroy() {
		if (validCodeBitmap != null) {
			validCodeBitmap.recycle();
		}
		super.onDestroy();
	}

	/**
	 * Hardware back: an open emoticon grid is closed first and the key is consumed; otherwise it
	 * follows the same blank-draft rule as onBackKey.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isEmoVisible) {
				emoGridView.setVisibility(View.GONE);
				addEmoImageButton.setImageDrawable(getResources().getDrawable(R.drawable.add_smile));
				isEmoVisible = false;
				return true;
			}
			if (TextUtils.isEmpty(titleEditText.getText().toString().trim()) && TextUtils.isEmpty(contentEditText.getText().toString().trim())) {
				return super.onKeyDown(keyCode, event);
			}
			ShowDialogUtils.sureToExitDialog(mContext);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps board data, draft text, the pending camera file and the picked picture URIs so
		// onCreate can restore them after recreation.
		super.onSaveInstanceState(outState);
		outState.putString("fid", fid);
		outState.putString("plate_title",plateTitle);
		outState.putSerializable("category", originalCategoryList);
		outState.putString("editTitle", titleEditText.getText().toString());
		outState.putString("editContent", contentEditText.getText().toString());
		outState.putSerializable("photoFile", photoFile);
		outState.putParcelableArrayList("originalUris", originalUris);
	}

	/**
	 * Appends a picture to the next free slot: the URI list and the counter grow together, the
	 * picture is loaded into that slot's button, and the following slot is revealed as the new add
	 * button unless all five are used. Example: with two pictures, the new URI lands in slot 2 and
	 * slot 3 becomes visible.
	 */
	private void getPhotoFromCasualFragment(Uri imageUri) {
		
		originalUris.add(imageUri);
		currentImageIndex++;
		
		int index = currentImageIndex - 1;
		CommonFunUtils.printLog("casual photo uri:" + originalUris.get(index).toString());
		// The image loader is initialised on demand when it is not yet set up, before displaying.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().displayImage(originalUris.get(index).toString(), imageButtons[index], displayImageOptions);
		}else {
			ImageLoaderUtils.initImageLoader(mContext);
			ImageLoader.getInstance().displayImage(originalUris.get(index).toString(), imageButtons[index], displayImageOptions);
		}
		
		if(index == currentImageIndex - 1 && currentImageIndex < 5){
			imageButtons[currentImageIndex].setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Maps the request code back to the slot that launched the picker: REQUEST_CODE_CAMERA[i] and
	 * REQUEST_CODE_ALBUM[i] both mean slot i. Picking on the add slot (i equal to the count)
	 * appends and grows the count; picking on a filled slot replaces its URI. Camera results use
	 * photoFile, since the capture was written there, while album results carry the URI in the
	 * returned intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			int index = 0;
			for (int i = 0; i < 5; i++) {
				if (requestCode == AppConfig.REQUEST_CODE_CAMERA[i]) {
					if(i == currentImageIndex){
						originalUris.add(Uri.fromFile(photoFile));
						currentImageIndex ++;
					}else if (i < currentImageIndex) {
						originalUris.set(i, Uri.fromFile(photoFile));
					}
					index = i;
					break;
				}
				
				if(requestCode == AppConfig.REQUEST_CODE_ALBUM[i]) {
					if(i == currentImageIndex){
						originalUris.add(data.getData());
						currentImageIndex ++;
					}else if (i < currentImageIndex) {
						originalUris.set(i, data.getData());
					}
					index = i;
					break;
				}
			}
			
			CommonFunUtils.printLog(originalUris.get(index).toString());
			if (ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().displayImage(originalUris.get(index).toString(), imageButtons[index], displayImageOptions);
			}else {
				ImageLoaderUtils.initImageLoader(mContext);
				ImageLoader.getInstance().displayImage(originalUris.get(index).toString(), imageButtons[index], displayImageOptions);
			}
		
			// Only a newly appended picture reveals the next slot; replacing an earlier picture
			// leaves the layout unchanged.
			if(index == currentImageIndex - 1 && currentImageIndex < 5){
				imageButtons[currentImageIndex].setVisibility(View.VISIBLE);
			}
		}
		else {
			// A cancelled or failed picker is only logged; slots and URIs stay as they were.
			CommonFunUtils.printLog("pulish resultCode:" + resultCode +" requestCode:" + requestCode + "failed");
		}	
	}
	
	private void initLayout() {
		categoryLayout = (FrameLayout) findViewById(R.id.new_post_category);
		categoryButton = (Button) findViewById(R.id.category_button);
		categoryIndicator = (ImageView) findViewById(R.id.category_indicator);
		// One listener serves both the category text and its arrow.
		View.OnClickListener categoryClickListener = new TitleCategoryClickListener();
		categoryButton.setOnClickListener(categoryClickListener);
		categoryIndicator.setOnClickListener(categoryClickListener);

		titleEditText = (EditText) findViewById(R.id.new_post_title);
		contentEditText = (EditText) findViewById(R.id.new_post_content);
		relativeLayout = (RelativeLayout) findViewById(R.id.new_post_relativelayout);
		// Tapping the title, the content or the surrounding layout closes the emoticon grid.
		View.OnClickListener titleContentClickListener = new TitleContentLayoutClickListener();
		titleEditText.setOnClickListener(titleContentClickListener);
		contentEditText.setOnClickListener(titleContentClickListener);
		relativeLayout.setOnClickListener(titleContentClickListener);

		View.OnFocusChangeListener titleContentFocusChangeListener  = new TitleContentFocusChangeListener();
		titleEditText.setOnFocusChangeListener(titleContentFocusChangeListener);
		contentEditText.setOnFocusChangeListener(titleContentFocusChangeListener);
		
		contentEditText.addTextChangedListener(new ContentTextWatcher());

		wordNumTextView = (TextView) findViewById(R.id.new_post_word_now);

		imageButtons[0]  = (ImageButton) findViewById(R.id.new_post_image_0);
		imageButtons[1]  = (ImageButton) findViewById(R.id.new_post_image_1);
		imageButtons[2]  = (ImageButton) findViewById(R.id.new_post_image_2);
		imageButtons[3]  = (ImageButton) findViewById(R.id.new_post_image_3);
		imageButtons[4]  = (ImageButton) findViewById(R.id.new_post_image_4);
		
		// A shared listener finds which of the five slots was tapped by comparing view ids.
		View.OnClickListener addPictureClickListener = new AddPicImageButtonClickListener();		
		for(int i = 0;i < 5; i++){			
			imageButtons[i].setOnClickListener(addPictureClickListener);	
		}

		// get valid code number
		validateCodeEditText = (EditText) findViewById(R.id.new_post_validate_code);
		validateCodeImageView = (ImageView) findViewById(R.id.new_post_validate_icon);
		validateCodeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh on tap: clickable is cleared while the new picture loads so repeated
				// taps cannot start overlapping downloads; DisplayValidPicAsynctask sets it back
				// when it finishes or is cancelled. The view's drawable is cleared before the old
				// bitmap is recycled.
				if (validateCodeImageView.isClickable() && validateCodeImageView.isShown()) {					
					if (validCodeBitmap != null) {
						validateCodeImageView.setImageDrawable(null);
						validCodeBitmap.recycle();
					}
					validateCodeImageView.setClickable(false);
					updatePublishValidPic();
				}
			}
		});

		addEmoImageButton = (ImageButton) findViewById(R.id.new_post_add_emo);
		addEmoImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the grid hides the soft keyboard for both text fields so the grid is not
				// covered; the button switches to its solid icon while the grid is open.
				if( !isEmoVisible) {
					// Hide keyboard
					inputMethodManager.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
					inputMethodManager.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);

					emoDivideLine.setVisibility(View.VISIBLE);
					emoGridView.setVisibility(View.VISIBLE);
					addEmoImageButton.setImageDrawable(getResources().getDrawable(R.drawable.add_smile_solid));
					isEmoVisible = true;
				} else {
					emoDivideLine.setVisibility(View.GONE);
					emoGridView.setVisibility(View.GONE);
					addEmoImageButton.setImageDrawable(getResources().getDrawable(R.drawable.add_smile));
					isEmoVisible = false;
				}
			}
		});
		
		emoGridView = (GridView) findViewById(R.id.new_post_emo);
		emoDivideLine	= (ImageView) findViewById(R.id.emotion_divide_line);

		// The adapter's item order must match EmotionsHashMap.getEmotionByPosition, which turns a
		// tapped position into the text to insert.
		setEmoGridViewAdapter();
		emoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				insertEmotion(EmotionsHashMap.getEmotionByPosition(position));
			}
		});
		
		publishButton = (Button) findViewById(R.id.new_post_submit);
		publishButton.setOnClickListener(new publishButtonClickListener());
	}

	/**
	 * Inserts the text at the cursor and moves the cursor past it. getSelectionStart can be -1
	 * without a cursor, so it is clamped to 0. Example: content "ab" with the cursor at 1 and ":)"
	 * gives "a:)b" with the cursor at 3.
	 */
	private void insertEmotion(String insertEmotion) {
		
		String oriContent = contentEditText.getText().toString();
		int index = Math.max(contentEditText.getSelectionStart(), 0);
		
		StringBuilder sBuilder = new StringBuilder(oriContent);
		sBuilder.insert(index, insertEmotion);
		
		contentEditText.setText(sBuilder.toString());
		contentEditText.setSelection(index + insertEmotion.length());
	}
	
	/**
	 * Each wrapper creates a new AsyncTask, since an AsyncTask instance can only be executed once.
	 */
	private void isUserNeedPublishValidPic() {
		new IsPublishNeedVaildAsyncTask().execute();
	}
	
	private void updatePublishValidPic() {
		new DisplayValidPicAsynctask().execute();
	}
	
	private void publishNewPostProcess() {
		new PublishNewPostAsyncTask().execute();
	}

	/**
	 * Binds the emoticon images to the grid; SimpleAdapter maps each item's "ItemImage" value to
	 * the image view in emo_item.
	 */
	private void setEmoGridViewAdapter() {

		ArrayList<HashMap<String, Integer>> lstImageItem = new ArrayList<HashMap<String, Integer>>();

		lstImageItem.addAll(CommonFunUtils.getEmotionItems());

		SimpleAdapter saImageItems = new SimpleAdapter(
				this, 
				lstImageItem, // data source 
				R.layout.emo_item, // item UI
				new String[] {"ItemImage"},   
				new int[] {R.id.emo_item_image});

		emoGridView.setAdapter(saImageItems);
	}
	
	/**
	 * Shows the picture source menu for a slot. The add slot (index equal to the count) offers
	 * camera, album and cancel; a filled slot adds delete as a fourth entry. The item order must
	 * match the which values handled in AddPicDialogItemsClickListener.
	 */
	public void addPicToImageView(int index) {
		CommonFunUtils.printLog("index:" + index + ", current index :" + currentImageIndex);
		
		DialogInterface.OnClickListener itemsClickListener = new AddPicDialogItemsClickListener(index);
		String []items = null;
		if(index == currentImageIndex){
			items = new String [3];
			items[0] = getString(R.string.from_camera);
			items[1] = getString(R.string.from_album);
			items[2] = getString(R.string.cancel);
		}else {
			items = new String [4];
			items[0] = getString(R.string.from_camera);
			items[1] = getString(R.string.from_album);
			items[2] = getString(R.string.cancel);
			items[3] = getString(R.string.delete);
		}
		new AlertDialog.Builder(mContext).setItems(items, itemsClickListener).show();
	}
	
	/**
	 * Launches the camera app with its output written to a new file under DCIM/Camera, using the
	 * slot's camera request code. Without mounted external storage only a toast is shown; a
	 * missing camera app is ignored.
	 */
	public void takePhotoFromCamera(int index){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
			try{	
				// storage may have been mounted only after onCreate
				if (photoDir == null) {
					photoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera");
				}
				if(!photoDir.exists()){	
					photoDir.mkdirs();
				}
				photoFile = new File(photoDir, CommonFunUtils.getPhotoFileName());
				
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra("orientation",0);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile)); 
				startActivityForResult(intent, AppConfig.REQUEST_CODE_CAMERA[index]);
				
			}catch(ActivityNotFoundException e){
				
			}
		}
		else{
			Toast.makeText(mContext, R.string.no_sd_card, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Opens any app that can return an image through ACTION_GET_CONTENT; the result arrives with
	 * the slot's album request code.
	 */
	public void takePhotoFromAlbum(int index) {
		try {						
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");  
			startActivityForResult(intent, AppConfig.REQUEST_CODE_ALBUM[index]);	
		} catch (ActivityNotFoundException e) {
			
		}
	}
	
	/**
	 * Removes the picture in a filled slot and shifts later pictures one slot left. Example with
	 * three pictures, deleting slot 0: slots 1 and 2 are redrawn into 0 and 1, slot 2 becomes the
	 * add button, slot 3 is hidden, the URI list drops its first entry and the count becomes 2.
	 * Called on the add slot itself, it does nothing.
	 */
	private void deleteImage(int index){
		if (index >= currentImageIndex) {
			
		}else {
			// With a single picture there is nothing to shift; slot 0 turns back into the add
			// button and slot 1 is hidden.
			if(currentImageIndex != 1){
				for(int i = index + 1;i < currentImageIndex; i++){
					if (ImageLoader.getInstance().isInited()) {
						ImageLoader.getInstance().displayImage(originalUris.get(i).toString(), imageButtons[i-1],displayImageOptions);
					}else {
						ImageLoaderUtils.initImageLoader(mContext);
						ImageLoader.getInstance().displayImage(originalUris.get(i).toString(), imageButtons[i-1],displayImageOptions);
					}
				}
				imageButtons[currentImageIndex - 1].setImageDrawable(getResources().getDrawable(R.drawable.add_picture_solid));
				// With five pictures there is no sixth slot to hide.
				if (currentImageIndex < 5) {
					imageButtons[currentImageIndex].setVisibility(View.GONE);
				}
			}else {
				imageButtons[currentImageIndex - 1].setImageDrawable(getResources().getDrawable(R.drawable.add_picture));
				imageButtons[currentImageIndex].setVisibility(View.GONE);
			}
			// The URI is removed only after the redraw loop above has read the later URIs at their
			// old positions.
			originalUris.remove(index);
			currentImageIndex --;	
		}
	}

	/**
	 * Keeps the character counter in step with the content field; above 1000 characters it turns
	 * red and shows a toast on every further edit, the same limit checked on publish.
	 */
	private class ContentTextWatcher implements TextWatcher {
		private CharSequence changedText;			

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			changedText = s;	
		}

		@Override
		public void afterTextChanged(Editable s) {
			wordNumTextView.setText(String.valueOf(s.length()));
			if (changedText.length() > 1000) {
				Toast.makeText(mContext, getString(R.string.publish_content_is_too_long), Toast.LENGTH_SHORT).show();
				wordNumTextView.setTextColor(getResources().getColor(R.color.red));             
			}else {
				wordNumTextView.setTextColor(getResources().getColor(R.color.green));
			}
		}	
	}
	
	private class AddPicImageButtonClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			for(int i = 0;i < 5; i++){			
				if(v.getId() == imageButtons[i].getId()){				
					addPicToImageView(i);
					break;
				}
			}	
		}	
	}
	
	/**
	 * Opens a bottom-anchored, full-width list of the board's categories; choosing one updates the
	 * button text and selectedCategory and closes the dialog. The arrow points up while the dialog
	 * is shown and back down on any dismissal, including a tap outside.
	 */
	private class TitleCategoryClickListener implements View.OnClickListener {
		
		private LayoutInflater inflater = LayoutInflater.from(mContext);
		
		@SuppressLint("InflateParams")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.category_button:
			case R.id.category_indicator:
				// The list is refilled from the original each time, so the dialog always shows the
				// full category set.
				plateCategoryList.clear();
				plateCategoryList.addAll(originalCategoryList);
				if (plateCategoryList == null || plateCategoryList.size() == 0) {						
				}else {
					categoryIndicator.setImageResource(R.drawable.ic_guide_listview_up);
					View dialogView = inflater.inflate(R.layout.dialog_list, null);
					ListView listView = (ListView)dialogView.findViewById(R.id.dialog_listview);
					CategoryListAdapter adapter = new CategoryListAdapter(plateCategoryList ,mContext);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							categoryButton.setText(plateCategoryList.get(position).getName());
							selectedCategory = plateCategoryList.get(position);					
							categoryDialog.dismiss();
						}
					});
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					categoryDialog = builder.create();
					categoryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							categoryIndicator.setImageResource(R.drawable.ic_guide_listview_down);
						}
					});
					categoryDialog.setCanceledOnTouchOutside(true);
					categoryDialog.show();
					// set position and animation
					WindowManager.LayoutParams lp = categoryDialog.getWindow().getAttributes();
					lp.gravity = Gravity.BOTTOM;
					lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
					lp.windowAnimations = R.style.DialogPushDownInAnimation;

					// set width
					DisplayMetrics dm = new DisplayMetrics();
					lp.width = getResources().getDisplayMetrics().widthPixels;
					Window win = categoryDialog.getWindow();
					win.setContentView(dialogView);
					win.setBackgroundDrawableResource(R.color.white);
					win.setAttributes(lp);
				}
				break;

			default:
				break;
			}
		}
	}
	
	private class TitleContentLayoutClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.new_post_relativelayout:
			case R.id.new_post_title:
			case R.id.new_post_content:
				
				emoGridView.setVisibility(View.GONE);
				addEmoImageButton.setImageDrawable(getResources().getDrawable(R.drawable.add_smile));
				isEmoVisible = false;
				break;
			default:
				break;
			}
		}
		

	}
	
	/**
	 * Focus on either text field closes the emoticon grid, so the keyboard and the grid are not
	 * shown together.
	 */
	private class TitleContentFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			switch (v.getId()) {
			case R.id.new_post_title:
			case R.id.new_post_content:
				
				if (hasFocus) {
					emoGridView.setVisibility(View.GONE);
					addEmoImageButton.setImageDrawable(getResources().getDrawable(R.drawable.add_smile));
					isEmoVisible = false;
				}
				break;
			default:
				break;
			}
		}
		

	}
	
	/**
	 * Checks run in order, and the first failure stops with a dialog or toast: network, blank
	 * title or content (whitespace only counts as blank), title over 30 characters, content too
	 * short by CommonFunUtils' rule, content over 1000 characters. Only then is the button
	 * disabled, so a second tap cannot start another upload; PublishNewPostAsyncTask re-enables it
	 * when it ends.
	 */
	private class publishButtonClickListener implements View.OnClickListener {		
		@Override
		public void onClick(View v) {
			if (!NetworkUtils.isNetworkAvailable(mContext)) {
				Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
				return;
			}else if (Pattern.matches("^\\s*$", titleEditText.getText().toString()) || Pattern.matches("^\\s*$", contentEditText.getText().toString())) {
				ShowDialogUtils.contentErrorDialog(getString(R.string.title_and_content_cannot_be_empty),
						mContext);		
			}else if (titleEditText.getText().toString().length() > 30) {
				ShowDialogUtils.contentErrorDialog(getString(R.string.title_is_too_long), mContext);
			}else if (CommonFunUtils.isContentShortToSubmit(contentEditText.getText().toString())) {
				ShowDialogUtils.contentErrorDialog(getString(R.string.content_is_too_short), mContext);
			}else if (contentEditText.getText().toString().length() > 1000) {
				ShowDialogUtils.contentErrorDialog(getString(R.string.publish_content_is_too_long), mContext);
			}
			else {
				TBS.Adv.ctrlClickedOnPage("post", CT.Button, "submit");
				publishButton.setClickable(false);
				publishNewPostProcess();				
			}
		}
	}

	/**
	 * Asks the server whether this user must enter a validation code. Only a successful request
	 * with response code 200 and a "data" value of 1 yields true, which starts
	 * DisplayValidPicAsynctask; any failure, other code or parse error leaves the code fields
	 * hidden.
	 */
	private class IsPublishNeedVaildAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Without a network or a login token the task is cancelled before any request;
			// cancelling skips onPostExecute, so nothing is shown.
			if ((!NetworkUtils.isNetNetwork(mContext)) || TextUtils.isEmpty(token)) {
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Returns at once when onPreExecute has cancelled the task.
			if (isCancelled()) {
				return false;
			}
			int result = 0;
			StringBuffer sBuffer = new StringBuffer();
			ArrayList <NameValuePair> reqParams = new ArrayList<NameValuePair>();
			reqParams.add(new BasicNameValuePair("token", token));
			if (!HttpUtils.doHttpUrlConnectionPostMethod("https://m.bbs.example/member/isNeedPublishValidate.do", sBuffer, reqParams)) {
				return false;
			}else if (HttpUtils.getResponseCode(sBuffer.toString()) == 200 ) {
				try {
					JSONObject resObj = new JSONObject(sBuffer.toString());
					result = resObj.getInt("data");
				} catch (JSONException e) {
					return false;
				}
			}

			if (result == 1) {
				return true;
			}else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result && !isCancelled()) {
				new DisplayValidPicAsynctask().execute();
			}
		}		
	}

	/**
	 * Downloads the validation picture for this board and user and, on success, shows it together
	 * with the code input field.
	 */
	private class DisplayValidPicAsynctask extends AsyncTask<Void, Void, Boolean> {
		private boolean getPublishValidatePicture() {
			StringBuffer sBuffer = new StringBuffer();
			StringBuffer codeUrl = new StringBuffer();
			// The token is URL-encoded because it goes into the query string; fid is appended as
			// is.
			codeUrl.append("https://m.bbs.example/thread/getPublishValidateCode.do").append("?fid="+fid).append("&token="+Uri.encode(token));
			
			// get original bitmap
			validCodeBitmap = null;
			// HttpUtils.doHttpGet puts a local file path into sBuffer, as the log line shows, and
			// that file is decoded; an empty buffer or an undecodable file leaves the bitmap null
			// and the result false.
			if (HttpUtils.doHttpGet(mContext, codeUrl.toString(), sBuffer) && (sBuffer.length() != 0)) {
				CommonFunUtils.printLog("doHttpGet file path: " + sBuffer.toString());
				validCodeBitmap = BitmapFactory.decodeFile(sBuffer.toString());		
			}

			return validCodeBitmap != null;
		}

		@Override
		protected void onPreExecute() {
			if ((!NetworkUtils.isNetNetwork(mContext)) || TextUtils.isEmpty(token)) {
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (isCancelled()) {
				return false;
			}	
			return getPublishValidatePicture();
		}			

		/**
		 * A cancelled task goes through the same completion path, so the image view becomes
		 * tappable again.
		 */
		@Override
		protected void onCancelled() {
			onPostExecute(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			validateCodeImageView.setClickable(true); // a failed refresh can be tapped again
			if (result) {
				validateCodeImageView.setImageBitmap(validCodeBitmap);
				validateCodeImageView.setVisibility(View.VISIBLE);
				validateCodeEditText.setVisibility(View.VISIBLE);
			}else if (!Build.TYPE.equals("user")) {
				Log.e("WANJIGONGLUE", getString(R.string.get_validate_pic_failed));
			}	
		}	
	}
	
	/**
	 * statusCode mixes local codes set here (1 no token, 2 no network, 3 request or parse failure,
	 * 4 picture failure) with the "code" field of the server's JSON reply; onPostExecute
	 * dispatches on it.
	 */
	private class PublishNewPostAsyncTask extends  AsyncTask<Void, Void, Void>{
		private int statusCode;
		private String statusData;
		private String responseContent;
		
		@Override
		protected void onPreExecute() {
			// When both checks fail, the token check runs last, so statusCode ends as 1.
			if (!NetworkUtils.isNetworkAvailable(mContext)) {
				statusCode = 2;
				cancel(true);
			}
			if (TextUtils.isEmpty(token)) {
				statusCode = 1;
				cancel(true);
			}

		}

		@Override
		protected Void doInBackground(Void... params) {

			if (isCancelled()) {
				return null;
			}
			
			StringBuffer imageUrlsBuffer = new StringBuffer();
			String title = titleEditText.getText().toString();
			String content = contentEditText.getText().toString();
			String validateCode = validateCodeEditText.getText().toString();
			ArrayList<NameValuePair> reqParams = new ArrayList<NameValuePair>();
			reqParams.add(new BasicNameValuePair("token", token));
			reqParams.add(new BasicNameValuePair("fid", fid));
			// A chosen category supplies typeId; only without one does isAsk add its fixed typeId
			// and flag.
			if (selectedCategory != null) {
				reqParams.add(new BasicNameValuePair("typeId", selectedCategory.getId()));
			}else if (isAsk == 1) {
				reqParams.add(new BasicNameValuePair("typeId", "918"));
				reqParams.add(new BasicNameValuePair("isAsk", String.valueOf(isAsk)));
			}
			reqParams.add(new BasicNameValuePair("title", title));
			reqParams.add(new BasicNameValuePair("content", content));
			// validateCode is always sent, empty when the field is hidden or blank.
			reqParams.add(new BasicNameValuePair("validateCode", validateCode));

			// upload attachments
			int uriLen = originalUris == null ? 0 : originalUris.size();
			// Each picture is compressed, uploaded and its URL appended; commas go only between
			// entries, so three uploads give "u0,u1,u2". The first failure stops the whole publish
			// with status 4, before the post request is made.
			for (int i = 0; i < uriLen; i++) {
				String compressedImage = CommonFunUtils.compressImage(i, 700, 960, mContext, originalUris);
				// The random UUID keeps object keys distinct for pictures in the same board.
				String objectKey = "yunosbbs/attachment/fid" + fid + "_" + UUID.randomUUID().toString() + ".jpg";
				StringBuffer ossUrl = new StringBuffer();
				if (compressedImage != null && ossUtils.pubObjectFromInputStream(objectKey, compressedImage, ossUrl)) {
					imageUrlsBuffer.append(ossUrl.toString());
					if (i != uriLen - 1) {
						imageUrlsBuffer.append(",");
					}
				}
				else {
					CommonFunUtils.printLog("Failed to upload image file :" + compressedImage);
					statusCode = 4; // nothing is published without all its images
					return null;
				}
			}
			// With no pictures, attUrls is sent as an empty string.
			reqParams.add(new BasicNameValuePair("attUrls", imageUrlsBuffer.toString()));
			
			StringBuffer sBuffer = new StringBuffer();
			// A transport failure and an unparseable reply both map to status 3; otherwise
			// statusCode is whatever the server put in "code", and "data" is kept for messages.
			if (!HttpUtils.doHttpUrlConnectionPostMethod("https://m.bbs.example/thread/publish_2_1_5.do", sBuffer, reqParams)) {
				statusCode = 3;
				return null;
			}else{
				try {
					JSONObject resObj = new JSONObject(sBuffer.toString());
					statusCode = resObj.getInt("code");
					statusData = resObj.optString("data","");
				} catch (JSONException e) {
					statusCode = 3;
				}
			}
			
			// The raw reply is handed back to the caller on the default path.
			responseContent = sBuffer.toString();
			return null;
		}

		@Override
		protected void onCancelled() {
			// report the reason set in onPreExecute and re-enable the button
			onPostExecute(null);
		}

		/**
		 * Every path ends by re-enabling the publish button. Status 3 and the default case finish
		 * the activity: 3 returns RESULT_CANCELED with response_code -1, while any unlisted code,
		 * success included, returns RESULT_OK with the server code and the raw reply. The other
		 * cases keep the draft open and show a message.
		 */
		@Override
		protected void onPostExecute(Void result) {
			CommonFunUtils.printLog("code:" + statusCode + ", data:" + statusData);
			
			switch (statusCode) {
			case 1: // no token
				Toast.makeText(mContext, getString(R.string.unsigned), Toast.LENGTH_SHORT).show();
				break;
			case 2: // no available network 
				Toast.makeText(mContext, getString(R.string.no_network_to_publish), Toast.LENGTH_SHORT).show();
				break;
			case 4: // an image could not be read or uploaded
				Toast.makeText(mContext, getString(R.string.new_post_fail), Toast.LENGTH_SHORT).show();
				break;
			case 3: {// request failed or response could not be parsed
				Intent failedIntent = new Intent();
				Bundle failedbundle = new Bundle();
				failedbundle.putInt("response_code", -1);
				failedIntent.putExtras(failedbundle);
				setResult(RESULT_CANCELED, failedIntent);
			}
				// finish() follows setResult, so the caller receives the extras.
				finish();
				break;
			// Server-side rejection; its text, when present in data, is shown as given.
			case 401:
				if (!TextUtils.isEmpty(statusData)) {
					Toast.makeText(mContext, statusData, Toast.LENGTH_SHORT).show();	
				}
				break;
			case VALIDATE_CODE_IS_EMPTY:
			case VALIDATE_CODE_IS_ERROR:
			 {
				 String msg = null;
				 if (statusCode == VALIDATE_CODE_IS_EMPTY) {
					 msg = getString(R.string.validate_code_should_not_empty);
				}else {
					msg = getString(R.string.validate_code_outdata_or_error);
				}
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				// A new picture is requested so the user can retry with a fresh code.
				updatePublishValidPic();
			}				
			break;
			case 411:// frequent publish 
				Toast.makeText(mContext, getString(R.string.publish_post_is_too_freqency), Toast.LENGTH_SHORT).show();
				break;		
			// Any code without its own case, success included, is treated as done and returned to
			// the caller.
			default: {
				Intent backIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("response_code", statusCode);
				bundle.putString("response_content", responseContent);
				backIntent.putExtras(bundle);
				setResult(RESULT_OK, backIntent);
			}
				finish();
				break;
			} 
			
			// For the paths that keep the activity open, this lets the user correct the input and
			// publish again.
			if ((null != publishButton) && (!publishButton.isClickable())) {
				publishButton.setClickable(true);
			}
		}		
	}
	
	/**
	 * Carries the slot index from addPicToImageView into the menu choice; which follows the menu
	 * order camera, album, cancel, delete.
	 */
	private class AddPicDialogItemsClickListener implements DialogInterface.OnClickListener{
		private int picLoc;
		
		public AddPicDialogItemsClickListener(int picLoc){
			this.picLoc = picLoc;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
			case 0:			
				takePhotoFromCamera(picLoc);				
				break;
			case 1:				
				takePhotoFromAlbum(picLoc);			
				break;
			case 2:
				dialog.dismiss();
				break;
			case 3:
				deleteImage(picLoc);
				break;
			default:
				break;			
			}
		}	
	}
}
