// Stand-in for SwipeBackHelper 3.x (com.jude:swipebackhelper): no swipe gesture, keeps one SwipeBackPage per activity.
package com.jude.swipbackhelper;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class SwipeBackHelper {
    private static final Map<Activity, SwipeBackPage> sPages = new HashMap<>();

    public static void onCreate(Activity activity) {
        getCurrentPage(activity);
    }

    /**
     * Empty here, while the library attaches its swipe layout to the window at this point.
     */
    public static void onPostCreate(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
        sPages.remove(activity);
    }

    public static SwipeBackPage getCurrentPage(Activity activity) {
        SwipeBackPage page = sPages.get(activity);
        if (page == null) {
            page = new SwipeBackPage();
            sPages.put(activity, page);
        }
        return page;
    }
}
