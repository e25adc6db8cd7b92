/*
 * Captures mono 16-bit PCM from the microphone at 11025 Hz, attaching echo cancellation, noise
 * suppression and gain control when the device reports echo cancellation available. startRecord
 * starts a reader thread that pulls 2048-byte chunks, passes each to the listener, and submits a
 * copy to a thread pool that computes a decibel volume. stopRecord stops on a separate thread
 * after a short delay, and release frees the recorder, effects and pool. The constructor does all
 * setup, so one instance records with one AudioRecord.
 */
package tv.danmaku.ijk.media.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioRecorder {

	private volatile AudioRecord audioRecord;
	private AudioRecordThread audioRecordThread;

	private ExecutorService mAudioThreadPool;

	/**
	 * Static, so these settings are shared by every instance.
	 */
	private static int sampleRateInHz = 11025;
	private int bufferSizeInBytes = 0;
	/**
	 * 2048 bytes is 1024 16-bit samples per read.
	 */
	private final int READ_SIZE = 2048;
	private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	private AudioRecorderListener audioRecorderListener;

	private AcousticEchoCanceler echoCanceler;
	private NoiseSuppressor noiseSuppressor;
	private AutomaticGainControl gainControl;

	public AudioRecorder() {
		initAudioRecord();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void initAudioRecord() {

		// The pool runs only the volume calculations, one task per chunk read.
		int cpuNums = Runtime.getRuntime().availableProcessors();
		mAudioThreadPool = Executors.newFixedThreadPool(cpuNums);
		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		// Guarantees the buffer exceeds one read: a minimum of 1024 bytes, or a negative error
		// code from getMinBufferSize, becomes 2048 * 3 / 2 = 3072.
		if (bufferSizeInBytes <= READ_SIZE) {
			bufferSizeInBytes = READ_SIZE * 3 / 2;
		}
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}

		int audioSource = MediaRecorder.AudioSource.MIC; //AudioSource.MIC --> default
		// The voice-communication source is chosen only when echo cancellation is available.
		if (checkAvailableAEC()) {
			audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;	//消噪
		}
		audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        int status = audioRecord.getState();
        // On failure only a log line is written; startRecord's later startRecording call then
        // throws and is handled there.
        if(status == AudioRecord.STATE_UNINITIALIZED){
        	Log.d("fenvavel", "audio record init fail");
        }else{
        	// Noise suppression and gain control are attached only in the AEC branch, and each
        	// create may return null, which is checked.
        	if(checkAvailableAEC()){
        		boolean ret = initAEC(audioRecord.getAudioSessionId());
        		Log.d("fenvavel", "init aec ret=" + ret);
        		
        		noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
        		if(null != noiseSuppressor)
        			noiseSuppressor.setEnabled(true);
        		gainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
        		if(gainControl != null){
        			gainControl.setEnabled(true);
        		}
        		Log.d("fenvavel", "audio record init ok");
        	}
        }
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private boolean initAEC(int audioSession){
		// Returns false if AEC is unavailable, already created, or cannot be created; otherwise
		// reports whether enabling took effect.
		if(!AcousticEchoCanceler.isAvailable())	return false;
		
		if(echoCanceler != null) return false;
		
		echoCanceler = AcousticEchoCanceler.create(audioSession);
		if(echoCanceler == null)
			return false;
		
		echoCanceler.setEnabled(true);
		return echoCanceler.getEnabled();
	}
	
	/**
	 * Below Jelly Bean the else branch compares SDK_INT with Jelly Bean again, which is false, so
	 * it returns false there.
	 */
	private boolean checkAvailableAEC(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			return AcousticEchoCanceler.isAvailable();
		}else
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public void setAudioRecorderListener(AudioRecorderListener listener) {
		this.audioRecorderListener = listener;
	}

	/**
	 * True from startRecord until stopRecord's background thread interrupts and clears the reader
	 * thread.
	 */
	public boolean isAudioRecording() {
		return audioRecordThread != null && audioRecordThread.isInterrupt == false;
	}

	public void startRecord() {
		Log.d("fenvavel", "start Audio record.!!!");
		// A second call while a reader thread exists does nothing.
		if (audioRecordThread != null)
			return;

		try {
			// startRecording throws IllegalStateException on an uninitialized AudioRecord; the
			// catch then runs stopRecord.
			audioRecord.startRecording();
			audioRecordThread = new AudioRecordThread("AudioRecordThread");
			audioRecordThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			stopRecord();
		}
	}

	public void stopRecord() {
		Log.d("fenvavel", "stop Audio record.!!!");

		// Runs on a new thread so stopRecord returns at once; the recorder is stopped about 300 ms
		// later, then the reader is interrupted and cleared.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(300);
					if (audioRecord != null)
						audioRecord.stop();
					
					if (audioRecordThread != null) {
						audioRecordThread.interrupt();
						audioRecordThread = null;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * Nulling audioRecord ends the reader loop at its next check; because the listener is cleared
	 * too, audioStoped is not delivered if the reader finishes after this.
	 */
	public boolean release() {
		if (audioRecordThread != null) {
			audioRecordThread.interrupt();
			audioRecordThread = null;
		}
		
		setAECEnabled(false);

		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}

		if(echoCanceler != null){
			echoCanceler.setEnabled(false);
			echoCanceler.release();
			echoCanceler = null;
		}
		if (noiseSuppressor != null) {
			noiseSuppressor.release();
			noiseSuppressor = null;
		}
		if (gainControl != null) {
			gainControl.release();
			gainControl = null;
		}
		
		if (mAudioThreadPool != null) {
			mAudioThreadPool.shutdown();
			mAudioThreadPool = null;
		}

		if (audioRecorderListener != null)
			audioRecorderListener = null;

		return true;
	}

	private class AudioRecordThread extends Thread {
		/**
		 * Volatile because the reader loop and isAudioRecording read it from other threads.
		 */
		private volatile boolean isInterrupt = false;

		public AudioRecordThread(String threadname) {
			super(threadname);

		}

		/**
		 * Sets the flag as well, since the loop checks isInterrupt rather than the thread's
		 * interrupt status.
		 */
		public void interrupt() {
			super.interrupt();
			isInterrupt = true;
		}

		@Override
		public void run() {
			Log.d("fenvavel", "start audio thread!");
			
			// Echo cancellation is turned on only while this loop runs and off again after it.
			setAECEnabled(true);

			byte[] tempBuffer = new byte[READ_SIZE];
			AudioRecord record;
			// Copying the volatile field into a local keeps one iteration from seeing it become
			// null mid-read; the loop ends once release nulls it.
			while ((record = audioRecord) != null) {
				int bytesRead = record.read(tempBuffer, 0, READ_SIZE);
				Log.d("fenvavel", "read bytes=" + bytesRead + "!");
				// A non-positive read without an interrupt simply loops and reads again.
				if (bytesRead <= 0 && isInterrupt) {
					break;
				}

				if (bytesRead > 0) {
					// The volume task gets a clone because tempBuffer is reused by the next read;
					// the listener receives the shared 2048-byte array, even when fewer bytes were
					// read, and must copy it before returning.
					calAudioVolumeThread(tempBuffer.clone(), bytesRead);

					if (audioRecorderListener != null && tempBuffer != null && tempBuffer.length > 0) {
						audioRecorderListener.audioRecord(tempBuffer);
					}
				}
			}
			
			setAECEnabled(false);

			if (audioRecorderListener != null)
				audioRecorderListener.audioStoped();

			Log.d("fenvavel", "stop audio thread!");
		}
	}

	/**
	 * Skips the calculation once the pool is shut down or the reader thread has been cleared.
	 */
	private void calAudioVolumeThread(final byte[] tempBuffer, final int bytesRead) {
		if (mAudioThreadPool == null)
			return;
		if (audioRecordThread == null)
			return;

		mAudioThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				long v = 0;
				for (int i = 0; i + 1 < bytesRead; i += 2) {
					// Each 16-bit little-endian sample is squared; an all-zero chunk gives -Infinity.
					short sample = (short) ((tempBuffer[i] & 0xff) | (tempBuffer[i + 1] << 8));
					v += sample * sample;
				}

				// Mean power over bytesRead / 2 samples: 2048 bytes of samples all equal to 100
				// give mean 10000 and volume 40; a 1-byte read divides 0 by 0 and gives NaN.
				double mean = v / (double) (bytesRead / 2);
				double volume = 10 * Math.log10(mean);

				Log.d("fenvavel", "audio volume value:" + volume);

				// Called on a pool thread, and with more than one pool thread results may arrive
				// out of order.
				if (audioRecorderListener != null)
					audioRecorderListener.audioVolume(volume);

			}
		});
	}

	/**
	 * Returns false when no echo canceler exists; otherwise reports the canceler's enabled state
	 * after the change.
	 */
	private boolean setAECEnabled(boolean enable){
		if(null == echoCanceler)	return false;

		echoCanceler.setEnabled(enable);
		AudioEffect.Descriptor descriptor = echoCanceler.getDescriptor();
		Log.d("fenvavel", "AcousticEchoCanceler name: " + descriptor.name + ", " +
				"implementor: " + descriptor.implementor + ", "+ 
				"uuid: " + descriptor.uuid);
		Log.d("fenvavel", "AcousticEchoCanceler.getEnabled: " + echoCanceler.getEnabled());
		return echoCanceler.getEnabled();
	}
	
	/**
	 * Appends the first iLen bytes of data to the named file, creating it if absent; errors are
	 * printed only.
	 */
	private void writeDataToFile(String filename, byte[] data, int iLen){  
		File fFile =new File(filename);
		OutputStream os=null;
		try {
			os=new FileOutputStream(fFile, true);
			os.write(data, 0, iLen);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * audioRecord and audioStoped are called on the reader thread, audioVolume on pool threads.
	 */
	public interface AudioRecorderListener {
		public void audioVolume(double volume);

		public void audioRecord(byte[] tempBuffer);

		public void audioStoped();
	}
}
