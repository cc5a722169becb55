/*
 * Lists the pages of a note and adds a top-right toggle that limits the list to marked pages, plus
 * an export toolbar that ClosePopWindow hides before the base panels. The toggle icon shows only
 * outside edit mode and only when the file has a marked page, and it is recomputed on resume and
 * whenever edit mode changes.
 */
package com.melnoto.qhnote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class QhNotePageListActivity extends QhNotePageListBaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView FMenuRight = null;
    private LinearLayout FPnlRight = null;

    /* 初始化事件 */
    private void InitEvent() {
        // 右上角，切换是否只显示已标记的页面
        FPnlRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is ignored if the tap closed a panel or the list is in edit mode;
                // otherwise it flips the filter, swaps the icon and refreshes the adapter.
                if (!ClosePopWindow()) {
                    if (!FIsEditMode) {
                        FIsOnlyShowMarked = !FIsOnlyShowMarked;
                        FMenuRight.setImageResource(
                                FIsOnlyShowMarked ?
                                        R.mipmap.marker_fill_white : R.mipmap.marker_white);
                        RefreshAdapter();
                    }
                }
            }
        });
    }

    @Override
    protected boolean ClosePopWindow() {
        boolean res = false;
        // Only one panel is closed per call: the export toolbar if it is visible, otherwise
        // whatever the base class closes.
        if (FPnlPopExportToolbar.getVisibility() == View.VISIBLE) {
            FPnlPopExportToolbar.setVisibility(View.GONE);
            res = true;
        } else {
            res = super.ClosePopWindow();
        }

        return res;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notepage_list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FPnlRight = findViewById(R.id.pnl_right);
        FMenuRight = findViewById(R.id.iv_right);

        InitEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(FIsEditMode) {
            FMenuRight.setVisibility(View.GONE);
        } else {
            // FNoteFile is read here, so the base class must have loaded it before onResume runs.
            FMenuRight.setVisibility(FNoteFile.HasPageMarked() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 设置为编辑模式
     * @param value 是否编辑模式
     */
    @Override
    public void setEditMode(boolean value) {
        super.setEditMode(value);
        // Kept in step with onResume so the toggle hides in edit mode and reappears afterwards
        // only if a page is marked.
        if(FIsEditMode) {
            FMenuRight.setVisibility(View.GONE);
        } else {
            FMenuRight.setVisibility(FNoteFile.HasPageMarked() ? View.VISIBLE : View.GONE);
        }
    }
}
