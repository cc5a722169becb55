// Stand-in for the unidentified runtime-permission helper library behind com.d.a: its result listener.
package com.d.a.c;

public interface PermissionListener {
    void permissionGranted(int requestCode);

    void permissionDenied(int requestCode);

    void permissionRationale(int requestCode);
}
