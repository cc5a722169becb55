/*
 * Runs a single IceLink audio/video conference and its local media as a process-wide singleton
 * reached through getInstance. The constructor registers the VP8 and opus codec factories and
 * makes the DTLS certificate once. Callers must call startLocalMedia before startConference,
 * because startConference builds its streams from the local media stream. stopConference drops the
 * conference and streams, and stopLocalMedia releases the media. The mute, camera and video
 * methods act on the local stream or on the remote streams of the conference links, and the
 * signalling methods feed received offers, answers and candidates into the conference by peer id.
 */
package fm.android.conference.webrtc;

import android.view.View;
import android.view.ViewGroup;

import aopus.OpusCodec;
import aopus.OpusEchoCanceller;

import avp8.Vp8Codec;

import fm.AndroidLogProvider;
import fm.EmptyFunction;
import fm.Log;
import fm.LogLevel;
import fm.SingleAction;
import fm.icelink.Candidate;
import fm.icelink.Certificate;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.LinkDownArgs;
import fm.icelink.LinkInitArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.OfferAnswer;
import fm.icelink.Stream;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.webrtc.AudioCodec;
import fm.icelink.webrtc.AudioStream;
import fm.icelink.webrtc.LinkExtensions;
import fm.icelink.webrtc.MediaStream;
import fm.icelink.webrtc.VideoCodec;
import fm.icelink.webrtc.VideoStream;

import java.util.Locale;

public class App {
    /**
     * Built on the first getInstance call and kept for the life of the process.
     */
    private static App app;

    private String icelinkServerAddress;
    private Conference conference;
    private AudioStream audioStream;
    private VideoStream videoStream;
    private LocalMedia localMedia;
    private String sessionId;
    private boolean enableEchoCancellation;
    private OpusEchoCanceller opusEchoCanceller;
    /**
     * The opus codec registration and the echo canceller built in startConference both read the
     * clock rate and channel count, so they always agree (48000 Hz, 2 channels as set in the
     * constructor).
     */
    private int opusClockRate;
    private int opusChannels;

    /**
     * Private, so it runs only through getInstance, and the static codec registrations and log
     * provider are set once per process.
     */
    private App() throws Exception {
        icelinkServerAddress = "icelink.example:3478"; //Add the IceLink Server address here.
        localMedia = null;
        enableEchoCancellation = true;
        opusEchoCanceller = null;
        opusClockRate = 48000;
        opusChannels = 2;
        Log.setProvider(new AndroidLogProvider(LogLevel.Info));
        VideoStream.registerCodec("VP8", new EmptyFunction<VideoCodec>() {
            public VideoCodec invoke() {
                return new Vp8Codec();
            }
        }, true);
        // The factory reads enableEchoCancellation and opusEchoCanceller each time it is invoked,
        // not at registration, so each codec gets whatever canceller the field holds at that
        // moment.
        AudioStream.registerCodec("opus", opusClockRate, opusChannels, new EmptyFunction<AudioCodec>() {
            public AudioCodec invoke() {
                return enableEchoCancellation ? new OpusCodec(opusEchoCanceller) : new OpusCodec();
            }
        }, true);
        // One certificate per App instance, given to every conference that startConference
        // creates.
        certificate = Certificate.generateCertificate();
    }

    /**
     * Casts the link's remote video control to a View and hands it to the layout manager under the
     * link's peer id, which removeRemoteVideoControl later uses to take it out. Any failure is
     * logged and does not reach the stream's event.
     */
    private void addRemoteVideoControl(StreamLinkInitArgs args) {
        try {
            View remoteVideo = (View)LinkExtensions.getRemoteVideoControl(args.getLink());
            if (localMedia != null && localMedia.getLayoutManager() != null) {
                localMedia.getLayoutManager().addRemoteVideoControl(args.getPeerId(), remoteVideo);
            }
        } catch (Exception ex) {
            Log.error("Could not add remote video control.", ex);
        }
    }

    /**
     * Synchronized, so concurrent first calls build only one App. If the constructor throws, app
     * stays null and the next call tries again.
     */
    public static synchronized App getInstance() throws Exception {
        if (app == null)
            app = new App();
        return app;
    }

    private void logLinkDown(LinkDownArgs args) {
        Log.info(String.format(
                Locale.getDefault(),
                "Link to peer is DOWN. %s",
                args.getException().getMessage()
        ));
    }

