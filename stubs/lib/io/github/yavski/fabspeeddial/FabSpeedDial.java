// Stand-in for FabSpeedDial (io.github.yavski:fab-speed-dial): a FloatingActionButton that shows its fabMenu in a PopupMenu.
package io.github.yavski.fabspeeddial;

import android.content.Context;
import android.support.design.internal.NavigationMenu;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.SupportMenuInflater;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

public class FabSpeedDial extends FrameLayout {
    public interface MenuListener {
        boolean onPrepareMenu(NavigationMenu navigationMenu);

        boolean onMenuItemSelected(MenuItem menuItem);

        void onMenuClosed();
    }

    private final int mMenuRes;
    private final FloatingActionButton mFab;
    private MenuListener mMenuListener;

    public FabSpeedDial(Context context) {
        this(context, null);
    }

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        int menuRes = 0;
        // Only fabMenu is read here; the library also reads attributes such as fabGravity and
        // fabDrawable, which this stub ignores, always placing a plus icon at the bottom end.
        if (attrs != null) {
            // app:fabMenu="@menu/..." as in the library's layouts
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("fabMenu".equals(attrs.getAttributeName(i))) {
                    menuRes = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
        mMenuRes = menuRes;
        mFab = new FloatingActionButton(context);
        mFab.setImageResource(android.R.drawable.ic_input_add);
        mFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });
        addView(mFab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
    }

    public void setMenuListener(MenuListener listener) {
        mMenuListener = listener;
    }

    public void openMenu() {
        final NavigationMenu navigationMenu = new NavigationMenu(getContext());
        if (mMenuRes != 0) {
            new SupportMenuInflater(getContext()).inflate(mMenuRes, navigationMenu);
        }
        if (mMenuListener != null && !mMenuListener.onPrepareMenu(navigationMenu)) {
            return;
        }
        // The items show in a PopupMenu anchored to the button, unlike the library, which opens
        // them as mini buttons with labels beside it.
        PopupMenu popup = new PopupMenu(getContext(), mFab);
        for (int i = 0; i < navigationMenu.size(); i++) {
            MenuItem item = navigationMenu.getItem(i);
            if (item.isVisible()) {
                popup.getMenu().add(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle())
                        .setIcon(item.getIcon());
            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return mMenuListener != null
                        && mMenuListener.onMenuItemSelected(navigationMenu.findItem(item.getItemId()));
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (mMenuListener != null) {
                    mMenuListener.onMenuClosed();
                }
            }
        });
        popup.show();
    }
}
