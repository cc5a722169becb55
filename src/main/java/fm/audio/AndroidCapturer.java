/*
 * Captures 16-bit PCM audio with Android's AudioRecord on a background thread and passes each
 * chunk to a CaptureEvent delegate as a Buffer. The calls must come in order. First the
 * constructor checks the record permission and copies the static defaults. Next, initialize sets
 * the delegate and listens for headset plug events. Then start tries formats until one opens, stop
 * ends the loop and releases the recorder and effects, and destroy unregisters the receiver.
 * Shared state: the headset receiver sets resetTimestamp, and the capture thread reads and clears
 * it, with both holding the lock on this capturer.
 */
package fm.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;

import java.util.Locale;

public class AndroidCapturer
{

	private Thread thread = null;
	/**
	 * Volatile because stop writes it on the caller's thread while the capture loop reads it on
	 * its own thread.
	 */
	private volatile boolean threadActive = true;
	private Context context;
	private AudioRecord audioRecord = null;
	/**
	 * Set by the headset receiver and consumed by the next captured buffer. Several plug events
	 * between two reads collapse into a single true.
	 */
	private boolean resetTimestamp;
	/**
	 * Holds the format actually opened by startInternal, as opposed to the desired values the
	 * caller sets. _deviceNumber is always set to 0.
	 */
	private int _clockRate;
	private int _channels;
	private int _deviceNumber;
	private HeadsetStateReceiver headsetStateReceiver;

	private CaptureEvent delegate;
	private boolean useAcousticEchoCanceler;
	private boolean useAutomaticGainControl;
	private int audioSource;
	private AcousticEchoCanceler aec = null;
	private AutomaticGainControl agc = null;
	private NoiseSuppressor ns = null;
	private boolean useNoiseSuppressor;
	/**
	 * The desired values only feed start's candidate lists. Any value start doesn't recognize is
	 * tried first, before the standard list.
	 */
	private int _desiredDeviceNumber;
	private int _desiredChannels;
	private int _desiredClockRate;

