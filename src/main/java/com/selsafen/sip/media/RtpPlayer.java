/*
 * Runs two-way call audio. The constructor passes a key to the native library, opens a native
 * stream whose handle later calls reuse, reads the audio-effect preferences and starts the
 * microphone recorder and the voice-call player. start() then launches two threads. The sender
 * reads microphone samples, optionally boosts them and passes them to native encode. The receiver
 * takes samples from native decode, optionally boosts them and writes them to the player. Both
 * loops run while isRunning is true. stop() clears it and releases the recorder and effects, and
 * the native stream is closed after both threads have ended.
 */
package com.selsafen.sip.media;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selsafen.sip.codecs.Codec;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;

public class RtpPlayer {
   

	public static final int BUFFER_SIZE = 1024;
	/**
	 * The sender thread checks this on every pass: while it is true it captures and encodes
	 * microphone audio, while it is false it sleeps 500 ms instead. Being static, it applies to
	 * every instance.
	 */
	public static boolean isMute = true;
 
	
	static {
		Log.i("load so > ", "load jni3vays");
		// The native methods below bind to this library, so it is loaded when the class
		// initializes, before any constructor can call prepare or open.
		System.loadLibrary("jnizayan");
	}

	// placeholder: set the 48-entry cipher key handed to the native layer
	short[] key = new short[48];

	public native int prepare(Object act, short[] k);

	/**
	 * Returns the handle that is stored in handle and later passed to encode, decode and close.
	 */
	public native int open(int format, int local_port, int port, String remoteIP);

	public native int encode(int handle, short[] lin, int offset, byte[] encoded,
			int size, int len, int octet_aligned);

	public native int decode(int handle, byte[] encoded, short lin[], int offset);

	public native int close(int handle);

	/**
	 * Samples per frame; it sets the sender's read length and the derived frame_rate.
	 */
	int frame_size = 160, frame_rate = 0;
	private Codecs.Map payload_type = null;
	private Codec codec = null;
	AudioRecord record = null;
	int min = 0;
	AudioTrack track;
	final int RTP_CIPHER_ENABLE = 1, RTP_SKIP_HDR = 12;
	public boolean isRunning, settings = false;
	public int handle = -1;

	public static String PREF_ECHO = "echo", PREF_NOISE = "noise",
			PREF_GAINT = "gaint", PREF_SETTINGS = "settings";

	/**
	 * Static so the nested effects class can read them; the constructor writes them before init()
	 * runs.
	 */
	static boolean echoPref = false, noisePref = false,
			gaintPref = false;
	SharedPreferences sharedPreferences = null;
	static String LIST_PREFERENCE = "optimization";
	String optimization = "0";
	boolean senderThread = false;
	boolean receiveThread = false;
	/**
	 * isCloseJNI is set by stop() and gates closeJNI, so the native stream is closed only after a
	 * stop request, and at most once per request.
	 */
	int cnt = 0;boolean isCloseJNI=false;
	public static String Mic_Volume_Boost = "mic_vol_boost";

	/**
	 * Initialize a RTP Player.
	 * 
	 * @param rtp_local_port
	 *            The local RTP port.
	 * @param remote_ip
	 *            The remote address media is sent to.
	 * @param remote_rtp_port
	 *            The remote RTP port.
	 * @param pay_type
	 *            Specify the PayloadType offered for streaming
	 * @param dtmf_pt
	 *            The rfc2833/DTMF payload type. Not used.
	 * @param mode
	 *            The stream mode. Not used.
	 */
	public RtpPlayer(
			int rtp_local_port,
			String remote_ip,
			int remote_rtp_port,
			Codecs.Map pay_type, int dtmf_pt, int mode) {

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.mContext);
		settings = sharedPreferences.getBoolean(PREF_SETTINGS, false);
		// The key goes to the native layer before open() creates the stream that uses it.
		this.prepare(MainActivity.mainActivity, key);
		this.codec = pay_type.codec;
		payload_type = pay_type;
		
		if (SettingsActivity.LOG)
			Log.e("RtpPlayer", "media local port " + rtp_local_port
					+ " send to " + remote_ip + ":" + remote_rtp_port);
	
