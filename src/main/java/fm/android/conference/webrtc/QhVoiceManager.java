/*
 * Wraps the App singleton for a voice-only session and passes signalling through Android
 * broadcasts inside the app's own package. initApp or start starts local media, then the
 * conference, then attaches listeners. Those listeners send each local offer/answer or candidate
 * as a broadcast, and receiveVoiceSignlling takes the same JSON, peer id and flag back in. stop
 * tears down the conference first and then the local media. The two started flags are static, so
 * every manager shares them as it shares App.
 */
package fm.android.conference.webrtc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fm.SingleAction;
import fm.icelink.LinkCandidateArgs;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.webrtc.DefaultProviders;

public class QhVoiceManager {
    /**
     * Intent action for both kinds of outgoing signalling; the "iscomming" extra tells them apart.
     */
    public static final String VoiceSingalingEvent = "voicechatsingning";
    private App app = null;
    /**
     * Static, so a second manager sees a session another one started and does not start it twice.
     */
    private static boolean conferenceStarted = false;
    private static boolean localMediaStarted = false;
    private SingleAction<LinkCandidateArgs> onCandidateEvent;

    private SingleAction<LinkOfferAnswerArgs> onOfferAnswerEvent;



    private Context FContext;
    private IVoiceConnect FVoiceConnector ;
    /**
     * Sets up the broadcast handlers and fetches App. If getInstance throws, app stays null, and
     * the methods that check app then fall back to their defaults.
     */
    public QhVoiceManager(Context context) {
        this.FContext = context;
        // Sends an offer or answer as a broadcast with the peer id, its JSON and iscomming true.
        // setPackage limits delivery to this app's package.
        onOfferAnswerEvent = new SingleAction<LinkOfferAnswerArgs>() {
            public void invoke(LinkOfferAnswerArgs args) {
                Intent data= new Intent(QhVoiceManager.VoiceSingalingEvent);
                data.putExtra("peerid",args.getPeerId());
                data.putExtra("json",args.getOfferAnswer().toJson());
                data.putExtra("iscomming",true);
                data.setPackage(QhVoiceManager.this.FContext.getPackageName());

                QhVoiceManager.this.FContext.sendBroadcast(data);

            }
        };

        // Same as the offer/answer handler, but for a candidate, with iscomming false.
        onCandidateEvent = new SingleAction<LinkCandidateArgs>() {
            public void invoke(LinkCandidateArgs args) {
                Intent data= new Intent(QhVoiceManager.VoiceSingalingEvent);
                data.putExtra("peerid",args.getPeerId());
                data.putExtra("json",args.getCandidate().toJson());
                data.putExtra("iscomming",false);
                data.setPackage(QhVoiceManager.this.FContext.getPackageName());

                QhVoiceManager.this.FContext.sendBroadcast(data);

            }
        };
        try {
            app = App.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other constructor, but also keeps a connector that initApp notifies once the
     * conference listeners are attached.
     */
    public QhVoiceManager(Context context,IVoiceConnect connect) {
        this.FContext = context;
        FVoiceConnector = connect;
        onOfferAnswerEvent = new SingleAction<LinkOfferAnswerArgs>() {
            public void invoke(LinkOfferAnswerArgs args) {
                Intent data= new Intent(QhVoiceManager.VoiceSingalingEvent);
                data.putExtra("peerid",args.getPeerId());
                data.putExtra("json",args.getOfferAnswer().toJson());
                data.putExtra("iscomming",true);
                data.setPackage(QhVoiceManager.this.FContext.getPackageName());

                QhVoiceManager.this.FContext.sendBroadcast(data);

            }
        };

        onCandidateEvent = new SingleAction<LinkCandidateArgs>() {
            public void invoke(LinkCandidateArgs args) {
                Intent data= new Intent(QhVoiceManager.VoiceSingalingEvent);
                data.putExtra("peerid",args.getPeerId());
                data.putExtra("json",args.getCandidate().toJson());
                data.putExtra("iscomming",false);
                data.setPackage(QhVoiceManager.this.FContext.getPackageName());

                QhVoiceManager.this.FContext.sendBroadcast(data);

            }
        };
        try {
            app = App.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Stops the conference first. Its callback then stops local media and clears
     * localMediaStarted, so media never stops while the conference still holds its stream.
     */
    private void stopConference() throws Exception {
        app.stopConference(new SingleAction<String>() {
            @Override
            public void invoke(String s) {
                if (s != null)
                    Log.e("stopConference", s);
                try {
                    if (localMediaStarted) {
                        stopLocalMedia();
                        localMediaStarted = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    private void   stopLocalMedia(){
        try {
            app.stopLocalMedia(new SingleAction<String>() {
                public void invoke(String s) {
                }
            });
        } catch (Exception e) {
           Log.e("StopLocalMedia",e.getMessage());
        }
    }
    /**
     * True only when App exists and holds no local media.
     */
    public boolean IsLoclMediaAvailable(){

        return  app != null && !app.IsLoclMediaBusy() ;
    }

    /**
     * Starts voice-only local media and, on success, the conference if none is running yet. If the
     * conference is already started, localMediaStarted is not set here.
     */
    public void initApp(){
        try {
            app = App.getInstance();
            if (!localMediaStarted) {
                DefaultProviders.setAndroidContext(FContext);
                app.startLocalMedia( new SingleAction<String>() {


                    public void invoke(String ed) {
                        if (ed != null) {
                            Log.e("QhVoice", "startLocalMedia Error=" + ed);
                        } else {


                            try {
                                if (!conferenceStarted) {
                                    app.startConference(new SingleAction<String>() {
                                        @Override
                                        public void invoke(String s) {
                                            // Listeners are attached before the connector is told,
                                            // so signalling from the first link after that notice
                                            // is broadcast.
                                            app.getConference().addOnLinkOfferAnswer(onOfferAnswerEvent);
                                            app.getConference().addOnLinkCandidate(onCandidateEvent);
                                            try {
                                                if (null != FVoiceConnector) {
                                                    FVoiceConnector.OnVoiceAppInited();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }


                                        }
                                    });
                                    // Set after startConference returns. Because App calls its
                                    // callback synchronously, the listeners are already attached
                                    // by then.
                                    conferenceStarted = true;
                                    localMediaStarted = true;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public boolean isLocalAudioMute() {
        return app != null? app.IsLocalAudioMute() : false;
    }

    /**
     * With no App this gives false, while App itself reports true when it has no conference.
     */
    public boolean isRemoteAudioMute() {
        return app != null? app.IsRemoteAudioMute() : false;
    }

    /**
     * Starts linking to the peer. Errors, such as a null conference before start, end in the empty
     * catch.
     */
    public void linkVoice(String peerId){
        try {
            app.getConference().link(peerId);
        } catch (Exception ex) {

        }
    }


    /**
     * iscomming chooses the parser: true means an offer or answer, false means a candidate,
     * matching the flag the outgoing handlers set.
     */
    public void receiveVoiceSignlling(String json,String from,boolean iscomming) {
        if (iscomming) {
            app.ReceiveOfferAnswer(json,from);
        } else {
            app.ReceiveCandidate(json,from);

        }
    }

    /**
     * true mutes and false unmutes the local stream; with no App nothing happens.
     */
    public void setLocalAudioMute(boolean value) {
        if (app != null){
            if (value){
                app.MuteLocalAudio();
            } else {
                app.UnMuteLocalAudio();
            }

        }
    }

    public void setRemoteAudioMute(boolean value) {
        if (app != null ){
            if (value){
                app.MuteRemoteAudio();
            } else {
                app.UnMuteRemoteAudio();
            }
        }
    }

    /**
     * Same start chain as initApp, but it uses the App fetched at construction, mutes local audio
     * once the conference is up, and does not notify the connector.
     */
    public void start(){
        try {
            // As in initApp, localMediaStarted is set only when the callback reports no error, so
            // a later call tries again. Local audio starts muted once the conference is up.
            if (!localMediaStarted) {
                DefaultProviders.setAndroidContext(FContext);
                app.startLocalMedia( new SingleAction<String>() {


                    public void invoke(String ed) {
                        if (ed != null) {
                            Log.e("QhVoice", "startLocalMedia Error=" + ed);
                        } else {
                            localMediaStarted = true;

                            try {
                                if (!conferenceStarted) {
                                    app.startConference(new SingleAction<String>() {
                                        @Override
                                        public void invoke(String s) {
                                            app.getConference().addOnLinkOfferAnswer(onOfferAnswerEvent);
                                            app.getConference().addOnLinkCandidate(onCandidateEvent);
                                            // Runs after the listeners are attached, so linking
                                            // works but the local side starts silent until
                                            // setLocalAudioMute(false).
                                            app.MuteLocalAudio();
                                        }
                                    });
                                    conferenceStarted = true;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * conferenceStarted is cleared only after stopConference returns, so if it throws, the flag
     * stays true and a later stop tries again.
     */
    public void stop(){

        try {
            if (conferenceStarted) {
                stopConference();
                conferenceStarted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlinks every peer but keeps the conference, so linkVoice can link again without a new
     * start.
     */
    public void unLingAllVoice() {
        try {
            this.app.getConference().unlinkAll();

       } catch (Exception ex) {

        }
    }

    public void unLinkVoice(String peerId) {
        try {
        this.app.getConference().unlink(peerId);
        }catch (Exception exception) {

        }
    }

    /**
     * Callback that initApp runs once the conference listeners are attached.
     */
    public  interface IVoiceConnect{
        void OnVoiceAppInited();
    }
}
