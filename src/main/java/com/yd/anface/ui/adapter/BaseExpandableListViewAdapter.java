/*
 * Base for two-level list adapters. The constructor reads layout ids from the subclass's
 * GroupResId and ChildResId annotations. Counts and items come from the subclass's group list and
 * its per-group child lists. getGroupView and getChildView reuse or inflate rows through the two
 * holder types, then call convertGroup or convertChild to bind data. The view types from
 * getGroupType and getChildType index into the matching id array.
 */
package com.yd.anface.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.List;

public abstract class BaseExpandableListViewAdapter<T, U> extends BaseExpandableListAdapter {

    private Context mContext;
    private int[] groupResId, childResId;

    public BaseExpandableListViewAdapter(Context context) {
        mContext = context;
        // getClass returns the concrete subclass, so the annotations are read from whichever
        // adapter extends this one; a missing annotation leaves an empty array.
        Class clazz = this.getClass();
        if (clazz.isAnnotationPresent(GroupResId.class)) {
            GroupResId groupAnno = (GroupResId) clazz.getAnnotation(GroupResId.class);
            groupResId = groupAnno.value();
        } else {
            groupResId = new int[0];
        }

        if (clazz.isAnnotationPresent(ChildResId.class)) {
            ChildResId childAnno = (ChildResId) clazz.getAnnotation(ChildResId.class);
            childResId = childAnno.value();
        } else {
            childResId = new int[0];
        }
    }

    @Override
    public int getGroupCount() {
        return getGroupSource().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getChildSourceForGroup(groupPosition).size();
    }

    @Override
    public T getGroup(int groupPosition) {
        return getGroupSource().get(groupPosition);
    }

    @Override
    public U getChild(int groupPosition, int childPosition) {
        return getChildSourceForGroup(groupPosition).get(childPosition);
    }

    /**
     * Every group and child id is 0 and hasStableIds reports false, so these ids do not identify
     * items.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * 由类注解获取分组数据的View
     *
     * @param groupPosition 父列表中的序号
     * @param isExpanded    是否展开
     * @param convertView   ConvertView
     * @param parent        成员父容器
     * @return groupView
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // With a single group type, which is the BaseExpandableListAdapter default, the first id
        // is used, so GroupResId must list at least one. Otherwise the type picks the id:
        // getGroupType returning 1 uses groupResId[1], so the array needs an entry for every type.
        if (getGroupTypeCount() == 1) {
            BaseViewHolder holder = BaseViewHolder.getViewHolder(mContext, convertView, parent, groupResId[0], groupPosition);
            convertGroup(holder, getGroup(groupPosition), isExpanded, getGroupType(groupPosition));
            return holder.getContentView();
        }
        BaseViewHolder holder = BaseViewHolder.getViewHolder(mContext, convertView, parent, groupResId[getGroupType(groupPosition)], groupPosition);
        convertGroup(holder, getGroup(groupPosition), isExpanded, getGroupType(groupPosition));
        return holder.getContentView();
    }

    /**
     * 由类注解获取子数据的View
     *
     * @param groupPosition 父列表中的序号
     * @param childPosition 子列表中的序号
     * @param isLastChild   是否为最后一个子项
     * @param convertView   ConvertView
     * @param parent        成员父容器
     * @return childView
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Children use the same rule: childResId[0] when there is a single child type, otherwise
        // the entry at getChildType. A type of 2 therefore needs at least three ids.
        if (getChildTypeCount() == 1) {
            BaseChildViewHolder holder = BaseChildViewHolder.getViewHolder(mContext, convertView, parent, childResId[0], groupPosition, childPosition);
            convertChild(holder, getChild(groupPosition, childPosition), isLastChild, getChildType(groupPosition, childPosition));
            return holder.getContentView();
        }
        BaseChildViewHolder holder = BaseChildViewHolder.getViewHolder(mContext, convertView, parent, childResId[getChildType(groupPosition, childPosition)], groupPosition, childPosition);
        convertChild(holder, getChild(groupPosition, childPosition), isLastChild, getChildType(groupPosition, childPosition));
        return holder.getContentView();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * This list is read again on every count and item lookup, so changes to it show once
     * notifyDataSetChanged is called.
     */
    public abstract List<T> getGroupSource();

    /**
     * getChildrenCount and getChild both call this with the group position, so it must return a
     * non-null list for every valid group.
     */
    public abstract List<U> getChildSourceForGroup(int groupPosition);


    public abstract void convertGroup(BaseViewHolder holder, T group, boolean isExpanded, int viewType);

    public abstract void convertChild(BaseChildViewHolder holder, U child, boolean isLastChild, int viewType);
}
