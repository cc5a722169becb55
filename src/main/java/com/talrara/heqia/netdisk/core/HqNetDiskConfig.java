/*
 * Holds the network-disk settings behind a static Companion. Its one call returns the Download
 * folder under external storage, creating that folder first when it does not exist.
 */
package com.talrara.heqia.netdisk.core;

import android.os.Environment;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.File;

//网盘组件相关配置参数
public final class HqNetDiskConfig
{

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        //获取程序下载目录
        public final String GetDownloadPath() {
            String path = Environment.getExternalStorageDirectory() + "/Download";
            File downloadPathDir = new File(path);
            if (!downloadPathDir.exists()) {
                // mkdirs also creates any missing parent folders. Its result is not checked, so
                // the path is returned even if creation fails.
                new File(path).mkdirs();
            }
            return path;
        }

    }

    public static final HqNetDiskConfig.Companion Companion = new HqNetDiskConfig.Companion(null);

}
