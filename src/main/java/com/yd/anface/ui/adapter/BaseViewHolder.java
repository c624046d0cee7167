/*
 * Holds one inflated list row and its current position. getViewHolder inflates a fresh row on
 * first use and tags the row with the holder; on recycling it reads that tag back and only updates
 * the position.
 */
package com.yd.anface.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseViewHolder {

    private Context mContext;
    private View mContentView;
    public int mPosition;
    private SparseArray<View> views;

    private BaseViewHolder(Context context, int layoutId, ViewGroup parent, int position) {
        mContext = context;
        mContentView = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
        mContentView.setTag(this);
        mPosition = position;
        views = new SparseArray<View>();
    }

    public static BaseViewHolder getViewHolder(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new BaseViewHolder(context, layoutId, parent, position);
        }
        BaseViewHolder holder = (BaseViewHolder) convertView.getTag();
        holder.mPosition = position;
        return holder;

    }

    /**
     * Checks the cache first. On a miss it runs findViewById and stores the result so later calls
     * skip the search. The cast to T is unchecked.
     */
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = mContentView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public View getContentView() {
        return mContentView;
    }
}
