/*
 * Binds PostsData items for a board's post list to rows showing a title, author, count and a
 * marker icon. Row views are reused through a holder kept in the view's tag. On every bind each
 * field is rewritten by its own helper. The icon helper picks a drawable from the item's flag and
 * hides the icon for ordinary posts.
 */
package io.yunos.bbs.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.yunos.bbs.R;
import io.yunos.bbs.model.PostsData;

import java.util.ArrayList;

/**
 * 版块帖子列表数据适配器
 */
public class PlateListAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;
    private ArrayList<PostsData> postsDataList;

    public PlateListAdapter(Context context, ArrayList<PostsData> postsDataList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.postsDataList = postsDataList;
    }

    @Override
    public int getCount() {
        return postsDataList == null ? 0 : postsDataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null rather than throwing when the list is null or the position is at or past
        // its end.
        return postsDataList == null || position >= postsDataList.size() ? null : postsDataList
                .get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Filled either from freshly inflated views, which are then stored as the tag, or from the
        // tag of a recycled row.
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.post_list_item, parent, false);

            holder = new ViewHolder();
            holder.iconImageView = (ImageView) convertView.findViewById(R.id.post_list_item_icon);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.post_list_item_title);
            holder.authorTextView = (TextView) convertView.findViewById(R.id.post_list_item_author);
            holder.numTextView = (TextView) convertView.findViewById(R.id.post_list_item_num);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // All four fields are set on every bind, so no value from a recycled row's previous item
        // is left showing.
        setItemTitle(postsDataList.get(position), holder);
        setItemAuthor(postsDataList.get(position), holder);
        setItemNum(postsDataList.get(position), holder);
        setItemIcon(postsDataList.get(position), holder);

        return convertView;
    }

    private void setItemTitle(PostsData pData, ViewHolder holder) {
        holder.titleTextView.setText(pData.getTitle());
    }

    private void setItemAuthor(PostsData pData, ViewHolder holder) {
        holder.authorTextView.setText(pData.getAuthor());
    }

    private void setItemNum(PostsData pData, ViewHolder holder) {
        holder.numTextView.setText(pData.getNum());
    }

    private void setItemIcon(PostsData pData, ViewHolder holder) {
        // A top flag shows the "ding" drawable and a digest flag shows the "jing" drawable; any
        // other flag hides the icon.
        switch (pData.getFlag()) {
            case PostsData.TOP_FLAG:
                holder.iconImageView.setVisibility(View.VISIBLE);
                holder.iconImageView.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.ding));
                break;
            case PostsData.DIGEST_FLAG:
                holder.iconImageView.setVisibility(View.VISIBLE);
                holder.iconImageView.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.jing));
                break;
            default:
                // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned
                // whether or not a row has a marker.
                holder.iconImageView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Caches the row's child views so each bind avoids repeated findViewById lookups.
     */
    private static class ViewHolder {
        ImageView iconImageView;
        TextView titleTextView;
        TextView authorTextView;
        TextView numTextView;
    }
}
