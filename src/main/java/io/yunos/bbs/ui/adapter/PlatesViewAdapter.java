/*
 * Shows one row per BbsPlateData board, with its title, topic count, thread count and icon. Row
 * views are reused through a holder kept in the view's tag. The icon starts as a placeholder on
 * every bind. If the board has an icon URL, the shared ImageLoader replaces the placeholder
 * asynchronously, initialising itself first if needed. Otherwise the launcher icon is shown.
 */
package io.yunos.bbs.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import io.yunos.bbs.model.BbsPlateData;
import io.yunos.bbs.utils.ImageLoaderUtils;

import java.util.ArrayList;

/**
 * 用于显示板块列表中的每一项
 */
public class PlatesViewAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<BbsPlateData> data;
    private DisplayImageOptions options;

    public PlatesViewAdapter(Context context, ArrayList<BbsPlateData> data) {
        this.context = context;
        this.data = data;
        this.inflater = LayoutInflater.from(this.context);
        // Caches on disk and in memory and decodes to RGB_565, which halves memory per pixel
        // compared with ARGB_8888 at the cost of transparency.
        options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflation and view lookups happen only for a new row; a recycled row gets its holder
        // back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.plates_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.plate_image);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.plate_name);
            viewHolder.titlenumTextView = (TextView) convertView.findViewById(R.id.plate_title_num);
            viewHolder.postnumTextView = (TextView) convertView.findViewById(R.id.plate_post_num);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The board title goes to the name view, the topic count to the title-count view and the
        // thread count to the post-count view.
        viewHolder.nameTextView.setText(data.get(position).getTitle());
        viewHolder.titlenumTextView.setText(data.get(position).getTopics());
        viewHolder.postnumTextView.setText(data.get(position).getThreads());
        // Resetting the icon first keeps a recycled row from showing another board's icon while
        // the new one downloads.
        viewHolder.iconImage.setImageResource(R.drawable.picked_icon);
        String iconUrl = data.get(position).getIcon();

        if (!TextUtils.isEmpty(iconUrl)) {
            // The loader must be configured before displayImage, so it is initialised here if no
            // earlier code has done so.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoaderUtils.initImageLoader(context);
            }
            ImageLoader.getInstance().displayImage(iconUrl, viewHolder.iconImage, options);
        } else {
            // With no icon URL the placeholder is swapped for the launcher icon, so boards without
            // an icon still show an image.
            viewHolder.iconImage.setImageResource(R.drawable.ic_launcher);
        }
        return convertView;
    }

    /**
     * Holds the row's views so they are looked up once per inflated row rather than on every bind.
     */
    private static class ViewHolder {
        public ImageView iconImage;
        public TextView nameTextView;
        public TextView titlenumTextView;//帖子数量
        public TextView postnumTextView;
    }
}
