/*
 * Feeds a Gallery of advertisement images that seems to scroll without end: it reports a huge item
 * count and wraps every position onto the real list with a modulo. Each row is a single full-size
 * ImageView that first shows a placeholder drawable. Universal Image Loader then fetches the ad's
 * image URL into it, with in-memory and on-disk caching.
 */
package io.yunos.bbs.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.yunos.bbs.R;
import io.yunos.bbs.model.AdvertiseData;
import io.yunos.bbs.utils.ImageLoaderUtils;

import java.util.List;

/**
 * 广告栏数据加载,图片数据缓存处理.
 */
public class AdvGalleryAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<AdvertiseData> advDatasList = null;

    /**
     * RGB_565 stores no alpha and uses half the bytes of ARGB_8888. Resetting the view before
     * loading keeps a recycled ImageView from showing the previous ad while the new one loads.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).build();
    
    public AdvGalleryAdapter(Context context, List<AdvertiseData> advDatas) {
        mContext = context;
        advDatasList = advDatas;
    }
    
    public int getAdvListCount(){
        return null == advDatasList ? 0 : advDatasList.size();
    }

    @Override
    public int getCount() {
        // A huge count lets the Gallery keep scrolling; getItem and getView map it back, so with 3
        // ads, position 7 shows ad 7 % 3 = 1.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        // An empty or null list would make the modulo divide by zero, so this returns null
        // instead.
        if (advDatasList == null || advDatasList.size() <= 0) {
            return null;
        }
        return advDatasList.get(position % getAdvListCount());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = convertView;
        AdvViewHolder advViewHolder = null;
        if (null == convertView) {
            ret = new ImageView(mContext);
            ret.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
            ((ImageView) ret).setScaleType(ImageView.ScaleType.FIT_XY);

            advViewHolder = new AdvViewHolder();
            advViewHolder.advImageView = (ImageView) ret;
            ret.setTag(advViewHolder);
        }

        advViewHolder = (AdvViewHolder) ret.getTag();
        advViewHolder.advImageView.setImageResource(R.drawable.picked_pic);
        if (getAdvListCount() > 0) {
            String imageUrl = advDatasList.get(position % getAdvListCount()).getAdvImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                if(!ImageLoader.getInstance().isInited()){
                    ImageLoaderUtils.initImageLoader(mContext);
                }
                
                ImageLoader.getInstance().displayImage(imageUrl, advViewHolder.advImageView, displayImageOptions);
            }
        }

        return ret;
    }

    private static class AdvViewHolder {
        ImageView advImageView;
    }
}
