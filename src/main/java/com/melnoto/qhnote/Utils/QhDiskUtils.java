/*
 * Reports storage facts from android.os: whether external storage is mounted, and the total byte
 * size of the data directory's filesystem.
 */
package com.melnoto.qhnote.Utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class QhDiskUtils {
    public static boolean hasSdcard()
    {
        String state = Environment.getExternalStorageState();
        if(state.equals(android.os.Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }

    public static long getEnvironmentSize()
    {
        File file  =Environment.getDataDirectory();
        String  path=file.getPath();
        StatFs stat= new StatFs(path);
        long blocksize= stat.getBlockSize();
        long blocks= stat.getBlockCount();
        // Total, not free, space, computed in long: for example 4096 × 1,000,000 blocks gives
        // 4,096,000,000 bytes.
        long allfilesize=blocksize*blocks;
        return allfilesize;
    }
}
