/*
 * Placeholder for lists: a vertical, centred LinearLayout with a spinner over a text.
 * LoadingStatus decides whether the spinner shows and which of the three texts appears. Each
 * setter stores its value and then calls Refresh, so the view updates right away. It starts in
 * Loading.
 */
package com.talrara.hqcommon.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 列表的载入中、无数据、出错占位视图，常作为适配器的 EmptyView。
 */
public class HqLoadingEmptyView extends LinearLayout {
    /**
     * Loading shows the spinner and the loading text. Empty and Error show only their text.
     */
    public enum HqLoadingStatus {
        Loading,
        Empty,
        Error
    }

    /**
     * Assigning the field directly does not refresh the view; setLoadingStatus does.
     */
    public HqLoadingStatus LoadingStatus = HqLoadingStatus.Loading;
    private String FEmptyContent = "暂无数据";
    private String FLoadingContent = "正在加载...";
    private String FErrorContent = "加载失败";
    private final ProgressBar FProgress;
    private final TextView FText;

    public HqLoadingEmptyView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // By default the view fills its parent. A parent that adds it with its own layout params
        // replaces these.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FProgress = new ProgressBar(context);
        addView(FProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        FText = new TextView(context);
        FText.setGravity(Gravity.CENTER);
        addView(FText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Runs after both children are added, because Refresh touches them.
        Refresh();
    }

    private void Refresh() {
        // The spinner is shown only while Loading; otherwise it is gone and takes no space.
        FProgress.setVisibility(LoadingStatus == HqLoadingStatus.Loading ? View.VISIBLE : View.GONE);
        switch (LoadingStatus) {
            case Loading:
                FText.setText(FLoadingContent);
                break;
            case Empty:
                FText.setText(FEmptyContent);
                break;
            // Covers Error.
            default:
                FText.setText(FErrorContent);
                break;
        }
    }

    public HqLoadingStatus getLoadingStatus() {
        return LoadingStatus;
    }

    public void setLoadingStatus(HqLoadingStatus status) {
        LoadingStatus = status;
        Refresh();
    }

    public String getEmptyContent() {
        return FEmptyContent;
    }

    /**
     * The new text shows only while the status is Empty. In any other status it appears once
     * setLoadingStatus switches to Empty.
     */
    public void setEmptyContent(String content) {
        FEmptyContent = content;
        Refresh();
    }

    public void setLoadingContent(String content) {
        FLoadingContent = content;
        Refresh();
    }
}
