/*
 * Shows a member's posts and favorites as an expandable list, revealing each group's posts ten at
 * a time and fetching more from the server thirty at a time. getChildrenCount turns a group's
 * stored total and its page index into a row count, adds one load-more row when more remain, and
 * records whether that group is exhausted. getChildView reads those flags to draw either a post
 * row or the button. Clicking the button either raises the page index or starts an AsyncTask whose
 * result is appended to the group, after which notifyDataSetChanged redraws. A group named exactly
 * 帖子 uses the threads state; any other group uses the favorites state.
 */
package io.yunos.bbs.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.yunos.bbs.R;
import io.yunos.bbs.model.ForumPost;
import io.yunos.bbs.model.GroupPersonPosts;
import io.yunos.bbs.utils.CommonFunUtils;
import io.yunos.bbs.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PCenterListAdapter extends BaseExpandableListAdapter {

	
	/**
	 * User token sent with every page request; if it is still null, the task looks it up again
	 * before sending.
	 */
	private String token;
	private Context context;
	private Button loadMoreButton;
	private List<GroupPersonPosts> group;
	/**
	 * True once the threads group's rows cover its whole total, so no load-more row is drawn; set
	 * by getChildrenCount.
	 */
	private boolean isThreadsLoadOver = false;
	private boolean isFavoriteOver = false;
	/**
	 * Number of extra ten-post pages shown in the threads group; 0 shows the first ten.
	 * indexFavorite does the same for favorites, and the refresh methods reset both.
	 */
	private int indexThreads = 0;
	private int indexFavorite = 0;
	private MoreThreadsInfoAysncTask tAsyncTask;
	private MoreFavoritesAsyncTask fAsyncTask;
	private static final String SHOW_MORE_TEXT = "显示更多";
	private static final String LOADING_TEXT = "正在载入";
	/**
	 * Local page size; three local pages make up one server page of 30 items.
	 */
	private static final int LIMIT = 10;
	private LayoutInflater inflater;
	private LayoutInflater childInflater;

	public PCenterListAdapter(Context context, List<GroupPersonPosts> groupPersonPosts) {
		this.context = context;
		this.group = groupPersonPosts;
		inflater = LayoutInflater.from(context);
		childInflater = LayoutInflater.from(context);
		token = CommonFunUtils.getUserToken(context);
	}
	
	@Override
	public int getGroupCount() {
		return null==group? 0:group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The group's number must be a decimal string, or parseInt throws; it is the total of
		// posts the group should reach.
		int total = Integer.parseInt(group.get(groupPosition).getNumber());
		if (group.get(groupPosition).getGroupName().equals("帖子")) {
			// Example: with total 25 and indexThreads 0, 10 < 25, so 11 rows, the last being the
			// button. At indexThreads 2, 30 is not below 25, so all 25 rows show and the group is
			// over.
			if(  (indexThreads+1) * LIMIT < total ){
				isThreadsLoadOver = false;
				// The extra row is the load-more button drawn by getChildView.
				total = (indexThreads+1) * LIMIT + 1;
			} else {
				isThreadsLoadOver = true;
			}
			
		} else {
			if(  (indexFavorite+1) * LIMIT < total ){
				isFavoriteOver = false;
				total = (indexFavorite+1) * LIMIT + 1;
			} else {
				isFavoriteOver = true;
			}
		}
		
		return total;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return group.get(groupPosition).getChild(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		if (null == convertView) {
			convertView = inflater.inflate(
					R.layout.expandable_list_group_layout, parent, false);
			ParentViewHolder pViewHolder = new ParentViewHolder();
			pViewHolder.titleTextView = (TextView) convertView.findViewById(R.id.expandable_list_group_title);
			pViewHolder.numTextView = (TextView) convertView.findViewById(R.id.expandable_list_group_num);
			convertView.setTag(pViewHolder);
		}
		ParentViewHolder pViewHolder = (ParentViewHolder) convertView.getTag();
		pViewHolder.titleTextView.setText(group.get(groupPosition).getGroupName());
		pViewHolder.numTextView.setText(group.get(groupPosition).getNumber());

		int count = Integer.parseInt(group.get(groupPosition).getNumber());
		if (isExpanded && count > 0) {
			convertView.setBackgroundColor(context.getResources()
					.getColor(R.color.plates_head_bg));
		} else {
			convertView.setBackgroundColor(context.getResources()
					.getColor(R.color.white));
		}
		
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition,  int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		final String groupName = ((GroupPersonPosts)getGroup(groupPosition)).getGroupName();
		boolean isOver = true;
		int currentPage = 0;
		// The group name decides which page index and over flag this row uses. The chosen index is
		// frozen as judgePage for the click listener, and each redraw binds a new listener with
		// the current value.
		if ( groupName.equals("帖子") ) {
			isOver = isThreadsLoadOver;
			currentPage = indexThreads;
		} else {
			isOver = isFavoriteOver;
			currentPage = indexFavorite;
		}
		//为了后面的方便操作，一般会有分页显示数据，为了显示方便这里将当前分页信息转换为服务器可识别的的分页信息
		final int judgePage = currentPage;
		// The log call also runs getChildrenCount, which rewrites the over flags as a side effect.
		CommonFunUtils.printLog("parent pos:" + groupPosition + ", child pos:"+ childPosition + ", child count :" + getChildrenCount(groupPosition) + groupName);
		// The load-more row is inflated fresh and never recycled. loadMoreButton keeps the latest
		// one drawn or tapped, and the async tasks update that button.
		if( isLastChild && !isOver ){
			convertView = childInflater.inflate(R.layout.load_more, parent,
					false);
			final int groupPos = groupPosition;
			loadMoreButton = (Button) convertView
					.findViewById(R.id.load_more_button);
			loadMoreButton.setText(SHOW_MORE_TEXT);
			loadMoreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadMoreButton = (Button) v;
					loadMoreButton.setText(LOADING_TEXT);
					// Local pages 0, 1 and 2 cover server page 1 (items 0–29). At judgePage 2 the
					// next click fetches server page (2+1)/3+1 = 2, and at judgePage 5 it fetches
					// page 3, unless that group's page is still loading. Other clicks reveal the
					// next 10 items already held.
					if (judgePage % 3 == 2) {//服务器分页大小为30，将其分成三份使用
						int serverPage = (judgePage + 1) / 3 + 1;
						if ( groupName.equals("帖子")  ) {
							// Only one request per group may run; a click while one is pending
							// changes nothing but the button text.
							if (tAsyncTask == null || tAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
								tAsyncTask = new MoreThreadsInfoAysncTask(
										serverPage, groupPos);
								tAsyncTask.execute();
							}
						} else {//收藏
							if (fAsyncTask == null || fAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
								fAsyncTask = new MoreFavoritesAsyncTask(
										serverPage, groupPos);
								fAsyncTask.execute();
							}
						}
					} else {
						
						if ( groupName.equals("帖子")  ) {
							// Raising the index makes getChildrenCount reveal ten more of the
							// posts already held once notifyDataSetChanged redraws.
							indexThreads++;
						} else {//收藏
							indexFavorite++;
						}
						notifyDataSetChanged();
						loadMoreButton.setText(SHOW_MORE_TEXT);
					}
				}
			});
		} else {
			convertView = childInflater.inflate(
					R.layout.expandable_list_child_layout, parent, false);
			TextView childTitle = (TextView) convertView
					.findViewById(R.id.expandable_list_child_title);
			TextView childNum = (TextView) convertView
					.findViewById(R.id.expandable_list_child_num);
			
			ForumPost childObj = (ForumPost) getChild(groupPosition, childPosition);
			childTitle.setText(childObj.getTitle());
			childNum.setText(childObj.getReplies());

			// 1 shows the digest icon; 2 and 3 both show the top icon, so a post that is both
			// shows only the top one. 0 leaves the layout's default icon.
			switch (decideImageView( childObj ) ) {
			case 1: {
				ImageView icon = (ImageView) convertView
						.findViewById(R.id.expandable_list_child_icon);
				icon.setImageResource(R.drawable.jing);
				break;
			}

			case 2:
			case 3: {
				ImageView icon = (ImageView) convertView
						.findViewById(R.id.expandable_list_child_icon);
				icon.setImageResource(R.drawable.ding);
				break;
			}

			default:
				break;
			}
		}
		return convertView;
	}

	/***
	 * 计算使用哪个图标来代表精华和置顶
	 * 
	 * @param post
	 *            ForumPosts
	 * @return 0:default,1:精华,2:置顶,3:精华加置顶
	 */
	private int decideImageView(ForumPost post) {
		int digest = 0;
		int top = 0;
		String isTop = post.getIsTop();
        
		String isDigest = post.getIsDigest();
		// Any non-empty digest value other than "0" counts, while top counts only when exactly
		// "1"; for isDigest "2" and isTop "1" the result is 1 + 2 = 3.
		if (!TextUtils.isEmpty(isDigest) && !isDigest.equals("0")) {
			digest = 1;
		}
		if (!TextUtils.isEmpty(isTop) && isTop.equals("1")) {
			top = 2;
		}
		return digest + top;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Call after replacing the group data so both groups start again at their first ten posts.
	 */
	public void refresh() {
		indexFavorite = 0;
		indexThreads = 0;
		isFavoriteOver = false;
		isThreadsLoadOver = false;

		notifyDataSetChanged();
	}
	
	/**
	 * Same reset for the threads group only.
	 */
	public void refreshThread() {
		indexThreads = 0;
		isThreadsLoadOver = false;

		notifyDataSetChanged();
	}
	
	/**
	 * Same reset for the favorites group only.
	 */
	public void refreshFavorite() {
		indexFavorite = 0;
		isFavoriteOver = false;

		notifyDataSetChanged();
	}

	/**
	 * Fetches one server page of favorites for the given group and appends it; pageNum is 1-based,
	 * matching the serverPage computed in the click handler.
	 */
	class MoreFavoritesAsyncTask extends AsyncTask<Void, Void, Boolean> {
		
		private int pageNum;
		private int groupPosition;
		private StringBuffer strBuffer = new StringBuffer();

		public MoreFavoritesAsyncTask(int pageNum, int groupPosition) {
			this.pageNum = pageNum;
			this.groupPosition = groupPosition;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no token even after a fresh lookup, the task is cancelled, so doInBackground
			// sends no request.
			if (token == null) {
				token = CommonFunUtils.getUserToken(context);
				if (token == null) {
					cancel(true);
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean succeeded = false;
			if (!isCancelled()) {
				ArrayList<NameValuePair> favoritesParams = new ArrayList<NameValuePair>();
				favoritesParams.add(new BasicNameValuePair("token", token));
				favoritesParams.add(new BasicNameValuePair("page", String
						.valueOf(pageNum)));
				// strBuffer is handed to the POST call and later parsed as the JSON reply; the
				// result is whether the call succeeded.
				succeeded = HttpUtils
						.doHttpUrlConnectionPostMethod(
								"https://m.community.example/member/getMemberFavorites.do",
								strBuffer, favoritesParams);
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread, so group can be changed and the list notified
			// here.
			if (result) {
				ArrayList<ForumPost> favoritesList = new ArrayList<ForumPost>();
				try {
					// Posts are added only when the reply's code is 200; an empty or absent data
					// array adds none but still advances the page.
					if (new JSONObject(strBuffer.toString()).getString("code")
							.equals("200")) {
						JSONArray jArray = new JSONObject(strBuffer.toString())
								.optJSONArray("data");
						int arrayLen = (jArray == null) ? 0 : jArray.length();
						for (int i = 0; i < arrayLen; i++) {
							ForumPost post = new ForumPost();
							JSONObject object = jArray.getJSONObject(i);
							post.setTid(object.getString("tid"));
							post.setTitle(object.getString("title"));
							String replies = object.getString("replies");
							if (null == replies || replies.equals("")) {
								replies = "0";
							}
							post.setReplies(replies);
							post.setIsTop(object.getString("isTop"));
							post.setIsDigest(object.getString("isDigest"));
							favoritesList.add(post);
						}
						// Advancing the index reveals the next ten posts, which are the first of
						// the page just fetched.
						indexFavorite++;
						// A short page marks the real end. With pageNum 2 and 12 items,
						// currentTotal is 30 + 12 = 42, and a stored number of 60 is lowered to 42
						// so paging stops there.
						int currentTotal = ( pageNum-1 ) * 30 +favoritesList.size();
						if( (favoritesList.size() < 30 ) && ( currentTotal!= Integer.parseInt( group.get(groupPosition).getNumber() )) ){//处理当总会话数不是30的整数倍时，加载更多按钮显示的数字是30的整数倍，实际不应该是这样的
							group.get(groupPosition).setNumber(String.valueOf( currentTotal ) );
						}
						// New posts go after the ones already held, so earlier child positions
						// stay unchanged.
						group.get(groupPosition).addGroupChild(favoritesList);
						
						notifyDataSetChanged();
						loadMoreButton.setText(SHOW_MORE_TEXT);
					}
				} catch (JSONException e) {
					loadMoreButton.setText(SHOW_MORE_TEXT);
				}
			}
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Same flow as the favorites task, but it uses the member threads endpoint and the threads
	 * page index.
	 */
	class MoreThreadsInfoAysncTask extends AsyncTask<Void, Void, Boolean> {
		
		private int pageNum;
		private int groupPosition;
		private StringBuffer strBuffer = new StringBuffer();

		public MoreThreadsInfoAysncTask(int pageNum, int groupPosition) {
			this.pageNum = pageNum;
			this.groupPosition = groupPosition;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (token == null) {
				token = CommonFunUtils.getUserToken(context);
				if (token == null) {
					cancel(true);
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean succeeded = false;
			if (!isCancelled()) {
				ArrayList<NameValuePair> threadParams = new ArrayList<NameValuePair>();
				threadParams.add(new BasicNameValuePair("token", token));
				threadParams.add(new BasicNameValuePair("page", String
						.valueOf(pageNum)));
				succeeded = HttpUtils
						.doHttpUrlConnectionPostMethod(
								"https://m.community.example/member/getMemberThreads.do",
								strBuffer, threadParams);
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				ArrayList<ForumPost> threadsList = new ArrayList<ForumPost>();
				try {
					
					if (new JSONObject(strBuffer.toString()).getString("code")
							.equals("200")) {
						JSONArray jArray = new JSONObject(strBuffer.toString())
								.optJSONArray("data");
						int arrayLen = (jArray == null) ? 0 : jArray.length();
						for (int i = 0; i < arrayLen; i++) {
							ForumPost post = new ForumPost();
							JSONObject object = jArray.getJSONObject(i);
							post.setTid(object.getString("tid"));
							post.setTitle(object.getString("title"));
							String replies = object.getString("replies");
							if (null == replies || replies.equals("")) {
								replies = "0";
							}
							post.setReplies(replies);
							post.setIsTop(object.getString("isTop"));
							post.setIsDigest(object.getString("isDigest"));
							threadsList.add(post);
						}
						indexThreads++;
						// Same end-of-list correction as for favorites: fewer than 30 items means
						// this page is the last.
						int currentTotal = ( pageNum-1 ) * 30 +threadsList.size();
						if( (threadsList.size() < 30 ) && ( currentTotal!= Integer.parseInt( group.get(groupPosition).getNumber() )) ){
							group.get(groupPosition).setNumber(String.valueOf( currentTotal ) );
						}
						group.get(groupPosition).addGroupChild(threadsList);
						notifyDataSetChanged();
						loadMoreButton.setText(SHOW_MORE_TEXT);
					}
				} catch (JSONException e) {
					loadMoreButton.setText(SHOW_MORE_TEXT);
				}
			}
			super.onPostExecute(result);
		}

	}
	
	
	class ParentViewHolder {
		TextView titleTextView;
		TextView numTextView;
	}
}
