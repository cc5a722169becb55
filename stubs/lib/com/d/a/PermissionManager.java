// Stand-in for the unidentified runtime-permission helper library behind com.d.a: starts requests and routes their results by request code.
package com.d.a;

import android.app.Activity;
import android.util.SparseArray;

import com.d.a.c.PermissionRequest;

public class PermissionManager {
    private static final SparseArray<PermissionRequest> sPending = new SparseArray<>();

    public static PermissionRequest with(Activity activity) {
        return new PermissionRequest(activity);
    }

    public static void register(int requestCode, PermissionRequest request) {
        sPending.put(requestCode, request);
    }

    /** host is the activity or fragment whose onRequestPermissionsResult passes the result on. */
    public static void onRequestPermissionsResult(Object host, int requestCode, int[] grantResults) {
        PermissionRequest request = sPending.get(requestCode);
        if (request != null) {
            sPending.remove(requestCode);
            request.onResult(grantResults);
        }
    }
}
