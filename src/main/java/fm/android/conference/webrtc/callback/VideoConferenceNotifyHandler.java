/*
 * Reports the outcome of a video call as broadcasts that stay inside this app, always for the
 * account pair given at construction. Each notify method builds an Intent with one of the public
 * action names and adds the self and other accounts and the current local time as text. Every
 * method except the timeout also adds "iscoming", which is the inverse of isCaller. A finished
 * call also carries its length, formatted as a clock string by getDistanceTime. The action names
 * are public so that receivers can filter on them.
 */
package fm.android.conference.webrtc.callback;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoConferenceNotifyHandler implements IVideoConferenceNotifyHandler {

	public static final String VideoNotifyRefused = "notifyrefused";
	public static final String VideoNotifyCanceled = "notifycanceled";
	public static final String VideoNotifyFinish = "notifyfinish";
	public static final String VideoNotifyConnectTimeout = "notifyconnecttimeout";
	
	private Context FContext;
	private String FSelfAccount;
	private String FOtherAccount;
	
	public VideoConferenceNotifyHandler(Context context, String self, String other) {
		FContext = context;
		FSelfAccount = self;
		FOtherAccount = other;
	}
	
	/**
	 * A new SimpleDateFormat is built on each call because that class is not thread-safe, so no
	 * instance is shared. It uses the default time zone, and the output looks like "yyyy-MM-dd
	 * HH:mm:ss".
	 */
	private String getCurentDate() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sDateFormat.format(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * Uses the absolute difference, so the order of the arguments doesn't matter. For example, a
	 * difference of 3,725,000 ms gives day 0, hour 1, min 62 - 60 = 2 and sec 3725 - 3600 - 120 =
	 * 5, which formats as "01:02:05".
	 */
	private String getDistanceTime(long time1, long time2) {
        long day = 0;
        long hour = 0;
        long min = 0;
        long sec = 0;
        if (time1 < time2) {
            long diff = time2 - time1;
            day = diff / (24 * 60 * 60 * 1000);
            hour = (diff / (60 * 60 * 1000) - day * 24);
            min = ((diff / (60 * 1000)) - day * 24 * 60 - hour * 60);
            sec = (diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
        } else {
        	long diff = time1 - time2;
            day = diff / (24 * 60 * 60 * 1000);
            hour = (diff / (60 * 60 * 1000) - day * 24);
            min = ((diff / (60 * 1000)) - day * 24 * 60 - hour * 60);
            sec = (diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
        }
        
        // Whole days are subtracted out but never printed, so the hour part stays in 0–23. Each
        // part below 10 gets a leading zero, so every part has at least two digits.
        String strhr = String.valueOf(hour);
        String strmin = String.valueOf(min);
        String strsec = String.valueOf(sec);
        
        if (hour < 10) {
        	strhr = "0" + strhr;
        }
        if (min < 10) {
        	strmin = "0" + strmin;
        }
        if (sec < 10) {
        	strsec = "0" + strsec;
        }
        
        return strhr + ":" + strmin + ":" + strsec;
	}

	@Override
	public void NotifyFinished(long startTime, long endTime, boolean isCaller) {
		// Duration runs from startTime to endTime.
		String duration = getDistanceTime(startTime, endTime);
		// A call shorter than an hour drops its zero hour part; for example, 65 seconds becomes
		// "00:01:05" and then "01:05".
		if (duration.startsWith("00:")) {
			duration = duration.substring(3);
		}
		
		Intent intent = new Intent(VideoNotifyFinish);
		intent.setPackage(FContext.getPackageName());
		intent.putExtra("self", FSelfAccount);
		intent.putExtra("other", FOtherAccount);
		intent.putExtra("date", getCurentDate());
		// "iscoming" is true when this side did not place the call.
		intent.putExtra("iscoming", !isCaller);
		intent.putExtra("duration", duration);
		FContext.sendBroadcast(intent);
	}

	@Override
	public void NotifyConnectTimeout() {
		Intent intent = new Intent(VideoNotifyConnectTimeout);
		intent.setPackage(FContext.getPackageName());
		intent.putExtra("self", FSelfAccount);
		intent.putExtra("other", FOtherAccount);
		intent.putExtra("date", getCurentDate());
		FContext.sendBroadcast(intent);
	}

	@Override
	public void NotifyRefused(String refuseAccount, boolean isCaller) {
		Intent intent = new Intent(VideoNotifyRefused);
		intent.setPackage(FContext.getPackageName());
		intent.putExtra("self", FSelfAccount);
		intent.putExtra("other", FOtherAccount);
		intent.putExtra("date", getCurentDate());
		intent.putExtra("iscoming", !isCaller);
		
		// The "reason" extra is added only when the text contains the character checked here.
		// Otherwise, receivers get no "reason" extra at all.
		if (refuseAccount.contains("忙")) {
			intent.putExtra("reason", refuseAccount);
		}
		
		FContext.sendBroadcast(intent);
	}

	@Override
	public void NotifyCanceled(boolean isCaller) {
		Intent intent = new Intent(VideoNotifyCanceled);
		intent.setPackage(FContext.getPackageName());
		intent.putExtra("self", FSelfAccount);
		intent.putExtra("other", FOtherAccount);
		intent.putExtra("date", getCurentDate());
		intent.putExtra("iscoming", !isCaller);
		FContext.sendBroadcast(intent);
	}

}
