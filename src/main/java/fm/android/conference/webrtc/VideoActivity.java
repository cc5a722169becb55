package fm.android.conference.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoto.qhchat.video.R;

import fm.android.conference.webrtc.callback.IVideoConferenceNotifyHandler;
import fm.android.conference.webrtc.callback.VideoConferenceBizHandler;
import fm.android.conference.webrtc.callback.VideoConferenceNotifyHandler;

public class VideoActivity
	extends VideoSimpleActivity
	implements VideoSimpleActivity.IVideoEventHandler {
	public static final String ACTION_QHTALK_ICELINK_SIGNALLING = "qhtalk_signalling";  //广播信令
	public static final int Broadcast_Priority_SuperHigh = 1500;   //高优先级
	private static Handler FHandler = new Handler();

	private String FOtherAccount = "", FSelfAccount = "";      //对端账号,本人账号
	private boolean FIsSender = true;
	boolean isMuted = false;
	private LinearLayout pnlMute = null;
	private LinearLayout pnlRefuse = null;
	private LinearLayout pnlCancel = null;
	private LinearLayout pnlAnswer = null;
	private LinearLayout pnlChangeCamera = null;   //切换摄像头
	private ImageView iv_mute = null;
	private TextView FTvOther = null;
	private IVideoConferenceNotifyHandler videoConfNotifyHandler;
	private GestureDetector gestureDetector = null;
	private long startTime = System.currentTimeMillis();
	private boolean isConnected = false;
	private boolean isStopped = false;
	private MediaPlayer mp = null;
	private BroadcastReceiver MsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			ProcessBroadcast(intent);
		}
	};


	private void InitEvent() {
		pnlMute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isMuted) {
					unMuteLocalAudio();
					iv_mute.setImageResource(R.drawable.mute);
					isMuted=false;
				}
				else {
					muteLocalAudio();
					iv_mute.setImageResource(R.drawable.muted);
					isMuted=true;
				}
			}
		});
		pnlAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				linkVideo();
			}
		});
		pnlCancel.setOnClickListener(new View.OnClickListener() {  //取消
			@Override
			public void onClick(View view) {
				if (!isConnected) {
					getVideoConfBizHandler()
						.SendVideoCancel();

					videoConfNotifyHandler
						.NotifyCanceled(FIsSender);
				}
				else {
					getVideoConfBizHandler()
						.SendVideoFinish();

					videoConfNotifyHandler
						.NotifyFinished(startTime, System.currentTimeMillis(), FIsSender);
				}
				stopVideo();
			}
		});
		pnlRefuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (conferenceStarted) {
					String reason = getString(R.string.other_refused);
					getVideoConfBizHandler()
						.SendVideoRefuse(FOtherAccount, reason);

					videoConfNotifyHandler
						.NotifyRefused("", FIsSender);
				}
				stopVideo();
			}
		});

		pnlChangeCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCamera();  //切换摄像头
			}
		});

	}

	private void InitVariable() {
		FIsSender = getIntent().getBooleanExtra("IsSender", true);   //我是主动方还是被动方
		FSelfAccount = getIntent().getStringExtra("Self");     //我的账号
		FOtherAccount = getIntent().getStringExtra("Other");      //对端账号

		videoConfNotifyHandler = new VideoConferenceNotifyHandler(this, FSelfAccount, FOtherAccount);

		pnlMute = (LinearLayout) findViewById(R.id.pnlMute);
		pnlRefuse = (LinearLayout) findViewById(R.id.pnl_refuse);
		pnlCancel = (LinearLayout) findViewById(R.id.pnlCancel);
		pnlAnswer = (LinearLayout) findViewById(R.id.pnlAnswer);
		pnlChangeCamera = (LinearLayout) findViewById(R.id.pnlChangeCamera);

		iv_mute = (ImageView) findViewById(R.id.iv_mute);
		FTvOther = (TextView) findViewById(R.id.tv_other);



		pnlMute.setVisibility(View.GONE);
		pnlRefuse.setVisibility(View.GONE);
		pnlCancel.setVisibility(View.GONE);
		pnlAnswer.setVisibility(View.GONE);
		pnlChangeCamera.setVisibility(View.GONE);

		FTvOther.setText(String.format("与 %s 视频聊天", getIntent().getStringExtra("OtherName")));

		if (FIsSender) {
			pnlCancel.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.tv_hint);
			tv.setText(R.string.waiting_answer);
		}
		else {
			pnlRefuse.setVisibility(View.VISIBLE);
			pnlAnswer.setVisibility(View.VISIBLE);

			TextView tv = (TextView) findViewById(R.id.tv_hint);
			tv.setText(R.string.receive_video_invitation);
		}
	}

	private void ProcessBroadcast(final Intent intent) {
		if (intent.getAction().equals(ACTION_QHTALK_ICELINK_SIGNALLING)) {
			final String action = intent.getStringExtra("Action");
			final String json = intent.getStringExtra("Json");
			final boolean isOfferAnswer = intent.getBooleanExtra("IsOfferAnswer", true);

			String to = intent.getStringExtra("To");
			if (to.contains("/")) {
				to = to.split("/")[0];
			}

			String from = intent.getStringExtra("From");
			if (from.contains("/")) {
				from = from.split("/")[0];
			}

			if(to.equals(FSelfAccount) && from.equals(FOtherAccount)) {
				FHandler.post(new Runnable() {
					@Override
					public void run() {
						if (action.equals("Refuse")) {
							final String reason = intent.getStringExtra("Reason");

							videoConfNotifyHandler
								.NotifyRefused(reason, FIsSender);

							FHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(VideoActivity.this, reason, Toast.LENGTH_SHORT).show();
									stopVideo();
								}
							});
						}
						else if (action.equals("Cancel")) {
							videoConfNotifyHandler
								.NotifyCanceled(FIsSender);

							stopVideo();
						}
						else if (action.equals("Finish")) {
							videoConfNotifyHandler
								.NotifyFinished(startTime,System.currentTimeMillis(), FIsSender);

							stopVideo();
						}
						else if (action.equals("Signalling")) {
							if (isOfferAnswer) {
								OnReceiveOfferAnswer(json);
							}
							else {
								OnReceiveCandidate(json);
							}
						}
					}
				});
			}
			else if(to.equals(FSelfAccount) && !from.equals(FOtherAccount)) {
				if (action.equals("VideoOffer")) {
					String msg = getString(R.string.other_is_busy);
					getVideoConfBizHandler()
						.SendVideoRefuse(from, msg);
				}
			}
		}
	}

	private void startRing() {
		mp = MediaPlayer.create(this, R.raw.call_in);
		if (mp != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mp.setLooping(true);
						mp.prepare();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					mp.start();
				}
			}).start();
		}
	}

	private void stopRing() {
		if (mp != null && mp.isPlaying()) {
			mp.stop();
		}
	}

	public void RegisterReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_QHTALK_ICELINK_SIGNALLING);
		filter.setPriority(Broadcast_Priority_SuperHigh);
		registerReceiver(MsgReceiver, filter);
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public void onConferenceStarted() {
		if (FIsSender) {
			getVideoConfBizHandler()
				.SendVideoOffer();   //激活视频
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video);
		RegisterReceiver();    //注册广播

		InitVariable();
		InitEvent();

		setVideoContainer(R.id.container);    //设置显示界面

		setVideoConfBizHandler(new VideoConferenceBizHandler(this, FSelfAccount, FOtherAccount));

		setVideoEventHandler(this);     //设置VideoActivity的监听事件

		lauchVideo();
	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(MsgReceiver);
		}
		catch (Exception e) {

		}

		stopRing();

		super.onDestroy();
	}

	@Override
	public void onMediaBusy() {
		String msg = getString(R.string.other_is_busy);
		getVideoConfBizHandler()
			.SendVideoRefuse(FOtherAccount, msg);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSessionEstablished() {
		isConnected = true;
		startTime = System.currentTimeMillis();

		FHandler.post(new Runnable() {
			@Override
			public void run() {
				pnlMute.setVisibility(View.VISIBLE);
				pnlRefuse.setVisibility(View.GONE);
				pnlCancel.setVisibility(View.VISIBLE);
				pnlAnswer.setVisibility(View.GONE);
				pnlChangeCamera.setVisibility(View.VISIBLE);
				TextView tv = (TextView) findViewById(R.id.tv_cancel);
				tv.setText(R.string.hang_up);
				tv = (TextView) findViewById(R.id.tv_hint);
				tv.setText("");
				stopRing();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
			return true;
		}
		else {
			return super.onTouchEvent(event);
		}
    }

	@Override
    public void onVideoStarted() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                changeCamera();
                return true;
            }
        });

		startRing();

		if (FIsSender) {
			FHandler.postDelayed(FTimeout, 20000);
		}
    }

	@Override
	public void onVideoStopped() {
		isStopped = true;
		stopRing();
		finish();
	}

	@SuppressWarnings("CanBeFinal")
	private Runnable FTimeout = new Runnable() {
		@Override
		public void run()
		{
			if (!isConnected && !isStopped) {
				FHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(VideoActivity.this, R.string.no_answer, Toast.LENGTH_SHORT).show();
					}
				});

				videoConfNotifyHandler
					.NotifyConnectTimeout();

				FHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						stopVideo();
					}
				}, 1000);
			}
		}
	};
}
