// Stand-in for the unidentified runtime-permission helper library behind com.d.a: one permission request on ActivityCompat.
package com.d.a.c;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.d.a.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequest {
    private final Activity mActivity;
    private String[] mPermissions = new String[0];
    private int mRequestCode;
    private boolean mRationale;
    private PermissionListener mListener;

    public PermissionRequest(Activity activity) {
        mActivity = activity;
    }

    /** When set, a denial the system asks to explain goes to permissionRationale. */
    public PermissionRequest rationale(boolean rationale) {
        mRationale = rationale;
        return this;
    }

    public PermissionRequest permissions(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public PermissionRequest requestCodes(int... requestCodes) {
        mRequestCode = requestCodes.length > 0 ? requestCodes[0] : 0;
        return this;
    }

    public PermissionRequest listener(PermissionListener listener) {
        mListener = listener;
        return this;
    }

    public void request() {
        List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (mListener != null) {
                mListener.permissionGranted(mRequestCode);
            }
            return;
        }
        PermissionManager.register(mRequestCode, this);
        ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[0]), mRequestCode);
    }

    public void onResult(int[] grantResults) {
        if (mListener == null) {
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (mRationale && i < mPermissions.length
                        && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[i])) {
                    mListener.permissionRationale(mRequestCode);
                } else {
                    mListener.permissionDenied(mRequestCode);
                }
                return;
            }
        }
        mListener.permissionGranted(mRequestCode);
    }
}
