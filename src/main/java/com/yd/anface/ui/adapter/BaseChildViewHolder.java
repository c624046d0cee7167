/*
 * Wraps one inflated child row of an expandable list. The factory either inflates a new row and
 * stores the holder in the row's tag, or reads the holder back from a recycled row's tag and
 * updates its group and child positions. Subviews found by id are cached per row.
 */
package com.yd.anface.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseChildViewHolder {

    private Context mContext;
    private View mContentView;
    public int mGroupPosition, mChildPosition;
    private SparseArray<View> views;

    private BaseChildViewHolder(Context context, int layoutId, ViewGroup parent, int groupPosition, int childPosition) {
        mContext = context;
        mContentView = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
        mContentView.setTag(this);
        mGroupPosition = groupPosition;
        mChildPosition = childPosition;
        views = new SparseArray<View>();
    }

    public static BaseChildViewHolder getViewHolder(Context context, View convertView, ViewGroup parent, int layoutId, int groupPosition, int childPosition) {
        if (convertView == null) {
            return new BaseChildViewHolder(context, layoutId, parent, groupPosition, childPosition);
        }
        // A non-null convertView must be a row built by this class, because its tag is cast to
        // this type.
        BaseChildViewHolder holder = (BaseChildViewHolder) convertView.getTag();
        holder.mGroupPosition = groupPosition;
        holder.mChildPosition = childPosition;
        return holder;

    }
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
