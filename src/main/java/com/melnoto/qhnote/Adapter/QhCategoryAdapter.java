/*
 * Feeds an Android list with category rows, each showing a display name, its count and a
 * highlighted or plain look depending on whether it matches the selected category. Callers fill
 * the list with Add, can order it by name with Sort, then choose a selection with SetSelected.
 * getView reads both the list and the selection, so the selection is set after the list is filled.
 * Clear empties the list and drops the selection together.
 */
package com.melnoto.qhnote.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoto.qhnote.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QhCategoryAdapter extends BaseAdapter {
    /**
     * Text inside a category name that getView swaps for FAllCategoryText when showing the row.
     */
    private String FAllCategoryId = "";
    private String FAllCategoryText = "全部";
    private final List<QhCategory> FList = new ArrayList<QhCategory>();
    private QhCategory FSelected = null;
    private Context FContext = null;


    //构造函数
    public QhCategoryAdapter(Context aContext, String aAllId, String aAllText) {
        FAllCategoryId = aAllId;
        FAllCategoryText = aAllText;
        FContext = aContext;
    }

    public void Add(int i, QhCategory category) {
        FList.add(i, category);
    }

    public void Add(QhCategory myCategory) {
        FList.add(myCategory);
    }

    public void Clear() {
        FSelected = null;
        FList.clear();
    }

    /**
     * A null argument falls back to the first item, but only when the list has items; on an empty
     * list the selection stays null.
     */
    public void SetSelected(QhCategory aSelected) {
        if ((aSelected == null) && (FList.size() > 0)) {
            FSelected = FList.get(0);
        } else {
            FSelected = aSelected;
        }
    }

    /**
     * Orders items by name through QhCategory.compareTo, using case-sensitive String ordering.
     */
    public void Sort() {
        Collections.sort(FList);
    }

    @Override
    public int getCount() {
        return FList.size();
    }

    @Override
    public QhCategory getItem(int i) {
        return FList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift whenever Sort or the indexed Add reorders
        // items.
        return i;
    }

    public QhCategory getSelected() {
        return FSelected;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View categoryItemView = view;
        CategoryViewHolder holder = null;

        QhCategory category = FList.get(i);

        if (category == null) {
            return null;
        }

        // Fresh views are inflated and their child lookups cached in a holder kept in the tag;
        // recycled views reuse that holder.
        if (categoryItemView == null) {
            holder = new CategoryViewHolder();
            categoryItemView = View.inflate(FContext, R.layout.item_category, null);
            holder.TvText = (TextView) categoryItemView.findViewById(R.id.tv_text);
            holder.IvIcon = (ImageView) categoryItemView.findViewById(R.id.iv_icon);
            categoryItemView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) categoryItemView.getTag();
        }

        // Every occurrence is replaced; with id "all" and text "Everything", a category "all" with
        // count 12 shows "Everything ( 12 )".
        String categoryName = category.getName().replace(FAllCategoryId, FAllCategoryText);
        int count = category.getCount();

        holder.TvText.setText(String.format("%s ( %s )", categoryName, count));

        // Matching is by name, not by object, so two items with the same name are both
        // highlighted.
        if (FSelected.getName().equals(category.getName())) {
            holder.TvText.setTextColor(FContext.getResources().getColor(R.color.highlight));
            holder.IvIcon.setImageResource(R.mipmap.round_active);
        } else {
            holder.TvText.setTextColor(FContext.getResources().getColor(R.color.darkgray));
            holder.IvIcon.setImageResource(R.mipmap.round_normal);
        }

        return categoryItemView;
    }

    public static class QhCategory implements Comparable {
        private String name;
        private int count;

        public QhCategory(String name, int count) {
            this.name = name;
            this.count = count;
        }

        @Override
        public int compareTo(Object other) {
            QhCategory me = this;
            QhCategory she = (QhCategory) other;
            // Only names are compared; counts play no part in the order.
            return me.getName().compareTo(she.getName());
        }

        public int getCount() {
            return count;
        }

        public String getName() {
            return name;
        }

        public void setCount(int aValue) {
            count = aValue;
        }

        public void setName(String aValue) {
            name = aValue;
        }
    }

    public static class CategoryViewHolder {
        public TextView TvText;

        public ImageView IvIcon;
    }
}
