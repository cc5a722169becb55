/*
 * Supplies a do-nothing body for each callback of the IHqBleListener binder stub. An instance can
 * be registered as a listener as it is, and a subclass can override only the events it needs.
 */
package com.melnoto.qhnote.Base;

import com.talrara.ble.IHqBleListener;

public class QhBleListener extends IHqBleListener.Stub {

    @Override
    public void OnDataReceived(String s, int i) {

    }

    @Override
    public void OnSyncDataError() {

    }

    @Override
    public void OnSyncDataCanceled() {

    }

    @Override
    public void OnSyncDataCompleted(String s) {

    }

    @Override
    public void OnParseDataError(byte b) {

    }

    @Override
    public void OnPenAction(int i) {

    }

    @Override
    public void OnStateChanged(int i) {

    }

    @Override
    public void OnShouldTurnPage() {

    }

    @Override
    public void OnGetCmdResponse(int i, int i1) {

    }

    @Override
    public void OnGetCleanStorageResult(boolean b) {

    }
}
