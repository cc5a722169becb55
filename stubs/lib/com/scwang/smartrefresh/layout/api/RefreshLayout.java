// Stand-in for SmartRefreshLayout 1.0.x (com.scwang.smartrefresh:SmartRefreshLayout): the RefreshLayout interface.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;

public interface RefreshLayout {
    RefreshLayout finishRefresh();
    RefreshLayout finishLoadmore();
    RefreshLayout setOnMultiPurposeListener(OnMultiPurposeListener listener);
}
