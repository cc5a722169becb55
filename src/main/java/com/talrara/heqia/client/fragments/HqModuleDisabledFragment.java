/*
 * Shows the fragment_module_disabled layout with no behaviour of its own: the permission and
 * control-setup hooks only check their arguments, and back presses are not handled.
 */
package com.talrara.heqia.client.fragments;

import android.view.View;

import com.talrara.heqia.client.R;
import com.talrara.hqcommon.HqBaseFragmentV4;

import kotlin.jvm.internal.Intrinsics;

public final class HqModuleDisabledFragment extends HqBaseFragmentV4 {
    public void OnPermissionGranted(String permission) {
        Intrinsics.checkParameterIsNotNull(permission, "permission");
    }

    public void InitControls(View view) {
        Intrinsics.checkParameterIsNotNull(view, "view");
    }

    public boolean OnBackKeyPressed() {
        // Returns false, reporting the back press as not handled here.
        return false;
    }

    public int getViewResourceId() {
        return R.layout.fragment_module_disabled;
    }

    /**
     * The title must not be null; both constructors turn on the options menu.
     */
    public HqModuleDisabledFragment(String title) {
        super();
        Intrinsics.checkParameterIsNotNull(title, "title");
        this.setTitle(title);
        this.setHasOptionsMenu(true);
    }

    public HqModuleDisabledFragment() {
        super();
        this.setHasOptionsMenu(true);
    }
}
