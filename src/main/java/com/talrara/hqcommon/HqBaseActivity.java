/*
 * Base activity whose onCreate fixes the setup order: the subclass sets its layout in
 * SetContentView, then SetupActivity runs, which by default colours the status bar. SetupActionbar
 * turns a toolbar from the layout into the support action bar with an up arrow. Tapping that arrow
 * finishes the activity. FHandler is available to subclasses for posting work.
 */
package com.talrara.hqcommon;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.talrara.heqia.R;

/**
 * 所有界面的基类：onCreate 先调用 SetContentView，再调用 SetupActivity。
 */
public abstract class HqBaseActivity extends AppCompatActivity {
    protected Toolbar FToolBar = null;

    /**
     * Created on the UI thread with the activity, so posts run there.
     */
    public final Handler FHandler = new Handler();

    public Handler getFHandler() {
        return FHandler;
    }

    /**
     * 初始化Android 5.0 MaterialDesign 状态栏样式
     */
    protected void InitMaterialStatusBar() {
        // Uses the app's primary colour.
        InitMaterialStatusBar(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    protected void InitMaterialStatusBar(int color) {
        // Below Android 5.0 the status bar colour cannot be set, so nothing changes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor takes effect only when the translucent flag is cleared and the
            // window draws the system bar backgrounds.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }

    protected abstract void SetContentView();

    /**
     * 设置 Actionbar
     */
    protected void SetupActionbar(int toolbarId) {
        // Call this after SetContentView. The layout must contain a toolbar with this id,
        // otherwise getSupportActionBar returns null and the next calls fail.
        FToolBar = (Toolbar) findViewById(toolbarId);
        setSupportActionBar(FToolBar);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        // The title is hidden, so screens show their own.
        bar.setDisplayShowTitleEnabled(false);
    }

    protected void SetupActivity() {
        InitMaterialStatusBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout comes first, so that SetupActivity and its overrides can find views.
        SetContentView();
        SetupActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes with the exit transition, and the base result is still returned.
        if (item.getItemId() == android.R.id.home)
            supportFinishAfterTransition();

        return super.onOptionsItemSelected(item);
    }
}
