/*
 * Connects a QhVoiceManager to a live class's voice chat and relays voice signalling broadcasts to
 * a caller's callback. The constructor creates the manager with a hook that marks the session
 * connected and runs the OnConnected callback when the manager calls OnVoiceAppInited.
 * InitEventBroadcast registers a receiver for the signalling action and forwards each intent's
 * peer id, JSON text and incoming flag. Stop unregisters that receiver, clears the connected state
 * and stops the manager. The remaining methods pass mute, link and signalling calls through to the
 * manager.
 */
package com.talrara.microclasslive.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import com.talrara.heqia.HqActions;
import fm.android.conference.webrtc.QhVoiceManager;

public final class HqLiveClassVoice {
    /**
     * Set by InitEventBroadcast after registration; Stop reads non-null as registered and clears
     * it after unregistering.
     */
    private Function3<? super String, ? super String, ? super Boolean, Unit> FBroadcastBack;
    private final BroadcastReceiver FBroadcastReceiver;
    /**
     * True from the manager's OnVoiceAppInited callback until Stop.
     */
    private boolean FIsConnected;
    private final QhVoiceManager.IVoiceConnect FVoiceConnected;
    private QhVoiceManager FVoiceManager;
    private final String VoiceSingalingEvent;
    private Context FContext;
    private Function0<Unit> FOnConnected;

    /**
     * Like the other forwarding methods, throws a NullPointerException through Intrinsics.throwNpe
     * when FVoiceManager is null instead of skipping the call.
     */
    public final void CloseRemoteVoice() {
        QhVoiceManager voiceManager = this.FVoiceManager;
        if (voiceManager == null) {
        	Intrinsics.throwNpe();
        }

        voiceManager.setRemoteAudioMute(true);
    }

    public final void CloseVoice() {
        QhVoiceManager voiceManager = this.FVoiceManager;
        if (voiceManager == null) {
        	Intrinsics.throwNpe();
        }

        voiceManager.setLocalAudioMute(true);
    }

    /**
     * FIsConnected and the OnConnected callback change only when the manager later calls
     * OnVoiceAppInited, not on return from here.
     */
    public final void InitApp() {
        QhVoiceManager voiceManager = this.FVoiceManager;
        if (voiceManager == null) {
        	Intrinsics.throwNpe();
        }
        voiceManager.initApp();
    }


    /**
     * Only broadcasts from senders holding HqActions.BROADCAST_PERMISSION reach the receiver;
     * until the callback is stored below, received intents are dropped.
     */
    public final void InitEventBroadcast(Function3<? super String, ? super String, ? super Boolean, Unit> callBack)
    {
    	Intrinsics.checkParameterIsNotNull(callBack, "callback");
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(this.VoiceSingalingEvent);
        Context localContext = this.FContext;
        if (localContext == null) {
        	Intrinsics.throwNpe();
        }
        localContext.registerReceiver(this.FBroadcastReceiver, localIntentFilter, HqActions.BROADCAST_PERMISSION, null);

        this.FBroadcastBack = callBack;
    }

    public final boolean IsConnected() {
        return this.FIsConnected;
    }

    public final boolean IsLocalVoiceMute() {
        QhVoiceManager voiceManager = this.FVoiceManager;
        if (voiceManager == null)
        {
        	Intrinsics.throwNpe();
        }

        return voiceManager.isLocalAudioMute();
    }

    public final boolean IsRemoteVoiceMute() {
        QhVoiceManager voiceManager = this.FVoiceManager;
        if (voiceManager == null) {
        	Intrinsics.throwNpe();
        }

        return voiceManager.isRemoteAudioMute();
    }

    public final void LinkVoice(String linkid) {

       Intrinsics.checkParameterIsNotNull(linkid, "peerId");
        QhVoiceManager voiceManager = this.FVoiceManager;
        if (voiceManager == null) {
        	Intrinsics.throwNpe();
        }
        voiceManager.linkVoice(linkid);
    }

