/*
 * Android broadcast receiver; the system calls its onReceive on the main thread for each matching
 * intent.
 */
package com.talrara.heqia.msgcenter.qhtalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PingAlarmReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
    }
}
