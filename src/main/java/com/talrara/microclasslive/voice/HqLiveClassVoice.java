package com.talrara.microclasslive.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import e.UnitResult;
import e.f.a.NoArgCallback;
import e.f.a.ThreeArgCallback;
import e.f.b.ParamChecks;

import fm.android.conference.webrtc.QhVoiceManager;

public final class HqLiveClassVoice {
    private ThreeArgCallback<? super String, ? super String, ? super Boolean, UnitResult> FBroadcastBack;
    private final BroadcastReceiver FBroadcastReceiver;
    private boolean FIsConnected;
    private final QhVoiceManager.IVoiceConnect FVoiceConnected;
    private QhVoiceManager FVoiceManager;
    private final String VoiceSingalingEvent;
    private Context FContext;
    private NoArgCallback<UnitResult> FOnConnected;

    public final void CloseRemoteVoice() {
        QhVoiceManager localObject = this.FVoiceManager;
        if (localObject == null) {
        	ParamChecks.throwNullPointer();
        }

        localObject.setRemoteAudioMute(true);
    }

    public final void CloseVoice() {
        QhVoiceManager localObject = this.FVoiceManager;
        if (localObject == null) {
        	ParamChecks.throwNullPointer();
        }

        localObject.setLocalAudioMute(true);
    }

    public final void InitApp() {
        QhVoiceManager localObject = this.FVoiceManager;
        if (localObject == null) {
        	ParamChecks.throwNullPointer();
        }
        localObject.initApp();
    }


    public final void InitEventBroadcast(ThreeArgCallback<? super String, ? super String, ? super Boolean, UnitResult> callBack)
    {
    	ParamChecks.checkParamNotNull(callBack, "callback");
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(this.VoiceSingalingEvent);
        Context localContext = this.FContext;
        if (localContext == null) {
        	ParamChecks.throwNullPointer();
        }
        localContext.registerReceiver(this.FBroadcastReceiver, localIntentFilter);

        this.FBroadcastBack = callBack;
    }

    public final boolean IsConnected() {
        return this.FIsConnected;
    }

    public final boolean IsLocalVoiceMute() {
        QhVoiceManager localObject = this.FVoiceManager;
        if (localObject == null)
        {
        	ParamChecks.throwNullPointer();
        }

        return localObject.isLocalAudioMute();
    }

    public final boolean IsRemoteVoiceMute() {
        QhVoiceManager localObject = this.FVoiceManager;
        if (localObject == null) {
        	ParamChecks.throwNullPointer();
        }

        return localObject.isRemoteAudioMute();
    }

    public final void LinkVoice(String linkid) {

       ParamChecks.checkParamNotNull(linkid, "peerId");
        QhVoiceManager localObject = this.FVoiceManager;
        if (localObject == null) {
        	ParamChecks.throwNullPointer();
        }
        localObject.linkVoice(linkid);
    }

    public final void OpenRemoteVoice() {
        QhVoiceManager localObject = this.FVoiceManager;
        if (localObject == null)
        {
        	ParamChecks.throwNullPointer();
        }

        localObject.setRemoteAudioMute(false);
    }

    public final void OpenVoice() {
        QhVoiceManager localObject = this.FVoiceManager;
        if (localObject == null) {
        	ParamChecks.throwNullPointer();
        }

        localObject.setLocalAudioMute(false);
    }

    public final void ReceiveVoiceSignal(String peerid, String callback, boolean incoming) { 
        ParamChecks.checkParamNotNull(peerid, "sessionId");
        ParamChecks.checkParamNotNull(callback, "json");
        QhVoiceManager localObject = this.FVoiceManager;
        if (localObject == null) {
        	ParamChecks.throwNullPointer();
        }

        localObject.receiveVoiceSignlling(callback, peerid, incoming);
    }

    public final void SetOnConnectedListener(NoArgCallback<UnitResult> connected)
    {
    	 ParamChecks.checkParamNotNull(connected, "connected");
        this.FOnConnected = ((NoArgCallback<UnitResult>)connected);
    }

    public final void Stop() {
    	this.FIsConnected = false;
        QhVoiceManager localObject = this.FVoiceManager;
        if (localObject != null) {
            localObject.stop();
        }
    }

    public final void UnlinkAllVoice() {
        QhVoiceManager localObject = this.FVoiceManager;
        if (localObject == null) {
        	ParamChecks.throwNullPointer();
        }
        localObject.unLingAllVoice();
    }

    public final void UnlinkVoice(String peerid) {
    	ParamChecks.checkParamNotNull(peerid, "peerid"); 
        QhVoiceManager localObject = this.FVoiceManager;
        if (localObject == null) {
        	ParamChecks.throwNullPointer();
        }

        localObject.unLinkVoice(peerid);
    }

    public HqLiveClassVoice(Context context) {

    	ParamChecks.checkParamNotNull(context, "context");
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
            	ParamChecks.checkParamNotNull(context, "context");
            	ParamChecks.checkParamNotNull(intent, "intent"); 
                String remoteId = intent.getStringExtra("peerid");
                String content = intent.getStringExtra("json");
                boolean committing = intent.getBooleanExtra("iscomming", true);

                if (HqLiveClassVoice.this.FBroadcastBack != null) {
                	ParamChecks.checkParamNotNull(remoteId, "peerid");
                	ParamChecks.checkParamNotNull(content, "json"); 
                    HqLiveClassVoice.this.FBroadcastBack.invoke(remoteId, content, committing);
                }
            }
        };
        this.FContext = context;

        this.FVoiceManager = new QhVoiceManager(this.FContext, this.FVoiceConnected);
    }

}
