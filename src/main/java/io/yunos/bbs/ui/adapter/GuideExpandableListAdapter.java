/*
 * Feeds an ExpandableListView from a list of guide categories. Each category is a group row with
 * its name, an expand/collapse arrow and a remote icon, and each of its child entries is a row
 * that shows only a title. Counts, items and views all read the same list by position, so the list
 * must not change between a change notification and the redraw after it. Group icons are sized
 * from the density passed in and fetched through the shared image loader, which is started on
 * first use if it is not yet running.
 */
package io.yunos.bbs.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.yunos.bbs.R;
import io.yunos.bbs.model.GuideCategoryData;
import io.yunos.bbs.model.GuideDetailData;
import io.yunos.bbs.utils.ImageLoaderUtils;

import java.util.List;

/**
 * 新手引导列表：组为分类（图标和名称），子项为分类下各节点的标题
 */
public class GuideExpandableListAdapter extends BaseExpandableListAdapter {
    private static final int ICON_SIZE_DP = 40;
    /**
     * May be null; then no groups are reported, so no child or view method is asked for a
     * position.
     */
    private List<GuideCategoryData> data;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Icon edge in pixels, e.g. 40 dp at density 2.0 gives 80.
     */
    private int iconSize;
    private DisplayImageOptions options;

    public GuideExpandableListAdapter(List<GuideCategoryData> data, Context context, float density) {
        this.data = data;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.iconSize = (int) (ICON_SIZE_DP * density);
        // Both caches are on, so an icon seen once is not fetched again while scrolling. RGB_565
        // uses 2 bytes per pixel instead of 4, and the placeholder shows while loading and after a
        // failure.
        options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true)
                .showImageOnLoading(R.drawable.picked_icon).showImageOnFail(R.drawable.picked_icon)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getGroupCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only reached for a valid group, because getGroupCount reports 0 when data is null.
        List<GuideDetailData> childs = data.get(groupPosition).getChilds();
        return childs == null ? 0 : childs.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Assumes the group's child list is non-null; the list view only asks for positions below
        // getChildrenCount, which is 0 for a null list.
        return data.get(groupPosition).getChilds().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so they are not stable, which matches hasStableIds.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.guide_group_item, parent, false);
        }
        GuideCategoryData category = data.get(groupPosition);
        ((TextView) convertView.findViewById(R.id.guide_group_name)).setText(category.getName());
        ((ImageView) convertView.findViewById(R.id.guide_group_indicator)).setImageResource(
                isExpanded ? R.drawable.ic_guide_listview_up : R.drawable.ic_guide_listview_down);
        ImageView iconImage = (ImageView) convertView.findViewById(R.id.guide_group_icon);
        // Setting the layout params here overrides the layout file on every bind, recycled rows
        // included.
        iconImage.getLayoutParams().width = iconSize;
        iconImage.getLayoutParams().height = iconSize;
        // Reset first so a recycled row never keeps the previous category's icon while the new one
        // loads, or when this category has no icon.
        iconImage.setImageResource(R.drawable.picked_icon);
        if (!TextUtils.isEmpty(category.getIcon())) {
            // The loader is initialised lazily, on the first group that has an icon URL.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoaderUtils.initImageLoader(context);
            }
            ImageLoader.getInstance().displayImage(category.getIcon(), iconImage, options);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.guide_child_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.guide_child_title)).setText(
                data.get(groupPosition).getChilds().get(childPosition).getTitle());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
