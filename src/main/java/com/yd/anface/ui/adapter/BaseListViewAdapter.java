/*
 * Base for single-level list adapters. The subclass's ResId annotation supplies layout ids, and
 * getView picks one by view type. It then reuses or inflates a row through BaseViewHolder and
 * passes the row and its item to the subclass's convert to fill in.
 */
package com.yd.anface.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListViewAdapter<T> extends BaseAdapter {

    protected List<T> mData;
    protected Context mContext;
    protected int[] resId;

    public BaseListViewAdapter(Context context, List<T> data) {
        Class clazz = this.getClass();
        // Without the annotation resId is empty and getView fails on resId[0]. With several view
        // types the ids are indexed by getItemViewType, so the array needs one entry per type.
        if (clazz.isAnnotationPresent(ResId.class)) {
            ResId anno = (ResId) clazz.getAnnotation(ResId.class);
            resId = anno.value();
        } else {
            resId = new int[0];
        }
        mData = data;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getViewTypeCount() == 1) {
            BaseViewHolder holder = BaseViewHolder.getViewHolder(mContext, convertView, parent, resId[0], position);
            convert(holder, getItem(position), getItemViewType(position));
            return holder.getContentView();
        }
        BaseViewHolder holder = BaseViewHolder.getViewHolder(mContext, convertView, parent, resId[getItemViewType(position)], position);
        convert(holder, getItem(position), getItemViewType(position));
        return holder.getContentView();
    }

    public abstract void convert(BaseViewHolder holder, T t, int viewType);

    /**
     * Keeps the given list itself rather than a copy, then tells the list view to redraw.
     */
    public void reflushData(ArrayList<T> data) {
        mData = data;
        super.notifyDataSetChanged();
    }
}
