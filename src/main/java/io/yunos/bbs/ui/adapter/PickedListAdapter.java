/*
 * Binds PickedListData items to rows showing an image, title, join count and author, reusing row
 * views through a holder kept in the view's tag. Image display options come from the caller rather
 * than being built here. getView delegates each field to its own helper, and both getItem and
 * getView check for a null list or an out-of-range position before reading. In those cases getItem
 * returns null and getView returns the row unchanged.
 */
package io.yunos.bbs.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.yunos.bbs.R;
import io.yunos.bbs.model.PickedListData;
import io.yunos.bbs.utils.ImageLoaderUtils;

import java.util.List;

/**
 * 精选版块帖子列表数据适配器
 */
public class PickedListAdapter extends BaseAdapter {

    private Context mContext;
    private List<PickedListData> pickedDatasList;

    private LayoutInflater inflater;
    /**
     * Supplied by the caller so several screens can share one caching and decoding setup.
     */
    private DisplayImageOptions displayImageOptions;

    public PickedListAdapter(Context context, List<PickedListData> pickedDatasList,
                             DisplayImageOptions displayImageOptions) {
        this.mContext = context;
        this.pickedDatasList = pickedDatasList;
        this.displayImageOptions = displayImageOptions;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return pickedDatasList == null ? 0 : pickedDatasList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when the list is null or the position is at or past its
        // end.
        return pickedDatasList == null || position >= pickedDatasList.size() ? null : pickedDatasList
                .get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered, and its views are found
        // once and kept in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.picked_list_item, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.picked_list_imageview);
            viewHolder.titleTextView = (TextView) convertView
                    .findViewById(R.id.picked_list_title_textview);
            viewHolder.numTextView = (TextView) convertView
                    .findViewById(R.id.picked_list_joinnum_textview);
            viewHolder.authorTextView = (TextView) convertView
                    .findViewById(R.id.picked_list_username_textview);

            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        // When this check fails the row is returned without rebinding, so a recycled view keeps
        // whatever it showed before.
        if (pickedDatasList != null && position < pickedDatasList.size()) {
            setItemImageView(pickedDatasList.get(position), viewHolder);
            setItemTitle(pickedDatasList.get(position), viewHolder);
            setItemJoinNum(pickedDatasList.get(position), viewHolder);
            setItemAuthor(pickedDatasList.get(position), viewHolder);
        }

        return convertView;
    }

    private void setItemImageView(PickedListData listData, ViewHolder viewHolder) {
        // The default image is set first, so a recycled row never shows the previous item's
        // picture, and it stays in place when the item has no image URL.
        viewHolder.imageView.setImageResource(R.drawable.pic_def);
        if (!TextUtils.isEmpty(listData.getItemImageUrl())) {
            // The shared loader must be configured before displayImage, so it is initialised here
            // on first use.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoaderUtils.initImageLoader(mContext);
            }
            ImageLoader.getInstance().displayImage(listData.getItemImageUrl(), viewHolder.imageView,
                    displayImageOptions);
        }
    }

    private void setItemTitle(PickedListData listData, ViewHolder viewHolder) {
        viewHolder.titleTextView.setText(listData.getTitle());
    }

    private void setItemJoinNum(PickedListData listData, ViewHolder viewHolder) {
        viewHolder.numTextView.setText(listData.getJoinNum());
    }

    private void setItemAuthor(PickedListData listData, ViewHolder viewHolder) {
        viewHolder.authorTextView.setText(listData.getAuthor());
    }

    /**
     * Holds the row's child views so each bind avoids repeated findViewById lookups.
     */
    private static class ViewHolder {
        ImageView imageView;
        TextView titleTextView;
        TextView numTextView;
        TextView authorTextView;
    }
}
