/*
 * Base fragment that inflates the layout named by getViewResourceId, keeps it as FRootView and
 * hands it to InitControls before returning it. A handler set through setOnFragmentAttached runs
 * once the view exists. The title set here is given to a toolbar passed to InitToolBar and is also
 * the page title in HqViewPagerAdapter. Subclasses must also answer back presses and permission
 * grants.
 */
package com.talrara.hqcommon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 所有页面的基类：onCreateView 载入 getViewResourceId() 的布局，保存为 FRootView，再调用 InitControls。
 */
public abstract class HqBaseFragmentV4 extends Fragment {
    /**
     * Null until onCreateView runs.
     */
    protected View FRootView = null;
    private String FTitle = "";
    private Toolbar FToolBar = null;
    private Function1<? super HqBaseFragmentV4, Unit> FOnFragmentAttached = null;

    public abstract int getViewResourceId();

    public abstract void InitControls(View view);

    public abstract boolean OnBackKeyPressed();

    public abstract void OnPermissionGranted(String permission);

    /**
     * Called by the hosting activity when this page becomes the current one.
     */
    public void OnActivated() {
    }

    public View getFRootView() {
        return FRootView;
    }

    /**
     * HqViewPagerAdapter reads this as the page title.
     */
    public String getTitle() {
        return FTitle;
    }

    public void setTitle(String title) {
        FTitle = title;
    }

    public Toolbar GetActionBar() {
        return FToolBar;
    }

    public Toolbar getToolBar() {
        return GetActionBar();
    }

    /**
     * The title is copied only at this moment; a later setTitle does not change the toolbar. The
     * toolbar must not be null.
     */
    protected void InitToolBar(Toolbar toolbar) {
        FToolBar = toolbar;
        FToolBar.setTitle(FTitle);
    }

    /**
     * The handler runs once the view exists, so it may use GetActionBar() and the controls.
     */
    public void setOnFragmentAttached(Function1<? super HqBaseFragmentV4, Unit> handler) {
        FOnFragmentAttached = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the view itself.
        FRootView = inflater.inflate(getViewResourceId(), container, false);
        // The controls are set up before the view is returned, so onViewCreated and the attached
        // handler see them ready.
        InitControls(FRootView);
        return FRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The handler runs each time the view is created, including when a fragment's view is
        // rebuilt. A handler set after this point waits for the next creation.
        if (FOnFragmentAttached != null)
            FOnFragmentAttached.invoke(this);
    }
}
