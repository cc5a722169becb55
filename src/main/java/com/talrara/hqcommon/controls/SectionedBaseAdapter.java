/*
 * Flattens a list of sections into one run of adapter positions. Section i takes one header row
 * followed by getCountForSection(i) item rows, so it spans that count plus one positions.
 * Subclasses supply the counts, items, ids and the two kinds of views. getSectionForPosition and
 * getPositionInSectionForPosition map a flat position back to a section and an index by walking
 * the sections from the start. getItem, getItemId, getItemViewType and getView all go through that
 * mapping, so each call walks the sections again.
 */
package com.talrara.hqcommon.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list of sections, each shown as a header row followed by its item rows.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {
    /**
     * View type ids must lie in 0..getViewTypeCount()-1, so these two values pair with the count
     * of 2 returned below.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        // Each section adds its items plus one header row; sections of 2 and 0 items give 3 + 1 =
        // 4 positions, so an empty section still shows its header.
        for (int i = 0; i < getSectionCount(); i++)
            count += getCountForSection(i) + 1;
        return count;
    }

    /**
     * Returns the section of a list position; the header row counts as part of its section.
     */
    public int getSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            // end is one past the section's last row; with sections of 2 and 3 items, section 0
            // covers 0..2 and section 1 covers 3..6, and position 7 or later falls through to -1.
            int end = start + getCountForSection(i) + 1;
            if (position < end)
                return i;
            start = end;
        }
        return -1;
    }

    /**
     * Returns the item index inside its section, or -1 for a header row.
     */
    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            // The header sits at start, so it maps to -1 and items count from 0; position 4 in the
            // example above gives 4 - 3 - 1 = 0.
            if (position < end)
                return position - start - 1;
            start = end;
        }
        return -1;
    }

    public boolean isSectionHeader(int position) {
        // A position past the last section also gets -1 from the lookup, so it counts as a header
        // here too.
        return getPositionInSectionForPosition(position) == -1;
    }

    @Override
    public Object getItem(int position) {
        if (isSectionHeader(position))
            return null;
        return getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public long getItemId(int position) {
        if (isSectionHeader(position))
            return -1;
        return getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        if (isSectionHeader(position))
            return getSectionHeaderView(section, convertView, parent);
        return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
    }
}
