/*
 * An abstract activity that runs a video conference. It checks audio and then camera permission,
 * starts local media into a layout container, and starts the conference once media reports no
 * error. It then relays offer/answer and candidate signalling between the App conference and a
 * business handler. The static flags localMediaStarted and conferenceStarted are shared by every
 * instance and gate each start and stop step. setVideoContainer and setVideoConfBizHandler are
 * expected to run before lauchVideo, because the container and the two signalling handlers are
 * read when media and the conference start.
 */
package fm.android.conference.webrtc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melnoto.verifyutils.QhPermissionUtils;

import fm.SingleAction;
import fm.android.conference.webrtc.callback.IVideoConferenceBizHandler;
import fm.icelink.LinkCandidateArgs;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.webrtc.DefaultProviders;

public abstract class VideoSimpleActivity
	extends AppCompatActivity {

	/**
	 * Static, so it is shared across instances. startVideo skips starting media while it is true,
	 * onPause and onResume use it to gate video, and stopVideo clears it.
	 */
	private static boolean localMediaStarted;
	/**
	 * Set to true in the startConference callback even when that callback reports an error. Only
	 * stopVideo sets it back to false.
	 */
	protected static boolean conferenceStarted = false;
	private App app = null;
	private IVideoConferenceBizHandler videoConfBizHandler;
	private IVideoEventHandler videoEventHandler;
	private SingleAction<LinkOfferAnswerArgs> onOfferAnswerEvent = null;
	private SingleAction<LinkCandidateArgs> onCandidateEvent = null;
	/**
	 * Static. It is assigned by setVideoContainer, handed to App when local media starts, and set
	 * to null by stopVideo.
	 */
	private static LinearLayout container;

	//动态权限相关
	boolean FHasAudioPermission = false;
	boolean FHasCameraPermission = false;

	final int REQUEST_PERMISSION_SETTING = 100;  //转到系统设置后的requestCode
	final int REQ_AUDIO_PERMISSION = 101;      //请求录音权限
	final int REQ_CAMERA_PERMISSION = 102;    //请求打开摄像头权限

	/**
	 * Builds the message with String.format on the calling thread, then posts the toast to the UI
	 * thread. The toast is dropped if the activity is already finishing by then.
	 */
	private void alert(String format, final Object... args)
	{
		final Activity self = this;
		final String message = String.format(format, args);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					Toast toast = Toast.makeText(self, message, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
	}

	/**
	 * The callback registers whichever signalling handlers are held at that moment, so
	 * setVideoConfBizHandler must already have run. It then performs a link that was deferred by
	 * linkVideo and clears the request. An error is shown only after all of these steps.
	 */
	private void startConference()
	{
		app.startConference(new SingleAction<String>()
		{
			@Override
			public void invoke(String error)
			{
				conferenceStarted = true;

				app.getConference()
					.addOnLinkOfferAnswer(onOfferAnswerEvent);

				app.getConference()
					.addOnLinkCandidate(onCandidateEvent);

				if (needReLink) {
					linkVideo();
					needReLink = false;
				}

				if (videoEventHandler != null) {
					videoEventHandler.onConferenceStarted();
				}

				//如果有错误，提示一下
				if (error != null) {
					alert(error);
				}
			}
		});
	}

	private void startLocalMedia() throws Exception
	{
		DefaultProviders.setAndroidContext(this);
		// Set before the asynchronous start, so a second startVideo call made before the callback
		// does not start media twice.
		localMediaStarted = true;

		app.startLocalMedia(container, new SingleAction<String>() {
			@Override
			public void invoke(String error)
			{
				//如果有错误，提示一下
				if (error != null) {
					alert(error);
				}
				else {
					try {
						// The conference starts only after local media succeeds, and only if one
						// is not already running.
						if (!conferenceStarted) {
							startConference();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void startVideo()
	{
		try {
			app = App.getInstance();
			// When App reports local media busy, the handler is told and the activity closes
			// without starting anything.
			if (app.IsLoclMediaBusy()) {
				if (videoEventHandler != null) {
					videoEventHandler.onMediaBusy();
				}
				finish();
			}
			else {
				if (!localMediaStarted) {
					startLocalMedia();
				}

				// Fired as soon as the start has been requested, not when media is actually ready.
				if (videoEventHandler != null) {
					videoEventHandler.onVideoStarted();
				}

			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopConference() throws Exception
	{
		app.stopConference(new SingleAction<String>() {
			@Override
			public void invoke(String error) {
				//如果有错误，提示一下
				if (error != null) {
					alert(error);
				}
			}
		});
	}

	private void stopLocalMedia() throws Exception
	{
		app.stopLocalMedia(new SingleAction<String>() {
			@Override
			public void invoke(String error) {
				//如果有错误，提示一下
				if (error != null) {
					alert(error);
				}
			}
		});
	}

	/**
	 * Incoming signalling JSON is passed to App under the same literal id that linkVideo links to.
	 */
	public void OnReceiveCandidate(String json) {
		app.ReceiveCandidate(json, "abcd");
	}

	public void OnReceiveOfferAnswer(String json) {
		app.ReceiveOfferAnswer(json, "abcd");
	}

	public void changeCamera() {
		if(localMediaStarted) {
			if(app != null) {
				app.changeCamera();      //切换摄像头
			}
		}
	}

	public IVideoConferenceBizHandler getVideoConfBizHandler() {
		return videoConfBizHandler;
	}

	/**
	 * Permissions are requested one at a time, audio first. onRequestPermissionsResult chains to
	 * the other request, so startVideo runs only once both are granted.
	 */
	protected void lauchVideo()
	{
		FHasAudioPermission = QhPermissionUtils.GetAudioRecordPermission();//是否有录音权限
		// This overwrites the value just read from QhPermissionUtils, so only the package manager
		// check decides the audio flag.
		FHasAudioPermission = (getPackageManager()
					.checkPermission(Manifest.permission.RECORD_AUDIO
					, getPackageName()) == PackageManager.PERMISSION_GRANTED) ;

		//是否已经获取照相机权限
		FHasCameraPermission = QhPermissionUtils.HasPermission(this, Manifest.permission.CAMERA);

		if (!FHasAudioPermission) {      //检查录音权限
			//检查音频权限是否有
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.RECORD_AUDIO},
				REQ_AUDIO_PERMISSION);
		}
		else if(!FHasCameraPermission){   //检测摄像头权限
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA },
				REQ_CAMERA_PERMISSION);
		}
		else {     //有录音权限以及摄像头权限时
			startVideo();   //切换至视频聊天
		}
	}

	//会议未启动时请求了连接，待会议启动后再连接
	boolean needReLink = false;
	public void linkVideo() {
		if(conferenceStarted) {
			try {
				app.getConference().link("abcd");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			needReLink = true;
		}
	}

	public void muteLocalAudio() {
		if(app != null) {
			app.MuteLocalAudio();      //关闭声音
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any broadcast with the "QhLogOut" action closes the activity.
		IntentFilter filter = new IntentFilter("QhLogOut");
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		}, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause()
	{
		// Video is paused only if media was started. app is not null-checked here, unlike in
		// onResume.
		if (localMediaStarted) {
			app.pauseLocalVideo();
		}

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{

		// Each request asks for a single permission, so the loop normally runs once. A denial
		// shows a non-cancelable dialog whose two buttons both finish the activity. A grant moves
		// on to the camera request or, if the camera is already allowed, to startVideo.
		if (requestCode == REQ_AUDIO_PERMISSION) {
			for (int i = 0; i < grantResults.length; ++i) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					//拒绝获取权限
					new AlertDialog.Builder(this)
						.setTitle("系统提示")
						.setMessage("没有语音权限")
						.setCancelable(false)
						.setNegativeButton("退出", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								finish();
							}
						})
						.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								// The app's settings page is opened and this activity finishes
								// right away. The result for REQUEST_PERMISSION_SETTING is
								// therefore not handled here.
								startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
								finish();
							}
						})
						.create()
						.show();
				}
				else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					//取到录音权限
					FHasAudioPermission = true;
					if (!FHasCameraPermission) {   //如果没有获取拍照权限，接着后面去获取拍照权限
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}
							, REQ_CAMERA_PERMISSION);
					}
					else {
						startVideo();   //切换至视频聊天
					}
				}
			}
		}
		else if(requestCode == REQ_CAMERA_PERMISSION) {
			for (int i = 0; i < grantResults.length; ++i) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					//拒绝获取权限
					new AlertDialog.Builder(this)
						.setTitle("系统提示")
						.setMessage("没有照相机权限")
						.setCancelable(false)
						.setNegativeButton("退出", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								finish();
							}
						})
						.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
								finish();
							}
						})
						.create()
						.show();
				}
				else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					// Mirrors the audio branch: a grant asks for audio if it is still missing,
					// otherwise it starts video.
					FHasCameraPermission = true;   //获取摄像头权限
					if (!FHasAudioPermission) {   //判断是否有录音权限
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}
							, REQ_AUDIO_PERMISSION);
					}
					else {
						startVideo();   //切换至视频聊天
					}
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (localMediaStarted && app!=null) {
			app.resumeLocalVideo();
		}
	}

	/**
	 * Each call replaces both signalling handlers. Only the instances present when
	 * startConference's callback runs get registered with the conference. Offers and answers are
	 * sent with true and candidates with false, so the receiver can tell them apart.
	 */
	public void setVideoConfBizHandler(IVideoConferenceBizHandler handler) {
		videoConfBizHandler = handler;

		onOfferAnswerEvent =
			new SingleAction<LinkOfferAnswerArgs>()
			{
				@Override
				public void invoke(LinkOfferAnswerArgs args) {
					// Sending a local offer or answer is the point at which onSessionEstablished
					// is reported.
					videoConfBizHandler.SendSignalling(args.getOfferAnswer().toJson(), true);

					if (videoEventHandler != null) {
						videoEventHandler.onSessionEstablished();
					}
				}
			};

		onCandidateEvent =
			new SingleAction<LinkCandidateArgs>()
			{
				@Override
				public void invoke(LinkCandidateArgs args) {
					videoConfBizHandler.SendSignalling(args.getCandidate().toJson(), false);
				}
			};
	}

	public void setVideoContainer(int id)
	{
		// Looked up in the current content view, so the layout must already be set. The cast fails
		// if the view is not a LinearLayout.
		container = (LinearLayout) findViewById(id);
	}

	public void setVideoEventHandler(IVideoEventHandler eventHandler)
	{
		videoEventHandler = eventHandler;
	}

	/**
	 * The conference is stopped before local media. Each flag is cleared as soon as its stop call
	 * is issued, without waiting for the callback. If a stop throws, the remaining steps,
	 * including clearing the container, are skipped. onVideoStopped is still called in that case.
	 */
	protected void stopVideo() {
		try {
			if (conferenceStarted) {
				stopConference();
				conferenceStarted = false;
			}

			if (localMediaStarted) {
				stopLocalMedia();
				localMediaStarted = false;
			}
			container = null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (videoEventHandler != null) {
			videoEventHandler.onVideoStopped();
		}

	}

	public void unMuteLocalAudio() {
		if(app != null) {
			app.UnMuteLocalAudio();      //打开声音
		}
	}

	//视频事件处理接口
	public interface IVideoEventHandler {
		void onConferenceStarted();

		void onMediaBusy();

		void onSessionEstablished();

		void onVideoStarted();

		void onVideoStopped();
	}
}
