/*
 * Base activity that subclasses extend to get edge swipe-to-close, closing on a logout broadcast,
 * a shared back policy, font scale pinned to 1, and toast helpers. onCreate sets up swiping and
 * then calls InitBase, which reads the url, title and id extras and registers the receiver;
 * onDestroy unregisters it and releases the swipe helper. The toolbar home button and the system
 * back key both ask the subclass's OnGoBack first and close or go back only when it returns false.
 */
package com.melnoto.qhnote.Control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import com.jude.swipbackhelper.SwipeBackHelper;
import com.melnoto.qhnote.Common.QhCommonConst;

//所有应用基类,处理后退等通用功能
public abstract class QhAppActivityBase extends AppCompatActivity {
    /**
     * Created in InitBase and unregistered in onDestroy, so it lives for the whole activity; any
     * broadcast with the logout action finishes this activity.
     */
    private BroadcastReceiver FBroadcastReceiver;

    protected String FAppUrl = null;
    protected String FTitle = null;
    protected int FAppId = 0;

    protected void InitBase() {
        //起始页面
        FAppUrl = getIntent().getStringExtra("url");
        FTitle = getIntent().getStringExtra("title");
        FAppId = getIntent().getIntExtra("id", 0);

        //接收系统消息广播
        IntentFilter FItentFilter = new IntentFilter(QhCommonConst.FEvent_LogOut);
        FBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        this.registerReceiver(FBroadcastReceiver, FItentFilter);
    }

    //防止用户调大了字号导致的UI问题,手动重置字号
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Any scale other than 1 resets the whole configuration to defaults on this Resources
        // object, so later calls find fontScale 1 and skip the update.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults(); // 设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    //处理系统退出广播
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only when InitBase never ran; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        if (FBroadcastReceiver != null)
            this.unregisterReceiver(FBroadcastReceiver);

        SwipeBackHelper.onDestroy(this);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calls getResources to reset the scale before the framework applies the change.
        if (newConfig.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    //----------------------------------------------------------------------------------------------
    //处理两个后退按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the SwipeBackHelper calls where they are: onCreate and the settings chain here,
        // onPostCreate in onPostCreate, onDestroy in onDestroy.
        SwipeBackHelper.onCreate(this);
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(true)//设置是否为边缘滑动退出
                .setSwipeEdge(300)//设置越界救回速度
                .setSwipeEdgePercent(0.2f)//设置拉动多少后触发退出Activity事件
                .setSwipeSensitivity(0.5f)//设置触发view滑动百分比
                .setClosePercent(0.8f)//设置触发页面滑动百分比
                .setSwipeRelateEnable(false)//设置是否仅仅跟踪左边
                .setSwipeRelateOffset(500)//right tracking width
                .setDisallowInterceptTouchEvent(false);//是否需要阴影

        // InitBase runs last, after the swipe page is set up, so the receiver is registered once
        // the activity itself is created.
        InitBase();
    }

    //滑动返回的后续初始化
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar){
        super.setSupportActionBar(toolbar);
        // Runs SetupActionBar each time a toolbar is attached, so the up arrow and back state
        // follow every toolbar change.
        SetupActionBar();
    }

    protected void SetupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(0f);
        }
        RefreshBackKeyState();
    }

    protected void RefreshBackKeyState() {
        // Passes CanGoBack's answer to the overload; its base body is empty, so the answer only
        // takes effect where a subclass overrides it.
        RefreshBackKeyState(CanGoBack());
    }

    //固定由系统处理后退，此处不做处理
    protected void RefreshBackKeyState(boolean is_can_go_back) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // OnGoBack returning true means the subclass handled it, so the activity stays;
                // the event is consumed either way by returning true.
                if (!OnGoBack())
                    finish();//默认的toolbar返回键处理
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //什么时候可以返回前一页
    abstract protected boolean CanGoBack();

    //如何返回前一页，返回true表示已自行处理。
    abstract protected boolean OnGoBack();

    @Override
    public void onBackPressed() {
        // Same policy as the home button, but falls back to the system default instead of a direct
        // finish.
        if (!OnGoBack())//支持后退键
            super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------
    //基础公共函数

    //显示屏幕底部的Toast提示信息
    protected void ShowToastAtBottom(int msg_id) {
        Toast toast = Toast.makeText(this, msg_id, Toast.LENGTH_SHORT);

        // Sits 30 pixels above the bottom edge; the centered variants use no offset.
        toast.setGravity(Gravity.BOTTOM, 0, 30);
        toast.show();
    }

    protected void ShowToastAtBottom(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.BOTTOM, 0, 30);
        toast.show();
    }

    //显示屏幕Toast提示信息
    protected void ShowToastAtCenter(int msg_id) {
        Toast toast = Toast.makeText(this, msg_id, Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    protected void ShowToastAtCenter(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


}