    private void logLinkInit(LinkInitArgs args) {
        Log.info("Link to peer initializing...");
    }

    private void logLinkUp(LinkUpArgs args) {
        Log.info("Link to peer is UP.");
    }

    private void removeRemoteVideoControl(StreamLinkDownArgs args) {
        try {
            if (localMedia != null && localMedia.getLayoutManager() != null) {
                localMedia.getLayoutManager().removeRemoteVideoControl(args.getPeerId());
            }
        } catch (Exception ex) {
            Log.error("Could not remove remote video control.", ex);
        }
    }

    /**
     * Gives false, not an exception, when local media or its stream is absent.
     */
    public boolean IsLocalAudioMute() {
        return  localMedia != null && localMedia.getLocalMediaStream() != null? localMedia.getLocalMediaStream().getAudioIsMuted() : false;
    }

    /**
     * True from startLocalMedia until stopLocalMedia sets localMedia back to null.
     */
    public boolean IsLoclMediaBusy() {
        return this.localMedia != null ;
    }

    /**
     * Only the first link is checked. With no conference the result is true. With a conference but
     * no links, or a first link without a remote stream, it stays false. With two links it reports
     * the first link's remote audio only.
     */
    public boolean IsRemoteAudioMute() {
        boolean ir = false;
        if (conference == null) {
            ir = true;
        } else {
            Link[] conferenceLinks = conference.getLinks();
            if (conferenceLinks != null && conferenceLinks.length > 0 )
                if ( LinkExtensions.getRemoteStream(conferenceLinks[0]) != null  )
                 ir = LinkExtensions.getRemoteStream(conferenceLinks[0]).getAudioIsMuted();
        }
        return ir;
    }

    public void MuteLocalAudio() {
        if (localMedia.getLocalMediaStream() != null){
        localMedia.getLocalMediaStream().muteAudio();
        }
    }

    /**
     * Mutes every link's remote stream and skips links that have none yet; UnMuteRemoteAudio
     * undoes it the same way.
     */
    public void MuteRemoteAudio() {
        if (conference != null) {
            Link[] conferenceLinks = conference.getLinks();
            for (int i = 0; i < conferenceLinks.length; i++) {
              MediaStream  m = LinkExtensions.getRemoteStream(conferenceLinks[i]);

              if(m!=null)
               m.muteAudio();
            }
        }
    }


    /**
     * Parses the JSON and hands the candidate to the conference for the given peer. Any failure
     * ends in the empty catch, whereas ReceiveOfferAnswer logs its failure.
     */
    public void ReceiveCandidate(String json,String peerid) {

      try {
          Candidate ca=Candidate.fromJson(json);
          conference.receiveCandidate(ca,peerid);
      }catch (Exception exception) {

      }
    }

    public void ReceiveOfferAnswer(String json,String peerid) {
        try {
            OfferAnswer ca=OfferAnswer.fromJson(json);

            conference.receiveOfferAnswer(ca,peerid);
        }catch (Exception exception) {
            Log.error("Could not receive offer/answer.", exception);

        }
    }


    public void UnMuteLocalAudio() {
        if (localMedia != null && localMedia.getLocalMediaStream() != null) {
            localMedia.getLocalMediaStream().unmuteAudio();
        }
    }

    public void UnMuteRemoteAudio() {
        if (conference != null) {
            Link[] conferenceLinks = conference.getLinks();
            for (int i = 0; i < conferenceLinks.length; i++) {
                MediaStream m = LinkExtensions.getRemoteStream(conferenceLinks[i]);
                if (m != null)
                    m.unmuteAudio();
            }
        }
    }

    /**
     * Switches the local stream to the next video device in turn.
     */
    public void changeCamera() {localMedia.getLocalMediaStream().useNextVideoDevice();};
    private Certificate certificate;

