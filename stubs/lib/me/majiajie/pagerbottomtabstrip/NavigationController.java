// Stand-in for PagerBottomTabStrip 2.x (me.majiajie:pager-bottom-tab-strip): NavigationController, selects a tab and notifies.
package me.majiajie.pagerbottomtabstrip;

import java.util.ArrayList;
import java.util.List;

import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectedListener;

public class NavigationController {
    private final PageNavigationView mView;
    private final List<OnTabItemSelectedListener> mListeners = new ArrayList<>();
    private int mSelected = 0;

    NavigationController(PageNavigationView view) {
        mView = view;
    }

    public void addTabItemSelectedListener(OnTabItemSelectedListener listener) {
        mListeners.add(listener);
    }

    public void setSelect(int index) {
        int old = mSelected;
        mSelected = index;
        mView.showSelected(index);
        for (OnTabItemSelectedListener listener : new ArrayList<>(mListeners)) {
            if (old == index) {
                listener.onRepeat(index);
            } else {
                listener.onSelected(index, old);
            }
        }
    }

    public void setHasMessage(int index, boolean hasMessage) {
        mView.showMessage(index, hasMessage);
    }
}
