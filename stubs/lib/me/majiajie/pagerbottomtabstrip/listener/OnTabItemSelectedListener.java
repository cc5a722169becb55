// Stand-in for PagerBottomTabStrip 2.x (me.majiajie:pager-bottom-tab-strip): OnTabItemSelectedListener.
package me.majiajie.pagerbottomtabstrip.listener;

public interface OnTabItemSelectedListener {
    void onSelected(int index, int old);

    void onRepeat(int index);
}