    public final void OpenRemoteVoice() {
        QhVoiceManager voiceManager = this.FVoiceManager;
        if (voiceManager == null)
        {
        	Intrinsics.throwNpe();
        }

        voiceManager.setRemoteAudioMute(false);
    }

    public final void OpenVoice() {
        QhVoiceManager voiceManager = this.FVoiceManager;
        if (voiceManager == null) {
        	Intrinsics.throwNpe();
        }

        voiceManager.setLocalAudioMute(false);
    }

    /**
     * The manager takes the JSON text first and the peer id second.
     */
    public final void ReceiveVoiceSignal(String peerid, String callback, boolean incoming) { 
        Intrinsics.checkParameterIsNotNull(peerid, "sessionId");
        Intrinsics.checkParameterIsNotNull(callback, "json");
        QhVoiceManager voiceManager = this.FVoiceManager;
        if (voiceManager == null) {
        	Intrinsics.throwNpe();
        }

        voiceManager.receiveVoiceSignlling(callback, peerid, incoming);
    }

    /**
     * Replaces any earlier callback; it runs on whatever thread the manager uses to call
     * OnVoiceAppInited.
     */
    public final void SetOnConnectedListener(Function0<Unit> connected)
    {
    	 Intrinsics.checkParameterIsNotNull(connected, "connected");
        this.FOnConnected = connected;
    }

    /**
     * Unlike the other methods it tolerates a null manager, and a second call skips unregistering
     * because FBroadcastBack is already null.
     */
    public final void Stop() {
    	this.FIsConnected = false;
        if (this.FBroadcastBack != null && this.FContext != null) {
            this.FContext.unregisterReceiver(this.FBroadcastReceiver);
            this.FBroadcastBack = null;
        }
        QhVoiceManager voiceManager = this.FVoiceManager;
        if (voiceManager != null) {
            voiceManager.stop();
        }
    }

    public final void UnlinkAllVoice() {
        QhVoiceManager voiceManager = this.FVoiceManager;
        if (voiceManager == null) {
        	Intrinsics.throwNpe();
        }
        voiceManager.unLingAllVoice();
    }

    public final void UnlinkVoice(String peerid) {
    	Intrinsics.checkParameterIsNotNull(peerid, "peerid"); 
        QhVoiceManager voiceManager = this.FVoiceManager;
        if (voiceManager == null) {
        	Intrinsics.throwNpe();
        }

        voiceManager.unLinkVoice(peerid);
    }

    public HqLiveClassVoice(Context context) {

    	Intrinsics.checkParameterIsNotNull(context, "context");
        // Senders must use this action with the extras 'peerid', 'json' and 'iscomming'.
        this.VoiceSingalingEvent = "voicechatsingning";

        this.FVoiceConnected = new QhVoiceManager.IVoiceConnect() {
            public final void OnVoiceAppInited() {
            	HqLiveClassVoice.this.FIsConnected = true;
                if (HqLiveClassVoice.this.FOnConnected != null) {
                    HqLiveClassVoice.this.FOnConnected.invoke();
                }
            }

        };

        this.FBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
            	Intrinsics.checkParameterIsNotNull(context, "context");
            	Intrinsics.checkParameterIsNotNull(intent, "intent"); 
                String remoteId = intent.getStringExtra("peerid");
                String content = intent.getStringExtra("json");
                // An intent without the 'iscomming' extra counts as incoming.
                boolean committing = intent.getBooleanExtra("iscomming", true);

                if (HqLiveClassVoice.this.FBroadcastBack != null) {
                	// getStringExtra returns null for a missing extra, and these checks then throw
                	// inside onReceive.
                	Intrinsics.checkParameterIsNotNull(remoteId, "peerid");
                	Intrinsics.checkParameterIsNotNull(content, "json"); 
                    HqLiveClassVoice.this.FBroadcastBack.invoke(remoteId, content, committing);
                }
            }
        };
        this.FContext = context;

        // FVoiceConnected is assigned above because the manager receives it here.
        this.FVoiceManager = new QhVoiceManager(this.FContext, this.FVoiceConnected);
    }

}
