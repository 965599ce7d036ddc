/*
 * Hosts the screen where a logged-in user writes a reply to one thread, optionally addressed to a
 * floor, with inline emoticons, up to five attached images and, when the caller requires it, a
 * captcha. The thread id, the captcha flag and the floor come from the launching Intent, or from
 * the saved Bundle after recreation, and a captcha fetch starts at the end of onCreate. Images are
 * tracked by two pieces of shared state that must stay in step: originalUris holds the chosen Uris
 * in slot order, and currentImageIndex counts them. Submitting runs an AsyncTask that uploads each
 * image, posts the reply with the joined image URLs, and then either shows a toast or finishes
 * with a result for the caller.
 */
package io.yunos.bbs.ui.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import org.json.JSONObject;

/**
 * 回复帖子<br>
 * 需要用户登录
 *
 */
public class ReplyPostActivity extends HWActivity {
	private Context mContext;
	
	private EditText contentEditText; //回复内容
	private TextView wordNumTextView; // "内容字数多少"文本框
	
	private RelativeLayout relativeLayout;
	
	private ImageView emoDivideLine;
	private GridView emoGridView;
	private ImageButton addEmoImageButton; 
	
	private EditText validateCodeEditText; // 验证码输入框
	private ImageView validateCodeImageView; // "验证码图片"图片框
	
	private InputMethodManager inputMethodManager;
	
	private boolean needValidate = false; // 回复是否需要验证码,true表示需要
	private boolean isEmoVisible = false; // 表情是否可见，true表示可见
	private static final int VALIDATE_CODE_IS_EMPTY = 402;
	private static final int VALIDATE_CODE_IS_ERROR = 403;
	
	private Bitmap validCodeBitmap; // 保存验证码的Bitmap
	
	/**
	 * Number of attached images, which is also the index of the one visible empty add slot; it
	 * must always equal originalUris.size(), and it stays within 0 to 5.
	 */
	private int currentImageIndex = 0; //当前最大可添加的图片index，从0开始
	private ImageButton[] imageButtons = new ImageButton[5]; //5个ImageButton
	
	/**
	 * Entry i is the image shown in imageButtons[i]; entries are kept contiguous from slot 0, so a
	 * deletion shifts later entries down.
	 */
	private ArrayList<Uri> originalUris = new ArrayList<Uri>(); //图片的Uri
	/**
	 * Static, so it is shared by every instance of this activity; it stays null if storage was not
	 * mounted in onCreate, and takePhotoFromCamera retries it then.
	 */
	private static File photoDir;// 为"相机"拍照的照片的外部存储的路径
	/**
	 * Set just before the camera is launched and read back in onActivityResult, which is why it is
	 * also written to the saved state: the activity may be recreated while the camera app is in
	 * front.
	 */
	private File photoFile; //"相机"拍照的照片文件
	
	private String tid; // 帖子id
	private String token; // 用户token
	private String replyTo;  //回复楼层
	
	private OSSUtils ossUtils = new OSSUtils();
	private Button replyButton;  //回复按钮
	
	/**
	 * Thumbnails are not cached in memory or on disk and use RGB_565, so each redisplay reloads
	 * the image from its Uri.
	 */
	DisplayImageOptions displayImageOptions = new DisplayImageOptions
	.Builder()
    .cacheOnDisk(false)
    .cacheInMemory(false)
    .bitmapConfig(Bitmap.Config.RGB_565)
    .resetViewBeforeLoading(true)
    .build();
	
