/*
 * Sends each outgoing video call action as a broadcast that stays inside this app. Every method
 * builds an Intent whose action is one of the private event names, limits it to this app's package
 * with setPackage, adds the sender and recipient accounts as extras and sends it through the
 * stored Context. Both accounts are fixed at construction, so one instance serves one pair of
 * accounts; only refusal names its recipient per call.
 */
package fm.android.conference.webrtc.callback;

import android.content.Context;
import android.content.Intent;

public class VideoConferenceBizHandler implements IVideoConferenceBizHandler {

	/**
	 * These action strings are the only link to whatever receives the broadcasts, so a receiver
	 * must filter on exactly these values; changing one stops delivery without any error here.
	 */
	private static final String VideoConferenceOfferEvent = "videoconferenceoffer";
	private static final String VideoConferenceFinishEvent = "videoconferencefinish";
	private static final String VideoConferenceCancelEvent = "videoconferencecancel";
	private static final String VideoConferenceRefuseEvent = "videorefuseoffer";
	private static final String VideoSingalingEvent = "videochatsingning";
	
	private Context FContext;
	private String FSelfAccount;
	private String FOtherAccount;
	
	public VideoConferenceBizHandler(Context context, String self, String other) {
		FContext = context;
		FSelfAccount = self;
		FOtherAccount = other;
	}
	
	@Override
	public void SendSignalling(String signalling, boolean isbiz) {
		Intent intent = new Intent(VideoSingalingEvent);
		intent.setPackage(FContext.getPackageName());
		intent.putExtra("from", FSelfAccount);
		intent.putExtra("to", FOtherAccount);
		intent.putExtra("json", signalling);
		intent.putExtra("isbiz", isbiz);
		
		FContext.sendBroadcast(intent);
	}

	@Override
	public void SendVideoCancel() {
		Intent intent = new Intent(VideoConferenceCancelEvent);
		intent.setPackage(FContext.getPackageName());
		intent.putExtra("from", FSelfAccount);
		intent.putExtra("to", FOtherAccount);
		
		FContext.sendBroadcast(intent);
	}

	@Override
	public void SendVideoFinish() {
		Intent intent = new Intent(VideoConferenceFinishEvent);
		intent.setPackage(FContext.getPackageName());
		intent.putExtra("from", FSelfAccount);
		intent.putExtra("to", FOtherAccount);
		
		FContext.sendBroadcast(intent);
	}

	@Override
	public void SendVideoOffer() {
		Intent intent = new Intent(VideoConferenceOfferEvent);
		intent.setPackage(FContext.getPackageName());
		intent.putExtra("from", FSelfAccount);
		intent.putExtra("to", FOtherAccount);
		
		FContext.sendBroadcast(intent);
	}

	@Override
	public void SendVideoRefuse(String refuseAccount, String reason) {
		Intent intent = new Intent(VideoConferenceRefuseEvent);
		intent.setPackage(FContext.getPackageName());
		intent.putExtra("from", FSelfAccount);
		intent.putExtra("to", refuseAccount);
		intent.putExtra("reason", reason);
		FContext.sendBroadcast(intent);
	}

}
