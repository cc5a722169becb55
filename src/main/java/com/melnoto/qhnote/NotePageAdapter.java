/*
 * Feeds a list of note pages to an AdapterView, drawing each as a thumbnail with a marker and, in
 * edit mode, a check image. Callers fill it with SetList or Add and then set the edit mode and
 * select state, which getView reads on every draw. A page with an empty guid is drawn as an add
 * tile. FListSelected is shared state: row clicks toggle it, setSelectState(ALL) fills it, and
 * getView adds to it or clears it while ALL or NONE holds.
 */
package com.melnoto.qhnote;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melnoto.qhnote.Bean.QhNotePage;

import java.util.ArrayList;
import java.util.List;

/**
 * 笔记页面列表适配器
 */
public class NotePageAdapter extends BaseAdapter {
    Context FContext = null;
    List<QhNotePage> FList = new ArrayList<>();     // 此笔记下全部文件
    List<QhNotePage> FListSelected = new ArrayList<>(); // 此笔记下选中的文件
    boolean FIsEditMode = false;   // 是否是编辑状态（会影响文件列表显示，编辑状态有点选框，非编辑状态则无）

    /**
     * Starts null, so getView forces neither ALL nor NONE until setSelectState is called.
     */
    EnumSelectState FSelectState;   // 选择状态

    public NotePageAdapter(Context context) {
        FContext = context;
    }

    public void Clear() {
        FListSelected.clear();
        FList.clear();
    }

    public void Add(QhNotePage notePage) {
        FList.add(notePage);
    }

    /**
     * Replaces the pages but leaves FListSelected as it is; Clear empties both lists.
     */
    public void SetList(List<QhNotePage> notePageList) {
        FList.clear();
        for (QhNotePage notepage : notePageList) {
            Add(notepage);
        }
    }

    /**
     * Returns the live list, not a copy, so later toggles and redraws change what the caller
     * holds.
     */
    public List<QhNotePage> GetSelected() {
        return FListSelected;
    }

    public void ClearSelected() {
        FListSelected.clear();
    }

    public void ToggleSelected(QhNotePage notePage) {
        // Membership goes through equals via List.contains, so a second call with the same page
        // undoes the first.
        if (FListSelected.contains(notePage)) {
            FListSelected.remove(notePage);
        } else {
            FListSelected.add(notePage);
        }
    }

    public void setEditMode(boolean isEdit) {
        FIsEditMode = isEdit;
    }

    public void setSelectState(EnumSelectState selectState) {
        FSelectState = selectState;
        // Only ALL acts here: with pages A and B plus an add tile, A and B get added. NONE and
        // FREE just store the state, and NONE empties the selection when getView next draws a row.
        if (selectState == EnumSelectState.ALL) {
            for (QhNotePage notePage : FList) {
                if (notePage != null && notePage.getGuid().length() != 0 && !FListSelected.contains(notePage)) {
                    FListSelected.add(notePage);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return FList.size();
    }

    @Override
    public QhNotePage getItem(int position) {
        return FList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        final QhNotePage notePage = FList.get(position);
        if (notePage == null) {
            return null;
        }

        // Only fresh rows are inflated. A recycled convertView already carries its holder as its
        // tag, which is read back below.
        if (convertView == null) {
            NotePageViewHolder holder = new NotePageViewHolder();
            v = View.inflate(FContext, R.layout.item_notepage, null);
            holder.PnlContainer = (FrameLayout) v.findViewById(R.id.frame_main);
            holder.IvMarker = (ImageView) v.findViewById(R.id.iv_marker);
            holder.IvSelect = (ImageView) v.findViewById(R.id.iv_select);
            holder.IvAdd = (ImageView) v.findViewById(R.id.iv_add);
            v.setTag(holder);
        } else {
            v = convertView;
        }

        NotePageViewHolder holder = (NotePageViewHolder) v.getTag();

        // An empty guid marks the add tile: only the add icon shows, over white, with no
        // thumbnail, marker or check.
        if (notePage.getGuid().length() == 0) {
            holder.IvMarker.setVisibility(View.GONE);
            holder.IvSelect.setVisibility(View.GONE);
            holder.IvAdd.setVisibility(View.VISIBLE);
            holder.PnlContainer.setBackgroundColor(Color.WHITE);

        } else {
            holder.IvMarker.setVisibility(View.VISIBLE);
            holder.IvSelect.setVisibility(FIsEditMode ? View.VISIBLE : View.GONE);
            holder.IvAdd.setVisibility(View.GONE);

            // 设置页面预览图
            Drawable d = new BitmapDrawable(FContext.getResources(), notePage.getThumbnail());
            holder.PnlContainer.setBackground(d);

            // 设置页面标记
            holder.IvMarker.setBackgroundResource(notePage.getIsMarked() ? R.mipmap.marker_red : 0);

            // 选中状态
            holder.IvSelect.setTag(notePage);
            holder.IvSelect.setImageResource(FListSelected.contains(notePage) ? R.mipmap.note_select01 : R.mipmap.note_select00);
            //点击勾选
            holder.IvSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A manual toggle drops ALL or NONE, so the next redraw keeps per-page images
                    // instead of forcing every row.
                    FSelectState = EnumSelectState.FREE;
                    QhNotePage iNodePage = (QhNotePage)v.getTag();
                    ToggleSelected(iNodePage);
                    ((ImageView) v).setImageResource(FListSelected.contains(iNodePage) ? R.mipmap.note_select01 : R.mipmap.note_select00);

                }
            });
        }

        // Runs after the per-page image is set, so ALL or NONE wins. ALL also adds each drawn
        // page other than the add tile, and NONE clears the whole selection on every row drawn.
        if (FSelectState==EnumSelectState.ALL){
            //全选按钮
            holder.IvSelect.setImageResource(R.mipmap.note_select01);
            if (notePage.getGuid().length() != 0 && !FListSelected.contains(notePage)){
                FListSelected.add(notePage);
            }
        }else if (FSelectState==EnumSelectState.NONE){
            //全不选按钮
            holder.IvSelect.setImageResource(R.mipmap.note_select00);
            FListSelected.clear();
        }

        return v;
    }
}
