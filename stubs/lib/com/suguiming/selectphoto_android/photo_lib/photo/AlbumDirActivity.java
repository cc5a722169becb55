// Stand-in for the selectphoto_android album picker: returns the chosen image paths as the "result" string list, taken from the intent extra "result" or the system property "selectphoto.result" (paths joined by File.pathSeparator).
package com.suguiming.selectphoto_android.photo_lib.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class AlbumDirActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> paths = getIntent().getStringArrayListExtra("result");
        String given = System.getProperty("selectphoto.result");
        if (paths == null && !TextUtils.isEmpty(given)) {
            paths = new ArrayList<>(Arrays.asList(given.split(File.pathSeparator)));
        }
        if (paths == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putStringArrayListExtra("result", paths);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