	/**
	 * The constructor copies these statics into each new instance, so changing a static affects
	 * only capturers created afterwards.
	 */
	private static boolean defaultUseAcousticEchoCanceler = false;
	private static boolean defaultUseAutomaticGainControl = true;
	private static boolean defaultUseNoiseSuppressor = true;
	/**
	 * Uses MIC before Honeycomb and VOICE_COMMUNICATION from Honeycomb on.
	 */
	private static int defaultAudioSource = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
			MediaRecorder.AudioSource.MIC :
			MediaRecorder.AudioSource.VOICE_COMMUNICATION);

	
	public AndroidCapturer(Context context) throws Exception
	{
		// A null context skips the permission check. With a null context, initialize registers no
		// receiver and destroy does nothing.
		if (context == null || context.checkCallingOrSelfPermission(
				"android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
		} else {
			throw new Exception("Audio capture permission has not been granted. Please add android.permission.RECORD_AUDIO to your application manifest.");
		}
		this.context = context;
		this.resetTimestamp = false;

		setAudioSource(getDefaultAudioSource());
		setUseAcousticEchoCanceler(getDefaultUseAcousticEchoCanceler());
		setUseAutomaticGainControl(getDefaultUseAutomaticGainControl());
		setUseNoiseSuppressor(getDefaultUseNoiseSuppressor());
	}


	/**
	 * Throws when the format can't be opened; start catches the exception and moves to the next
	 * candidate, so this method never reports failure through its return value.
	 */
	private boolean startInternal(int clockRate, int channels) throws Exception
	{
		int channelsConfig = (channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
		int bufferSize = AudioRecord.getMinBufferSize(clockRate, channelsConfig, AudioFormat.ENCODING_PCM_16BIT);

		if (bufferSize == 0) {
			throw new Exception("Audio capture min buffer size must be greater than 0.");
		}

		// For any source other than MIC, this opens a throwaway MIC recorder, starts and stops it,
		// and always releases it in finally. Any exception is swallowed, and the result doesn't
		// affect the recorder opened next.
		if (getAudioSource() != MediaRecorder.AudioSource.MIC) {
			try
			{
				AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, clockRate, channelsConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				try {
					if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
						audioRecord.startRecording();
						audioRecord.stop();
					}
				} finally {
					audioRecord.release();
				}
			} catch (Exception e){
				// ignore
			}
		}

		audioRecord = new AudioRecord(getAudioSource(), clockRate, channelsConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			throw new Exception("Could not start audio capture using specified configuration.");
		}

		// Echo cancellation, gain control and noise suppression are each tried on their own, and a
		// failure in one is only logged. The delegate must already be set by initialize, because
		// every branch here logs through it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			try {
				if (getUseAcousticEchoCanceler() && AcousticEchoCanceler.isAvailable()) {
					aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
					if (aec != null) {
						if (!aec.getEnabled()) {
							aec.setEnabled(true);
						}

						if (aec.getEnabled()) {
							delegate.onInfoMessageLogged("Acoustic echo canceler is active.");
						} else {
							delegate.onWarnMessageLogged("Acoustic echo canceler was created, but could not be enabled.");
						}
					} else {
						delegate.onWarnMessageLogged("Acoustic echo canceler is available, but could not be created.");
					}
				} else {
					delegate.onInfoMessageLogged("Acoustic echo canceler is not available.");
				}
			} catch (Exception e) {
				delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Acoustic echo canceler could not be enabled. %s", e.getMessage()));
			}

			try {
				if (getUseAutomaticGainControl() && AutomaticGainControl.isAvailable()) {
					agc = AutomaticGainControl.create(audioRecord.getAudioSessionId());
					if (agc != null) {
						if (!agc.getEnabled()) {
							agc.setEnabled(true);
						}

						if (agc.getEnabled()) {
							delegate.onInfoMessageLogged("Automatic gain control is active.");
						} else {
							delegate.onWarnMessageLogged("Automatic gain control was created, but could not be enabled.");
						}
					} else {
						delegate.onWarnMessageLogged("Automatic gain control is available, but could not be created.");
					}
				} else {
					delegate.onInfoMessageLogged("Automatic gain control is not available.");
				}
			} catch (Exception e) {
				delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Automatic gain control could not be enabled. %s", e.getMessage()));
			}

			try {
				if (getUseNoiseSuppressor() && NoiseSuppressor.isAvailable()) {
					ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
					if (ns != null) {
						if (!ns.getEnabled()) {
							ns.setEnabled(true);
						}

						if (ns.getEnabled()) {
							delegate.onInfoMessageLogged("Noise suppressor is active.");
						} else {
							delegate.onWarnMessageLogged("Noise suppressor was created, but could not be enabled.");
						}
					} else {
						delegate.onWarnMessageLogged("Noise suppressor is available, but could not be created.");
					}
				} else {
					delegate.onInfoMessageLogged("Noise suppressor is not available.");
				}
			} catch (Exception e) {
				delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Noise suppressor could not be enabled. %s", e.getMessage()));
			}

		}

		audioRecord.startRecording();

		_clockRate = clockRate;
		// Any count other than 1 is recorded as 2, matching the stereo config chosen for it above.
		_channels = (channels == 1 ? 1 : 2);
		_deviceNumber = 0;

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Raises the thread to urgent-audio priority, and only if it isn't already there.
				if (Process.getThreadPriority(Process.myTid()) != -19/*THREAD_PRIORITY_URGENT_AUDIO*/) {
					Process.setThreadPriority(-19/*THREAD_PRIORITY_URGENT_AUDIO*/);
				}

				// capture in 100ms chunks
				int byteCount = (int)(channels * clockRate * 0.1F * 2.0F);
				// Each chunk is never smaller than the recorder's minimum buffer. For example,
				// 48000 Hz mono gives 48000 × 0.1 × 2 = 9600 bytes, and a larger minimum buffer
				// replaces that.
				if (byteCount < bufferSize) {
					byteCount = bufferSize;
				}

				delegate.onDebugMessageLogged(String.format(Locale.getDefault(), "Capturing audio in %d byte chunks.", byteCount));
				byte[] byteBuffer = new byte[byteCount];

				while (threadActive)
				{
					// Results of zero or below are skipped without a log. The loop notices that
					// threadActive is false only after a read returns.
					int byteCountRead = audioRecord.read(byteBuffer, 0, byteCount);

					if (byteCountRead > 0) {
						try {
							Buffer buffer = new Buffer();
							buffer.setData(byteBuffer);
							buffer.setIndex(0);
							buffer.setLength(byteCountRead);
							// Reads and clears the flag under the same monitor the headset
							// receiver locks, so a plug event is neither lost nor applied to two
							// buffers.
							synchronized (AndroidCapturer.this) {
								buffer.setResetTimestamp(resetTimestamp);
								resetTimestamp = false;
							}

							delegate.onBufferCaptured(buffer);
						} catch (Exception e) {
							delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Could not resample/convert captured Android audio. %s", e.getMessage()));
						}
					}
				}
			}
		});

		// Set before the thread starts so that the false left by an earlier stop doesn't end the
		// new loop at once.
		threadActive = true;
		thread.start();

		return true;
	}

	/**
	 * Only removes the headset receiver; it does not stop capture, so stop has to be called
	 * separately.
	 */
	public void destroy()
	{
		if (context != null && headsetStateReceiver != null) {
			this.context.unregisterReceiver(headsetStateReceiver);
		}
	}

	public int getAudioSource()
	{
		return audioSource;
	}

	public int getChannels()
	{
		return _channels;
	}

	public int getClockRate()
	{
		return _clockRate;
	}

	public int getDesiredChannels()
	{
		return _desiredChannels;
	}

	public int getDesiredClockRate()
	{
		return _desiredClockRate;
	}

	public int getDesiredDeviceNumber()
	{
		return _desiredDeviceNumber;
	}

	/**
	 * Always returns a single entry, the label of the current audio source.
	 */
	public String[] getDeviceNames()
	{
		return new String[] {
			getLabel()
		};
	}

	public int getDeviceNumber()
	{
		return _deviceNumber;
	}

	public String getLabel()
	{
		if (audioSource == MediaRecorder.AudioSource.MIC) {
			return "Android Microphone (Mic)";
		}
		else if (audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
			return "Android Microphone (Voice Communication)";
		}
		// Any source other than MIC or VOICE_COMMUNICATION is labelled with its raw integer.
		return "Android Microphone (" + audioSource + ")";
	}

	public boolean getUseAcousticEchoCanceler()
	{
		return this.useAcousticEchoCanceler;
	}

	public boolean getUseAutomaticGainControl()
	{
		return this.useAutomaticGainControl;
	}

	public boolean getUseNoiseSuppressor()
	{
		return this.useNoiseSuppressor;
	}

	/**
	 * Must run before start, because start logs through this delegate on every path, including the
	 * ones that fail.
	 */
	public void initialize(CaptureEvent delegate)
	{
		this.delegate = delegate;

		if (context != null)
		{
			this.headsetStateReceiver = new HeadsetStateReceiver(this);
			this.context.registerReceiver(headsetStateReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
	}

	public void setAudioSource(int audioSource)
	{
		this.audioSource = audioSource;
	}

	public void setDesiredChannels(int desiredChannels)
	{
		this._desiredChannels = desiredChannels;
	}

	public void setDesiredClockRate(int desiredClockRate)
	{
		this._desiredClockRate = desiredClockRate;
	}

	public void setDesiredDeviceNumber(int desiredDeviceNumber)
	{
		this._desiredDeviceNumber = desiredDeviceNumber;
	}

	public void setUseAcousticEchoCanceler(boolean useAec)
	{
		this.useAcousticEchoCanceler = useAec;
	}

	public void setUseAutomaticGainControl(boolean useAgc)
	{
		this.useAutomaticGainControl = useAgc;
	}

	public void setUseNoiseSuppressor(boolean useNs)
	{
		this.useNoiseSuppressor = useNs;
	}

	/**
	 * Builds ordered lists with the desired value first, then tries every rate with every channel
	 * count, the rate in the outer loop, and the first combination that opens wins. For example,
	 * 16000 Hz mono tries 16000/1, then 16000/2, then 8000/1, and so on. Returns false only after
	 * every combination has failed.
	 */
	public boolean start()
	{
		int desiredClockRate = getDesiredClockRate();
		int desiredChannels = getDesiredChannels();
		int[] clockRates = null;
		int[] channelCounts = null;

		if (desiredClockRate == 48000) {
			clockRates = new int[] {
				48000,
				32000,
				16000,
				8000,
				44100,
			};
		}
		else if (desiredClockRate == 32000) {
			clockRates = new int[] {
				32000,
				16000,
				8000,
				48000,
				44100,
			};
		}
		else if (desiredClockRate == 16000) {
			clockRates = new int[] {
				16000,
				8000,
				32000,
				48000,
				44100,
			};
		}
		else if (desiredClockRate == 8000) {
			clockRates = new int[] {
				8000,
				16000,
				32000,
				48000,
				44100,
			};
		}
		else if (desiredClockRate == 44100) {
			clockRates = new int[] {
				44100,
				48000,
				32000,
				16000,
				8000,
			};
		}
		else {
			clockRates = new int[] {
				desiredClockRate,
				48000,
				32000,
				16000,
				8000,
				44100,
			};
		}

		if (desiredChannels == 2) {
			channelCounts = new int[] {
				2,
				1,
			};
		}
		else if (desiredChannels == 1) {
			channelCounts = new int[] {
				1,
				2,
			};
		}
		else {
			channelCounts = new int[] {
				desiredChannels,
				2,
				1,
			};
		}

		// try each clock rate / channel count combination in order until one starts
		for (int clockRate : clockRates) {
			// The success log shows the channel count that was tried. A count such as 6 opens in
			// stereo, so getChannels reports 2 for it.
			for (int channelCount : channelCounts) {
				try {
					startInternal(clockRate, channelCount);
					delegate.onInfoMessageLogged(String.format(Locale.getDefault(), "Audio capture: %dHz, %d channels", clockRate, channelCount));
					return true;
				}
				catch (Exception e) {
					delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Audio capture format not supported: %dHz, %d channels", clockRate, channelCount));
				}
			}
		}

		return false;
	}

	/**
	 * Clears the flag first so the loop ends after its current read, and returns without waiting
	 * for the thread. The recorder is stopped only if it was initialized, and each effect is
	 * released separately with its errors ignored before the recorder itself is released.
	 */
	public void stop()
	{
		threadActive = false;

		if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			audioRecord.stop();
		}

		try {
			if (aec != null) {
				aec.release();
			}
		} catch (Exception e) {
			// ignore
		}

		try {
			if (agc != null) {
				agc.release();
			}
		} catch (Exception e) {
			// ignore
		}

		try {
			if (ns != null) {
				ns.release();
			}
		} catch (Exception e) {
			// ignore
		}

		if (audioRecord != null) {
			audioRecord.release();
		}
	}
	
	public static int getDefaultAudioSource()
	{
		return defaultAudioSource;
	}

	public static boolean getDefaultUseAcousticEchoCanceler()
	{
		return defaultUseAcousticEchoCanceler;
	}
	
	public static boolean getDefaultUseAutomaticGainControl()
	{
		return defaultUseAutomaticGainControl;
	}

	public static boolean getDefaultUseNoiseSuppressor()
	{
		return defaultUseNoiseSuppressor;
	}

	public static void setDefaultAudioSource(int audioSource)
	{
		defaultAudioSource = audioSource;
	}

	public static void setDefaultUseAcousticEchoCanceler(boolean useAec)
	{
		defaultUseAcousticEchoCanceler = useAec;
	}
	
	public static void setDefaultUseAutomaticGainControl(boolean useAgc)
	{
		defaultUseAutomaticGainControl = useAgc;
	}
	
	public static void setDefaultUseNoiseSuppressor(boolean useNs)
	{
		defaultUseNoiseSuppressor = useNs;
	}
	
	/**
	 * onReceive locks the capturer object itself, which is the same monitor the capture thread
	 * uses as AndroidCapturer.this.
	 */
	class HeadsetStateReceiver extends BroadcastReceiver 
	{
		private AndroidCapturer capturer;
		
		public HeadsetStateReceiver(AndroidCapturer capturer) {
			this.capturer = capturer;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (capturer) {
				capturer.resetTimestamp = true;
			}
		}
	}
}
