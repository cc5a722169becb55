// Stand-in for PagerBottomTabStrip 2.x (me.majiajie:pager-bottom-tab-strip): PageNavigationView, a row of tab buttons.
package me.majiajie.pagerbottomtabstrip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PageNavigationView extends LinearLayout {
    private static final int SELECTED_COLOR = 0xFF009688;
    private static final int NORMAL_COLOR = 0x56000000;

    public PageNavigationView(Context context) {
        this(context, null);
    }

    public PageNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialBuilder material() {
        return new MaterialBuilder();
    }

    public class MaterialBuilder {
        MaterialBuilder() {
        }

        public MaterialBuilder addItem(int drawable, String title) {
            // Each tab is a plain TextView with its icon above the title, unlike the library,
            // which builds its own material item views.
            TextView tab = new TextView(getContext());
            tab.setText(title);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(NORMAL_COLOR);
            tab.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            return this;
        }

        public NavigationController build() {
            final NavigationController controller = new NavigationController(PageNavigationView.this);
            for (int i = 0; i < getChildCount(); i++) {
                final int index = i;
                getChildAt(i).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.setSelect(index);
                    }
                });
            }
            showSelected(0);
            return controller;
        }
    }

    void showSelected(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == index);
            tab.setTextColor(i == index ? SELECTED_COLOR : NORMAL_COLOR);
        }
    }

    void showMessage(int index, boolean hasMessage) {
        TextView tab = (TextView) getChildAt(index);
        Drawable[] drawables = tab.getCompoundDrawables();
        Drawable dot = null;
        if (hasMessage) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.RED);
            int size = (int) (8 * getResources().getDisplayMetrics().density);
            circle.setSize(size, size);
            dot = circle;
        }
        tab.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], dot, drawables[3]);
    }
}
