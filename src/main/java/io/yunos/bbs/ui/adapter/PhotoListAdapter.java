/*
 * Binds a list of CasualPhotoData items to photo rows that show an image, title, author and hit
 * count, reusing row views through a holder kept in each view's tag. Images load asynchronously
 * through the shared ImageLoader, which is set up on first use if it has not been. Each bind
 * attaches one click listener, carrying the row position, to both the photo and the share area. A
 * photo tap opens PostActivity with the post's tid and title. A share tap sends a plain-text share
 * through a chooser and records a statistics event.
 */
package io.yunos.bbs.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import io.yunos.bbs.R;
import io.yunos.bbs.model.CasualPhotoData;
import io.yunos.bbs.ui.post.PostActivity;
import io.yunos.bbs.utils.ImageLoaderUtils;

import java.util.List;

/**
 * 图片帖子列表数据适配器
 */
public class PhotoListAdapter extends BaseAdapter {

    /**
     * Kept as the caller's list rather than a copy, so later changes to it appear once the list
     * view is told to refresh; getCount treats a null list as empty.
     */
    private List<CasualPhotoData> datas;

    private Context context;
    private LayoutInflater inflater;
    private DisplayImageOptions options;

    public PhotoListAdapter(List<CasualPhotoData> datas, Context context) {
        this.datas = datas;
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Caches both on disk and in memory, and decodes to RGB_565, which uses 2 bytes per pixel
        // instead of 4 for ARGB_8888 and has no alpha, halving bitmap memory for opaque photos.
        options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable if items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation and view lookups happen only when no recycled row is offered; the holder
        // stored as the tag lets later binds skip findViewById.
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the parent's layout params while
            // leaving the list view to attach the row itself.
            convertView = inflater.inflate(R.layout.photo_list_item, parent, false);

            PhotoViewHolder photoViewHolder = new PhotoViewHolder();
            photoViewHolder.photoImageView = (ImageView) convertView
                    .findViewById(R.id.photo_imageview);
            photoViewHolder.titleTextView = (TextView) convertView
                    .findViewById(R.id.photo_title_textview);
            photoViewHolder.authorTextView = (TextView) convertView
                    .findViewById(R.id.author_textview);
            photoViewHolder.hitsTextView = (TextView) convertView.findViewById(R.id.hits_textview);
            photoViewHolder.shareLayout = (LinearLayout) convertView
                    .findViewById(R.id.photo_share_layout);

            convertView.setTag(photoViewHolder);
        }

        PhotoViewHolder photoViewHolder = (PhotoViewHolder) convertView.getTag();
        photoViewHolder.titleTextView.setText(datas.get(position).getTitle());
        photoViewHolder.authorTextView.setText(datas.get(position).getAuthor());
        photoViewHolder.hitsTextView.setText(datas.get(position).getHits());
        // Resetting to the default drawable first stops a recycled row from showing the previous
        // item's photo while the new one loads.
        photoViewHolder.photoImageView.setImageResource(R.drawable.photo_def);
        // The loader must be configured before displayImage is called, so it is initialised here
        // if no earlier code has done so.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderUtils.initImageLoader(context);
        }
        ImageLoader.getInstance().displayImage(datas.get(position).getImage(),
                photoViewHolder.photoImageView, options);

        // A fresh listener is made on every bind because a recycled row would otherwise keep the
        // position of the item it showed before; onClick tells the two views apart by id.
        PhotoOnClickListener clickListener = new PhotoOnClickListener(position);
        photoViewHolder.photoImageView.setOnClickListener(clickListener);
        photoViewHolder.shareLayout.setOnClickListener(clickListener);

        return convertView;
    }

    private static class PhotoViewHolder {
        ImageView photoImageView;
        TextView titleTextView;
        TextView authorTextView;
        TextView hitsTextView;
        LinearLayout shareLayout;
    }

    /**
     * As a non-static inner class it reads the adapter's context and list, and it looks up the
     * item by its stored position only when the click happens.
     */
    private class PhotoOnClickListener implements View.OnClickListener {

        private int position;

        public PhotoOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.photo_imageview:
                    // The post screen receives the thread id and title in a Bundle under the keys
                    // "tid" and "title".
                    Intent intent = new Intent(context, PostActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("tid", datas.get(position).getTid());
                    bundle.putString("title", datas.get(position)
                            .getTitle());
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    break;
                case R.id.photo_share_layout:
                    Intent sharedIntent = new Intent(Intent.ACTION_SEND);
                    sharedIntent.setType("text/plain");
                    sharedIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
                    // Builds the share text as the title plus a space, then a fixed thread address
                    // ending in the tid; for title "Sunset" and tid "42" the text is "Sunset "
                    // followed by the address ending in 42, and an empty title leaves only the
                    // address.
                    StringBuilder builder = new StringBuilder();
                    if (!TextUtils.isEmpty(datas.get(position).getTitle())) {
                        builder.append(datas.get(position).getTitle()).append(" ");
                    }
                    builder.append("http://forum.example/read.php?tid=")
                            .append(datas.get(position).getTid());
                    sharedIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                    // Wrapping the intent in a chooser shows the app picker on every share instead
                    // of reusing a default app.
                    context.startActivity(Intent.createChooser(sharedIntent, "分享到"));
                    // Records a button click named "share" on the "photopage" page for usage
                    // statistics.
                    TBS.Adv.ctrlClickedOnPage("photopage", CT.Button, "share");
                    break;
                default:
                    break;
            }
        }
    }
}