	@Override
	public void onBackKey() {
		// A non-blank draft asks for confirmation through the shared helper; an empty or
		// whitespace-only draft exits at once.
		if (!contentEditText.getText().toString().trim().equals("")) {  //发帖的内容不为空
			ShowDialogUtils.sureToExitDialog(mContext); // 提示非正常退出
		} else {
			super.onBackKey();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityContentView(R.layout.reply_layout);
		showBackKey(true);
		
		mContext = this;
		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		token = CommonFunUtils.getUserToken(mContext);
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			photoDir = new File (Environment.getExternalStorageDirectory().getAbsolutePath() 
				 + "/DCIM/Camera");
		}

		initLayout();
		
		// A non-null Bundle means recreation, so the draft, photo file and image list are
		// restored; otherwise the values come from the launching Intent's extras.
		if (savedInstanceState != null) {
			tid = savedInstanceState.getString("tid");
			needValidate = savedInstanceState.getBoolean("needValidate");
			replyTo = savedInstanceState.getString("replyTo");
			
			contentEditText.setText(savedInstanceState.getString("replyContent"));
			photoFile = (File) savedInstanceState.getSerializable("photoFile");
			// 重新显示已添加的图片
			ImageLoaderUtils.initImageLoader(mContext);
			// Each restored Uri fills the next slot and advances currentImageIndex, so three saved
			// Uris fill buttons 0 to 2 and leave currentImageIndex at 3.
			for (Uri uri : savedInstanceState.<Uri>getParcelableArrayList("originalUris")) {
				originalUris.add(uri);
				ImageLoader.getInstance().displayImage(uri.toString(), imageButtons[currentImageIndex++], displayImageOptions);
			}
			// Reveals the next empty add slot; with five images restored there is no sixth button,
			// so the check keeps the index inside the array.
			if (currentImageIndex < 5) {
				imageButtons[currentImageIndex].setVisibility(View.VISIBLE);
			}
		} else {
			Bundle bundle = this.getIntent().getExtras();
			tid = bundle.getString("tid");
			needValidate = bundle.getBoolean("needValidate");
			replyTo = bundle.getString("replyTo");

		}
		
		// With a floor given, both the title and the input hint name it; otherwise only the plain
		// reply string is used.
		if (!TextUtils.isEmpty(replyTo)) {
			setTitle2(getString(R.string.reply) + replyTo);
			contentEditText.setHint(new StringBuilder(getString(R.string.reply)).append(" ").append(replyTo).append(":").toString());
		} else {
			setTitle2(getString(R.string.reply));
		}
		
		// Runs only after initLayout, because the task's result handler writes into the captcha
		// views.
		isReplyNeedValidatePicture();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tid", tid);
		outState.putBoolean("needValidate", needValidate);
		outState.putString("replyTo", replyTo); 
		
		outState.putString("replyContent", contentEditText.getText().toString()); 
		outState.putSerializable("photoFile", photoFile);
		outState.putParcelableArrayList("originalUris", originalUris);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A first back press only closes an open emoticon panel; only a later press leaves,
			// and it leaves directly only when the draft is blank.
			if (isEmoVisible) {
				emoGridView.setVisibility(View.GONE);
				addEmoImageButton.setImageDrawable(getResources().getDrawable(R.drawable.add_smile));
				isEmoVisible = false;
				return true;
			} else if ("".equals(contentEditText.getText().toString().trim())) { 
				return super.onKeyDown(keyCode, event);
			} else {
				sureToExitDialog(); //提示用户确认退出
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Frees the pixels of the last captcha image; a bitmap already recycled during a refresh
		// has been replaced or set to null by the fetch.
		if (validCodeBitmap != null) {
			validCodeBitmap.recycle();
		}
		super.onDestroy();
	}
	
	/**
	 * 初始化视图
	 */
	private void initLayout() {
		contentEditText = (EditText) findViewById(R.id.reply_post_content);
		relativeLayout = (RelativeLayout) findViewById(R.id.reply_post_relativelayout);
		
		// 内容点击事件，用于 表情的显示与消失
		View.OnClickListener contentClickListener = new ContentLayoutClickListener();
		contentEditText.setOnClickListener(contentClickListener);
		relativeLayout.setOnClickListener(contentClickListener);
		
		// 对回复内容设置焦点变换事件
		contentEditText.setOnFocusChangeListener(new ContentFocusChangeListener());
		
		// 为回复内容添加内容改变事件
		contentEditText.addTextChangedListener(new ContentTextWatcher());		
		
		wordNumTextView = (TextView) findViewById(R.id.reply_post_word_now);
		
		imageButtons[0] = (ImageButton) findViewById(R.id.reply_post_image_0);
		imageButtons[1] = (ImageButton) findViewById(R.id.reply_post_image_1);
		imageButtons[2] = (ImageButton) findViewById(R.id.reply_post_image_2);
		imageButtons[3] = (ImageButton) findViewById(R.id.reply_post_image_3);
		imageButtons[4] = (ImageButton) findViewById(R.id.reply_post_image_4);
		// 为5个图片添加 图片选择事件
		View.OnClickListener imageOnClickListener = new AddPicImageButtonClickListener();
		for (int i = 0; i < 5; i++) {
			imageButtons[i].setOnClickListener(imageOnClickListener);
		}
		
		validateCodeEditText = (EditText) findViewById(R.id.reply_post_validate_code);
		validateCodeImageView = (ImageView) findViewById(R.id.reply_post_validate_icon);
		validateCodeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击验证码图片时刷新验证码
				if (validateCodeImageView.isClickable() && validateCodeImageView.isShown()) {
					if (validCodeBitmap != null) {
						// The view is cleared before recycling so it never draws a recycled
						// bitmap.
						validateCodeImageView.setImageDrawable(null);
						validCodeBitmap.recycle();
					}
					
					validateCodeImageView.setClickable(false);
					isReplyNeedValidatePicture();
				}
			}
		});
		
		addEmoImageButton = (ImageButton) findViewById(R.id.reply_post_add_emo);
		addEmoImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the panel first hides the soft keyboard so the grid is not covered; the
				// flag and icon then track which state is shown.
				if (!isEmoVisible) {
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
				// Records a click event for the emoticon button on the reply page.
				TBS.Adv.ctrlClickedOnPage("reply", CT.Button, "emoticon");
			}
		});
		emoDivideLine = (ImageView) findViewById(R.id.emotion_divide_line);
		emoGridView = (GridView) findViewById(R.id.reply_post_emo);
		setEmoGridViewAdapter();
		emoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 插入点击表情
				insertEmotion(EmotionsHashMap.getEmotionByPosition(position));
			}
		});
		
		replyButton = (Button) findViewById(R.id.reply_post_submit);
		replyButton.setOnClickListener(new ReplyButtonClickListener());
		
	}
	
	/**
	 * 在回复内容处插入表情
	 * @param insertEmotion 需要插入的表情内容
	 */
	private void insertEmotion(String insertEmotion) {
		String oriContent = contentEditText.getText().toString();
		// A negative selection start, meaning no cursor, is treated as the start of the text.
		int index = Math.max(contentEditText.getSelectionStart(), 0);
		
		StringBuilder sBuilder = new StringBuilder(oriContent);
		// Example: draft "abc" with the cursor at 1 and a three-character emoticon gives "a" +
		// emoticon + "bc", and the cursor is then set to 1 + 3 = 4, just after the emoticon.
		sBuilder.insert(index, insertEmotion);
		contentEditText.setText(sBuilder.toString());
		contentEditText.setSelection(index + insertEmotion.length()); // 光标移到表情后
	}
	
	/**
	 * 异步处理任务IsReplyNeedValidateAsyncTask,判断是否需要显示验证码
	 */
	public void isReplyNeedValidatePicture() {
		new IsReplyNeedValidateAsyncTask().execute();
	}
	private class IsReplyNeedValidateAsyncTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Requests a captcha for this thread and token; the helper fills sBuffer with a local file
		 * path that is then decoded. Returns true only when a bitmap was actually decoded.
		 */
		private boolean getReplyValidatePicture() {
			StringBuffer sBuffer = new StringBuffer();
			StringBuffer codeUrl = new StringBuffer();
			codeUrl.append("https://m.forum.example/reply/getReplyValidateCode.do")
					.append("?tid=" + tid)
					.append("&token=" + Uri.encode(token));
			// Cleared first so a failed request leaves no reference to an earlier, possibly
			// recycled, bitmap.
			validCodeBitmap = null;
			if (HttpUtils.doHttpGet(mContext, codeUrl.toString(), sBuffer)) {
				if (sBuffer.length() != 0) {
					CommonFunUtils.printLog("doHttpGet file path: " + sBuffer.toString());
					validCodeBitmap = BitmapFactory.decodeFile(sBuffer.toString());
				}
			}
			return validCodeBitmap == null ? false : true; 
		}

		@Override
		protected void onPreExecute() {
			// No request is made when the network is down, the reply needs no captcha, or the user
			// has no token; cancelling routes the flow through onCancelled.
			if (!NetworkUtils.isNetworkAvailable(mContext)
					|| !needValidate
            		|| TextUtils.isEmpty(token)) {
            	this.cancel(true);
            }
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Returns false without touching the network when the task was cancelled in
			// onPreExecute.
			if (isCancelled()) {
				return false;
			}
			
			return getReplyValidatePicture();
		}

		@Override
		protected void onCancelled() {
			// Sends a cancelled fetch to the normal result handler with false, so the captcha
			// image becomes clickable again.
			onPostExecute(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			validateCodeImageView.setClickable(true); // 刷新失败时可再次点击
			// On failure the captcha views keep their current visibility; on success both the
			// image and its input box are shown.
			if (result) {
				validateCodeImageView.setImageBitmap(validCodeBitmap);
				validateCodeImageView.setVisibility(View.VISIBLE);
				
				validateCodeEditText.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * 异步处理任务ReplyPostAsyncTask，进行回复
	 */
	private void replyPostProcess() {
		new ReplyPostAsyncTask().execute();
	}
	private class ReplyPostAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Holds either a local outcome (1 no token, 2 no network, 3 request or parse failure, 4
		 * image upload failure) or the code returned by the server.
		 */
		private int statusCode;
		private String statusData;
		private String responseContent;

		@Override
		protected void onPreExecute() {
			// Both checks run in order, so with no network and no token the later check wins and
			// statusCode ends as 1.
			if (!NetworkUtils.isNetworkAvailable(mContext)) {
				statusCode = 2;
				this.cancel(true);
			}
			
			if (TextUtils.isEmpty(token)) {
				statusCode = 1;
				this.cancel(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			String replyContent = contentEditText.getText().toString();
			
			// 上传图片到OSS，获得地址列表
			StringBuffer attUrlsBuilder = new StringBuffer();
			// A null list is treated as zero images, so the reply is posted with an empty attUrls
			// value.
			int uriLen = originalUris == null ? 0 : originalUris.size();
			for (int i = 0; i < uriLen; i++) {
				// Compresses the i-th chosen image and returns a value that is passed on to the
				// upload; null means it could not be read.
				String compressedImage = CommonFunUtils.compressImage(i, 700, 
						960, mContext, originalUris);
				// Each key combines the thread id with a random UUID, so two images in the same
				// reply never share a key.
				String key = new StringBuilder("yunosbbs/attachment/tid").append(tid)
						.append("_").append(UUID.randomUUID().toString())
						.append(".jpg").toString();
				StringBuffer ossUrl = new StringBuffer();
				if (compressedImage != null && ossUtils.pubObjectFromInputStream(key, compressedImage, ossUrl)) {
					attUrlsBuilder.append(ossUrl.toString());
					// The comma is skipped after the last image, so three uploads give "u1,u2,u3".
					if (i != uriLen - 1) {
						attUrlsBuilder.append(",");
					}
				} else {
					CommonFunUtils.printLog("Failed to upload image file :" + compressedImage);
					// The first failed image stops the whole reply, so no post is sent with only
					// some of its attachments.
					statusCode = 4; // 图片未能上传，不发送回复
					return null;
				}
			}
			
			// 拼装url请求参数
			ArrayList<NameValuePair> reqParams = new ArrayList<NameValuePair>();
			reqParams.add(new BasicNameValuePair("tid", tid));
			// The title is "回复 " plus the floor when replying to a floor, and a single space
			// otherwise.
			if (!TextUtils.isEmpty(replyTo)) {
				reqParams.add(new BasicNameValuePair("title", "回复 " + replyTo));
			} else {
				reqParams.add(new BasicNameValuePair("title", " "));
			}
			reqParams.add(new BasicNameValuePair("content", replyContent));
			reqParams.add(new BasicNameValuePair("token", token));
			// The captcha text is always sent, even when its box is hidden, in which case it is
			// normally empty.
			reqParams.add(new BasicNameValuePair("validateCode", validateCodeEditText.getText().toString()));
			reqParams.add(new BasicNameValuePair("attUrls", attUrlsBuilder.toString()));
			
			StringBuffer sBuffer = new StringBuffer();

			if (HttpUtils.doHttpUrlConnectionPostMethod("https://m.forum.example/reply/reply_2_1_6.do",
					sBuffer, reqParams)) {
				// 发布成功
				try {
					JSONObject resObj = new JSONObject(sBuffer.toString());
					// "code" decides the outcome in onPostExecute; "data" is kept only to be shown
					// as a message for code 401.
					statusCode = resObj.getInt("code");
					statusData = resObj.optString("data", null);
				} catch (Exception e) {
					// A body that is not valid JSON, or that lacks "code", is reported the same
					// way as a failed request.
					statusCode = 3;
				}
				responseContent = sBuffer.toString();
			} else {
				// 发布失败
				statusCode = 3;
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// A cancelled submission goes through the normal result handler, using the statusCode
			// set in onPreExecute.
			onPostExecute(null);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Codes 1, 2, 4, 401, 411, 402 and 403 keep the activity open so the user can retry;
			// code 3 and every other value finish it.
			switch(statusCode) {
			case 1: // 未登录
				Toast.makeText(mContext, getString(R.string.unsigned), Toast.LENGTH_SHORT).show();	
				break;
			case 2: // 无网络
				Toast.makeText(mContext, getString(R.string.no_network_to_reply), Toast.LENGTH_SHORT).show();
				break;
			case 4: // 图片无法读取或上传
				Toast.makeText(mContext, getString(R.string.reply_fail), Toast.LENGTH_SHORT).show();
				break;
			case 3: // 回复失败
				Intent failedIntent = new Intent();
				Bundle failedbundle = new Bundle();
				failedbundle.putInt("response_code", -1);
				failedIntent.putExtras(failedbundle);
				// A failed request finishes with RESULT_CANCELED and a response_code of -1 for the
				// caller.
				setResult(Activity.RESULT_CANCELED, failedIntent);
				ReplyPostActivity.this.finish();
				break;
			case 401:
				if (!TextUtils.isEmpty(statusData)) {
					Toast.makeText(mContext, statusData, Toast.LENGTH_SHORT).show();
				}
				break;
			case 411: // 回复太频繁
				Toast.makeText(mContext, getString(R.string.reply_post_is_too_frequency), Toast.LENGTH_SHORT).show();
				break;
			case VALIDATE_CODE_IS_EMPTY: //validate code empty
			case VALIDATE_CODE_IS_ERROR: //validate code error
				String msg;
				// Both captcha codes show a message and fetch a fresh captcha, since the old one
				// cannot be reused.
				if (statusCode == VALIDATE_CODE_IS_EMPTY) {
					msg = getString(R.string.validate_code_should_not_empty);
				} else {
					msg = getString(R.string.validate_code_outdata_or_error);
				}
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				isReplyNeedValidatePicture(); //刷新验证码
				break;
			// Any code not listed above, including unknown server codes, finishes with RESULT_OK
			// and hands the code and the raw response body to the caller.
			default: // 回复成功
				Intent backIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("response_code", statusCode);
				bundle.putString("response_content", responseContent);
				backIntent.putExtras(bundle);
				ReplyPostActivity.this.setResult(Activity.RESULT_OK, backIntent);
				ReplyPostActivity.this.finish();
				break;
			}
			
			// Re-enables the submit button that the click listener disabled, so every outcome that
			// keeps the activity open allows a retry.
			if (replyButton != null && !replyButton.isClickable()) {
				replyButton.setClickable(true);
			}
		}
	}
	
	/**
	 * 设置表情view的适配器
	 */
	private void setEmoGridViewAdapter() {
		ArrayList<HashMap<String,Integer>> lstImageItem = new ArrayList<HashMap<String, Integer>>(); 
		
		// Each map supplies the drawable for the "ItemImage" key, which SimpleAdapter binds to the
		// item's image view.
		lstImageItem.addAll(CommonFunUtils.getEmotionItems());
		
		SimpleAdapter saImageItems = new SimpleAdapter(this,  
				lstImageItem,  
                R.layout.emo_item,  
                new String[] {"ItemImage"}, 
                new int[] {R.id.emo_item_image}); 
	
		emoGridView.setAdapter(saImageItems); 
	}
	
	/**
	 * 图片按钮的点击事件监听器，弹出添加图片/拍照的选项
	 */
	private class AddPicImageButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Finds which of the five slots was tapped by comparing view ids.
			for(int i = 0; i < 5; i++) {
				if (v.getId() == imageButtons[i].getId()) {
					addPicToImageView(i);
					break;
				}
			}
			TBS.Adv.ctrlClickedOnPage("reply", CT.Button, "attachment");
		}
	}
	
	/**
	 * 为ImageView添加图片，若item已经存在图片(即
	 * index < currentImageIndex),显示删除按钮
	 * @param index ImageButton中的索引序号({@link ReplyPostActivity#imageButtons })
	 */
	public void addPicToImageView(int index) {
		// 设置弹出按钮的事件
		DialogInterface.OnClickListener itemsClickListener = new AddPicDialogItemsClickListener(index);
		
		String[] items;
		// The empty add slot offers camera, album and cancel; a filled slot also offers delete.
		// The item order must match the cases in AddPicDialogItemsClickListener.
		if (index == currentImageIndex) {
			items = new String[] {getString(R.string.from_camera), 
					getString(R.string.from_album), getString(R.string.cancel)};
		} else {
			items = new String[] {getString(R.string.from_camera), 
					getString(R.string.from_album), getString(R.string.cancel),
					getString(R.string.delete)};
		}

		new AlertDialog.Builder(mContext).setItems(
				items, itemsClickListener).show();
	}
	
	/**
	 * 为ImageButton分别添加 拍照，相册，取消 等监听事件
	 */
	private class AddPicDialogItemsClickListener implements android.content.DialogInterface.OnClickListener {
		private int picLoc;
		
		public AddPicDialogItemsClickListener(int picLoc) {
			this.picLoc = picLoc;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the position of the tapped item in the array built in addPicToImageView, so
			// 3 (delete) only appears for filled slots.
			switch(which) {
			case 0:  //从"相机"添加
				takePhotoFromCamera(picLoc);
				break;
			case 1:  //从"相册"添加
				takePhotoFromAlbum(picLoc);
				break;
			case 2:
				dialog.dismiss();
				break;
			case 3: //删除当前图片，并重新整理
				deleteImage(picLoc);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 为"相机"拍照
	 * @param picLoc 将图片加载到的ImageButton编号
	 */
	public void takePhotoFromCamera(int picLoc) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				// 存储可能在onCreate之后才挂载
				if (photoDir == null) {
					photoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera");
				}
				// mkdirs creates any missing parent folders as well.
				if (!photoDir.exists()) {
					photoDir.mkdirs();
				}
				// The file is stored in a field before launching the camera because the result
				// Intent does not carry it back.
				photoFile = new File(photoDir, CommonFunUtils.getPhotoFileName());
				
				// set camera Uri and Extra
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", 0);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				
				// Each slot has its own request code, so onActivityResult can tell which slot the
				// photo belongs to.
				startActivityForResult(intent, AppConfig.REQUEST_CODE_CAMERA[picLoc]);
				
			} catch (ActivityNotFoundException e) {
				
			}
		} else {
			Toast.makeText(mContext, R.string.no_sd_card, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 从"相册"选择图片
	 * @param picLoc 将图片加载到的ImageButton编号
	 */
	public void takePhotoFromAlbum(int picLoc) {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);  
		    intent.setType("image/*");  
		    // A per-slot request code from the album table lets the result be matched to its slot.
		    startActivityForResult(intent, AppConfig.REQUEST_CODE_ALBUM[picLoc]);
		} catch (ActivityNotFoundException e) {
			
		}
	}
	
	/*
	 * 对已经添加了图片的ImageButton,删除图片
	 * @param imageIndex 删除哪个位置的ImageButton中的图片
	 */
	private void deleteImage(int imageIndex) {
		// Only filled slots can be deleted.
		if (imageIndex < currentImageIndex) {
			if (currentImageIndex != 1) {
				
				// Shifts later thumbnails down by one: with three images and slot 0 deleted, Uris
				// 1 and 2 are shown in buttons 0 and 1.
				for (int i = imageIndex + 1; i < currentImageIndex; i++) {
					if (ImageLoader.getInstance().isInited()) {
						ImageLoader.getInstance().displayImage(originalUris.get(i)
								.toString(), imageButtons[i - 1], displayImageOptions);
					} else {
						ImageLoaderUtils.initImageLoader(mContext);
						ImageLoader.getInstance().displayImage(originalUris.get(i)
								.toString(), imageButtons[i - 1], displayImageOptions);
					}
				}
				// The old last filled button becomes the new add slot, and the button after it, if
				// any, is hidden.
				imageButtons[currentImageIndex - 1].setImageDrawable(getResources()
						.getDrawable(R.drawable.add_picture_solid));
				if (currentImageIndex < 5) {
					imageButtons[currentImageIndex].setVisibility(View.GONE);
				}
			} else {  //相当于 currentImageIndex = 1; 删除后 currentImageIndex = 0
				imageButtons[currentImageIndex - 1].setImageDrawable(getResources()
						 .getDrawable(R.drawable.add_picture));
				imageButtons[currentImageIndex].setVisibility(View.GONE);
			}
			// The list and the counter are updated after the views, because the loop above reads
			// the old positions.
			originalUris.remove(imageIndex);
			currentImageIndex--;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			int imageLocIndex = 0;
			// Matches the request code against the camera and album tables to recover the slot; a
			// slot equal to currentImageIndex appends a new image, and a lower slot replaces an
			// existing one.
			for (int i = 0; i < 5; i++) {
				if (requestCode == AppConfig.REQUEST_CODE_CAMERA[i]) {
					if (i == currentImageIndex) {
						originalUris.add(Uri.fromFile(photoFile));
						currentImageIndex++;  //向后移位
					} else if (i < currentImageIndex) { //在已经存在图片的ImageButton中设置图片
						originalUris.set(i, Uri.fromFile(photoFile));
					}
					imageLocIndex = i;
					break;
				} else if (requestCode == AppConfig.REQUEST_CODE_ALBUM[i]){
					if (i == currentImageIndex) {
						originalUris.add(data.getData());
						currentImageIndex++;
					} else if (i < currentImageIndex) {
						originalUris.set(i, data.getData());
					}
					imageLocIndex = i;
					break;
				}
			}
			// 将图片缩略图加载到ImageView中
			if (ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().displayImage(originalUris.get(imageLocIndex)
						.toString(), imageButtons[imageLocIndex], displayImageOptions);
			} else {
				ImageLoaderUtils.initImageLoader(mContext);
				ImageLoader.getInstance().displayImage(originalUris.get(imageLocIndex)
						.toString(), imageButtons[imageLocIndex], displayImageOptions);
			}
			
			// Only when a new image was appended at the end is the next button shown as the add
			// slot, and never past the fifth button.
			if ( (imageLocIndex == currentImageIndex - 1) && currentImageIndex < 5) {
				imageButtons[currentImageIndex].setVisibility(View.VISIBLE);
			}
		} else {
			CommonFunUtils.printLog("pulish resultCode:" + resultCode
					+ " requestCode:" + requestCode + "failed");
		}

	}
	
	
	/*
	 * 回复内容编辑框的焦点改变事件监听器
	 */
	private class ContentFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			switch(v.getId()) {
			case R.id.reply_post_content:
				// Gaining focus closes the emoticon panel so the keyboard and grid do not appear
				// together.
				if (hasFocus) {
					emoGridView.setVisibility(View.GONE);
					addEmoImageButton.setImageDrawable(getResources().
							getDrawable(R.drawable.add_smile));
					isEmoVisible = false;
				}
				break;
			default:
				break;
			}
		}		
	}
	
	/*
	 * 内容文本编辑框的内容改变事件监听器
	 */
	private class ContentTextWatcher implements TextWatcher {

		/**
		 * Holds the text from the latest onTextChanged call for the length check in
		 * afterTextChanged.
		 */
		private CharSequence changedText;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			/** 暂时为空实现 */
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			changedText = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The counter shows the raw character count and turns red with a toast above 1000
			// characters; the submit listener checks the same limit.
			wordNumTextView.setText(String.valueOf(s.length()));
			if (changedText.length() > 1000) {
				Toast.makeText(mContext, getString(R.string.reply_content_is_too_long),
						Toast.LENGTH_SHORT).show();
				wordNumTextView.setTextColor(getResources().getColor(R.color.red));
			} else {
				wordNumTextView.setTextColor(getResources().getColor(R.color.green));
			}
		}
		
	}
	
	/*
	 * 内容编辑布局的点击事件监听器
	 */
	private class ContentLayoutClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.reply_post_relativelayout:
			case R.id.reply_post_content:
				emoGridView.setVisibility(View.GONE);
				addEmoImageButton.setImageDrawable(getResources().
						getDrawable(R.drawable.add_smile));
				isEmoVisible = false;
				break;
			default:
				break;
			}			
		}
	}
	
	/*
	 * 回复按钮的点击事件监听器
	 */
	private class ReplyButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (!NetworkUtils.isNetworkAvailable(mContext)) {
				Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
				return;
			}
			// A draft that is empty or only whitespace is rejected before any length check.
			if (Pattern.matches("^\\s*$",
					contentEditText.getText().toString())) {
				ShowDialogUtils.contentErrorDialog(getString(R.string.reply_cannot_be_empty),
						mContext);
				
				return;
			}
			
			if (contentEditText.getText().toString().length() > 1000) {
				ShowDialogUtils.contentErrorDialog(getString(R.string.reply_content_is_too_long),
						mContext);
				return;
			}
			
			if (CommonFunUtils.isContentShortToSubmit(contentEditText.getText().toString())) {
				ShowDialogUtils.contentErrorDialog(
						getString(R.string.content_is_too_short), mContext);
				return;
			}
			TBS.Adv.ctrlClickedOnPage("reply", CT.Button, "submit");
			// The button stays disabled until the reply task's result handler re-enables it, which
			// stops duplicate submissions.
			replyButton.setClickable(false);
			replyPostProcess();
		}
	}
	
	/**
	 * 提示用户确认退出
	 */
	private void sureToExitDialog() {
		// Confirming finishes without saving the draft; cancelling only closes the dialog.
		new AlertDialog.Builder(ReplyPostActivity.this)
				.setMessage(R.string.sure_to_exit_edit)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ReplyPostActivity.this.finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

}