    public Conference getConference() {
        return conference;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void muteVideo() {
        localMedia.getLocalMediaStream().muteVideo();
    }

    public void pauseLocalVideo() {
        localMedia.getLocalMediaStream().pauseVideo();
    }

    public void resumeLocalVideo() {
        if (localMedia.getLocalMediaStream() != null){
            localMedia.getLocalMediaStream().resumeVideo();
        }


    }

    public void setSessionId(String value) {
        sessionId = value;
    }

    /**
     * Needs local media started. If localMedia.hasVideo() is true, the conference carries the
     * audio and video streams and the video stream adds or removes a remote view per link.
     * Otherwise it carries audio only.
     */
    public void startConference(final SingleAction<String> callback) {
        audioStream = new AudioStream(localMedia.getLocalMediaStream());

        if (localMedia.hasVideo()) {
            videoStream = new VideoStream(localMedia.getLocalMediaStream());
            videoStream.addOnLinkInit(addRemoteVideoControlEvent);
            videoStream.addOnLinkDown(removeRemoteVideoControlEvent);
            conference = new Conference(icelinkServerAddress, new Stream[] { audioStream, videoStream });
        }
        else {
            conference = new Conference(icelinkServerAddress, new Stream[] { audioStream });
        }

        // Certificate, relay login and link listeners are set on the new conference before the
        // callback tells the caller it is ready.
        conference.setDtlsCertificate(certificate);
        conference.setRelayUsername("test");
        conference.setRelayPassword("RELAY_PASSWORD");

        conference.addOnLinkInit(logLinkInitEvent);
        conference.addOnLinkUp(logLinkUpEvent);
        conference.addOnLinkDown(logLinkDownEvent);

        // The canceller is created and started here and stopped in stopConference, so it lives
        // only while a conference exists.
        if (enableEchoCancellation) {
            opusEchoCanceller = new OpusEchoCanceller(opusClockRate, opusChannels);
            opusEchoCanceller.start();
        }

        // The callback runs synchronously with null, the value callers take as success.
        callback.invoke(null);
    }

    public void startLocalMedia(ViewGroup localView, SingleAction<String> outCallback) throws Exception {

        localMedia = new LocalMedia(true, true);
        localMedia.start(localView, outCallback);
    }

    public void startLocalMedia(SingleAction<String> outCallback) throws Exception {

        localMedia = new LocalMedia(true, false);
        localMedia.startvoice( outCallback);
    }

    /**
     * Undoes startConference: it stops the canceller, removes the same listener instances that
     * were added, unlinks every peer, then drops the conference and streams before the null
     * callback.
     */
    public void stopConference(final SingleAction<String> outCallback) throws Exception {
        if (enableEchoCancellation) {
            opusEchoCanceller.stop();
            opusEchoCanceller = null;
        }

        conference.removeOnLinkInit(logLinkInitEvent);
        conference.removeOnLinkUp(logLinkUpEvent);
        conference.removeOnLinkDown(logLinkDownEvent);
        conference.unlinkAll();
        conference = null;

        if (videoStream != null) {
            videoStream.removeOnLinkInit(addRemoteVideoControlEvent);
            videoStream.removeOnLinkDown(removeRemoteVideoControlEvent);
            videoStream = null;
        }

        audioStream = null;

        outCallback.invoke(null);
    }

    /**
     * After this IsLoclMediaBusy is false, so startLocalMedia can run again.
     */
    public void stopLocalMedia(final SingleAction<String> outCallback) throws Exception {
        localMedia.stop(outCallback);
        localMedia = null;
    }

    public void unmuteVideo() {
        localMedia.getLocalMediaStream().unmuteVideo();
    }

    /**
     * The handlers are kept in fields so the remove calls in stopConference get the same instances
     * the add calls in startConference got.
     */
    private SingleAction<LinkInitArgs> logLinkInitEvent = new SingleAction<LinkInitArgs>() {
        public void invoke(LinkInitArgs args) {
            logLinkInit(args);
        }
    };

    private SingleAction<LinkUpArgs> logLinkUpEvent = new SingleAction<LinkUpArgs>() {
        public void invoke(LinkUpArgs args) {
            logLinkUp(args);
        }
    };

    private SingleAction<LinkDownArgs> logLinkDownEvent = new SingleAction<LinkDownArgs>() {
        public void invoke(LinkDownArgs args) {
            logLinkDown(args);
        }
    };

    private SingleAction<StreamLinkInitArgs> addRemoteVideoControlEvent = new SingleAction<StreamLinkInitArgs>() {
        public void invoke(StreamLinkInitArgs args) {
            addRemoteVideoControl(args);
        }
    };

    private SingleAction<StreamLinkDownArgs> removeRemoteVideoControlEvent = new SingleAction<StreamLinkDownArgs>() {
        public void invoke(StreamLinkDownArgs args) {
            removeRemoteVideoControl(args);
        }
    };
}
