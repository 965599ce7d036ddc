/*
 * Lists the category names of a plate, one name per row inflated from category_list_item.
 */
package io.yunos.bbs.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.yunos.bbs.R;
import io.yunos.bbs.model.PlateCategoryData;

import java.util.List;

/**
 * 发帖时选择主题分类的列表，每行一个分类名
 */
public class CategoryListAdapter extends BaseAdapter {
    private List<PlateCategoryData> data;
    private LayoutInflater inflater;

    public CategoryListAdapter(List<PlateCategoryData> data, Context context) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list shows as empty; the list is read live, so the adapter must be notified after
        // the caller changes it.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and the name is set each time, so a reused row never keeps its
        // old text.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.category_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.category_name)).setText(data.get(position).getName());
        return convertView;
    }
}
