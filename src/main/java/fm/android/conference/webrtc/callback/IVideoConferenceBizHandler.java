/*
 * Declares the outgoing actions of a video call: offer, finish, refuse, cancel, and raw signalling
 * to the other party.
 */
package fm.android.conference.webrtc.callback;

public interface IVideoConferenceBizHandler {
	void SendVideoOffer();
	void SendVideoFinish();
	void SendVideoRefuse(String toAccount, String reason);
	void SendVideoCancel();
	void SendSignalling(String signalling, boolean isbiz);
}
