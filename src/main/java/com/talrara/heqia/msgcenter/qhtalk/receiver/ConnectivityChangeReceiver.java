/*
 * Broadcast receiver that, on each intent it receives, asks NetworkUtils.isAvailable whether the
 * network can be used and branches on the answer.
 */
package com.talrara.heqia.msgcenter.qhtalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrara.heqia.msgcenter.qhtalk.utils.NetworkUtils;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (NetworkUtils.isAvailable(context)) {
		}
	}
}
