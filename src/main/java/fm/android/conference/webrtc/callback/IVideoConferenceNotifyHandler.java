/*
 * Declares the callbacks that report how a video call ended: finished with its start and end
 * times, timed out, refused or canceled.
 */
package fm.android.conference.webrtc.callback;

public interface IVideoConferenceNotifyHandler {
	void NotifyFinished(long startTime, long endTime, boolean isCaller);
	void NotifyConnectTimeout();
	void NotifyRefused(String reason, boolean isCaller);
	void NotifyCanceled(boolean isCaller);
}
