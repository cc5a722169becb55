package com.talrara.hqcommon;

import android.content.Intent;
import android.os.Bundle;

/**
 * 承载一个已安装应用的界面，启动参数由 HqAppLauncher.RunApp 写入。
 */
public abstract class HqAppActivity extends HqBaseActivity {
    protected String FServerUrl = null;
    protected String FApiKey = null;
    protected String FAppIdentify = null;

    public String getFServerUrl() {
        return FServerUrl;
    }

    public String getFApiKey() {
        return FApiKey;
    }

    public String getFAppIdentify() {
        return FAppIdentify;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before the base onCreate, so SetContentView and SetupActivity already see them.
        Intent intent = getIntent();
        FServerUrl = intent.getStringExtra("url");
        FApiKey = intent.getStringExtra("apikey");
        // A screen an app opens for itself (a history list) is started without it.
        FAppIdentify = intent.hasExtra("appidentify") ? intent.getStringExtra("appidentify") : "";

        super.onCreate(savedInstanceState);
    }
}
