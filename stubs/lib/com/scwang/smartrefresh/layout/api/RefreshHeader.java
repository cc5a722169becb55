// Stand-in for SmartRefreshLayout 1.0.x (com.scwang.smartrefresh:SmartRefreshLayout): the RefreshHeader interface.
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader {
}
