/*
 * Callback contract for an app view: it reports a click together with the clicked view, a
 * selection, and a mode toggle.
 */
package com.talrara.heqia.ui.controls;

import android.view.View;

import com.talrara.heqia.base.HqUserApp;

public interface IHqAppViewEvent {
    void OnAppClicked(View view, HqUserApp hqUserApp);

    void OnAppSelected(HqUserApp hqUserApp);

    void OnModeChanged(boolean enabled);
}