		// stream flags for the native layer, combined with the codec number
		int options = 0x10c00;
		options |= pay_type.codec.number();

		handle = open(options, rtp_local_port, remote_rtp_port, remote_ip);
		if (SettingsActivity.LOG)
		Log.e("Rtp   Player", "return code = "  + handle);

		isRunning = true;

		echoPref = sharedPreferences.getBoolean(PREF_ECHO, true);
		noisePref = sharedPreferences.getBoolean(PREF_NOISE, true);
		gaintPref = sharedPreferences.getBoolean(PREF_GAINT, true);
		// With the settings preference off, all three effects are forced on whatever their stored
		// values.
		if (!settings) {
			echoPref = true;
			noisePref = true;
			gaintPref = true;
		}
		// Must follow the preference reads above, because init() attaches effects based on them.
		init();

	}

	public void start() {
		// Cleared so closeJNI waits for both of the threads started below to finish.
		senderThread = false;
		receiveThread = false;
		cnt = 0;
		new Thread(new Runnable() {
			public void run() {
				short lin[] = new short[2048];
				byte encoded[] = new byte[2048];

				int read_len = 0;
				// The stored choice becomes frames per read: 1 gives 4, 2 gives 6, 3 gives 8, and
				// any other number is used as is, with 6 when nothing is stored.
				int optimization_len = Integer.parseInt(sharedPreferences
						.getString(RtpPlayer.LIST_PREFERENCE, "6"));
				if (optimization_len == 1)
					optimization_len = 4;
				else if (optimization_len == 2)
					optimization_len = 6;
				else if (optimization_len == 3)
					optimization_len = 8;
				if (SettingsActivity.LOG)
					Log.e("optimization  len ", " d:: " + optimization_len
							+ "++++++++++++>  " + optimization_len * frame_size);

				// Converted to samples, for example 6 frames × 160 = 960 samples per read.
				optimization_len = frame_size * optimization_len;

				while (isRunning) {
					if (isMute) {
						read_len = record.read(lin, 0,
								optimization_len);
						if (SettingsActivity.LOG)
							Log.e("optimization  len ", " d:: "
									+ optimization_len + "++++++++++++>  "
									+ read_len);

						if (SettingsActivity.enable_mic_vol_boost
								&& read_len > 0) {
							for (int i = 0; i < read_len; i++) {

								// Each sample is scaled and clamped to the 16-bit range, so 20000
								// with a boost of 2 becomes 32767 instead of wrapping.
								lin[i] = (short) Math.max(Math.min((lin[i] * SettingsActivity.volume_boost),
												Short.MAX_VALUE), Short.MIN_VALUE);

							}
						}

						// The number of samples read is passed as both size and len.
						encode(handle, lin, 0, encoded, read_len,
								read_len, 0);
					} else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}

					}
				}
				senderClosed();
				Log.e("stop", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@Sending closed");

			}
		}).start();

		new Thread(new Runnable() {

			public void run() {
				short lin2[] = new short[2048];
				byte encoded[] = new byte[2048];
				while (isRunning) {
					// The return value is the count of samples placed in lin2. A non-positive
					// value skips the boost loop and the write.
					int dec_len = decode(handle, encoded, lin2, 0);

					if (SettingsActivity.enable_spk_vol_boost) {
						for (int i = 0; i < dec_len; i++) {
							lin2[i] = (short) Math.max(Math.min((lin2[i] * SettingsActivity.spk_volume_boost),
											Short.MAX_VALUE), Short.MIN_VALUE);
						}
						if (SettingsActivity.LOG)
							Log.e("rtp spk",
									" d:: " + SettingsActivity.spk_volume_boost);
					}

					if (dec_len > 0)
						track.write(lin2, 0, dec_len);

				}
				// The player is released here, after the loop, so no write can follow the release;
				// receiverClosed then reports this thread as finished.
				track.release();

				receiverClosed();
				Log.e("stop", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@Receiving closed");

			}
		}).start();

	}
	public void senderClosed(){
		senderThread=true;
		Log.e("senderClosed", ++cnt+"");
		closeJNI();
		
	}
	public void receiverClosed(){
		receiveThread=true;
		Log.e("receiverClosed", ++cnt+"");
		closeJNI();
	}
    /**
     * Both threads call this, and it is synchronized, so whichever finishes second performs the
     * close, provided stop() has set isCloseJNI. Clearing the flag first keeps a repeat call from
     * closing the handle twice.
     */
    synchronized private void closeJNI(){
    	if (senderThread && receiveThread && isCloseJNI) {
    			isCloseJNI=false;
				Log.e("closeJNI", ++cnt+"");
				int ret=-1;				
				try {
					ret = close(handle);
					Log.e("JNI Closed","JNI CLOSE CALL "+ret);
				} catch (Exception e1) {

					Log.e("stop", e1.toString());
				}
				
				
			}
    }
	public void stop() {
		// Both loops exit on their next check of isRunning; setting isCloseJNI lets the last
		// exiting thread close the native stream.
		isRunning = false;isCloseJNI=true;
		
		int ret=0;
		try {
			record.release();
		} catch (Exception e1) {

			Log.e("stop", e1.toString());
		}
		
		Log.e("stop", "ret code"+ret);
		// releaseObj frees the effects and also calls release on record again.
		if (Build.VERSION.SDK_INT >= 16) {
			RtpStreamSenderNew_SDK16.releaseObj(record);

		}
	}

	@SuppressLint("NewApi")
	private void init() {

		min = AudioRecord.getMinBufferSize(codec.samp_rate(),
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// For an 8000 Hz codec: 8000 / 160 = 50, then ×1.5 = 75.
		frame_rate = payload_type.codec.samp_rate() / frame_size;

		frame_rate = (int) (1.5 * frame_rate);
	
		// Uses the platform's minimum buffer size computed above.
		record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, codec.samp_rate(),
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, min);

		int maxJitter = AudioTrack.getMinBufferSize(codec.samp_rate(),
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
				codec.samp_rate(), AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, maxJitter,
				AudioTrack.MODE_STREAM);
		// The effects are attached to the recorder's audio session before recording starts.
		if (Build.VERSION.SDK_INT >= 16) {
			RtpStreamSenderNew_SDK16.aec(record);

		}

		Log.e("state", record.getState() + "");

		// Recording and playback start here, so the threads from start() find both devices
		// running.
		record.startRecording();
		track.play();

	}

 
	 /**
	  * API 16 audio effects. The echo canceler, noise suppressor and gain control are kept in
	  * statics so releaseObj() can free them.
	  */
	 @SuppressLint("NewApi")
	public static class RtpStreamSenderNew_SDK16 {
		 static AcousticEchoCanceler aec;
		 static NoiseSuppressor noise;
		 static AutomaticGainControl agc;

		/**
		 * Each effect is created only when its preference is on and the platform reports it
		 * available. create may return null, and a non-null effect is switched on if it is off.
		 * Each call overwrites the static references.
		 */
		public static void aec(AudioRecord ar) {
			
			 if (RtpPlayer.echoPref) {
				if (AcousticEchoCanceler.isAvailable()) {
					aec = AcousticEchoCanceler.create(ar
							.getAudioSessionId());
					if (aec != null) {
						if (!aec.getEnabled())
							aec.setEnabled(true);

					}
				}
			}
			if (RtpPlayer.noisePref) {
				if (NoiseSuppressor.isAvailable()) {
					noise = NoiseSuppressor.create(ar
							.getAudioSessionId());
					if (noise != null) {
						if (!noise.getEnabled())
							noise.setEnabled(true);

					}
				}

			}
			if (RtpPlayer.gaintPref) {
				if (AutomaticGainControl.isAvailable()) {
					agc = AutomaticGainControl.create(ar
							.getAudioSessionId());
					if (agc != null) {
						if (!agc.getEnabled())
							agc.setEnabled(true);

					}
				}
			}
		}
		
	 		/**
	 		 * Releases each effect that was created and then the given recorder; null arguments
	 		 * and absent effects are skipped.
	 		 */
	 		@SuppressLint("NewApi")
			public static void releaseObj(AudioRecord ar){
				
	 			if (aec != null)
					aec.release();
				if(noise!=null)
					noise.release();
				if (agc != null)
					agc.release();
	 		
				if(ar!=null)
					ar.release();
			} 
	 

	 
}
}
