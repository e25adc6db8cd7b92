/*
 * Captures mono 16-bit PCM from the microphone at 11025 Hz, encodes each read to AAC and hands the
 * packets, live volume readings and a stop notice to an AudioRecorderListener. startRecord starts
 * the AudioRecord and two threads that share m_in_q. The record thread reads, encodes, queues
 * packets and sends a copy of each read to a thread pool for volume calculation. The push thread
 * takes packets off the queue and delivers them. stopRecord only clears isRecord, and the record
 * thread then closes the encoder, stops the recorder, shuts the pool and clears m_bRecON. Echo
 * cancelling, noise suppression and gain control are bound to the recorder's session in
 * initAudioRecord and freed by release().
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

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.danmaku.ijk.media.widget.AacEncoder;

public class AudioRecorder {

    private static final String COMTAGS = "CMSMEDIA";

    private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;  // 音频获取源
    /**
     * Static, so every instance shares it. It is passed to both AudioRecord and AACEncoderOpen, so
     * the encoder's rate matches the captured PCM.
     */
    private static int sampleRateInHz = 11025;                                // 采样率
    /**
     * Each read asks for 2048 bytes, which is 1024 mono 16-bit samples, about 93 ms at 11025 Hz
     * (1024 / 11025 ≈ 0.093 s). It is also the smallest recorder buffer allowed.
     */
    private final int READ_SIZE = 2048;                                       // 需要识别的缓存
    private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;           // 设置音频的录制的声道CHANNEL_IN_STEREO为双声道，CHANNEL_IN_MONO为单声道
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;          // 音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
    private int bufferSizeInBytes = 0;                                        // 声音录入/识别缓冲区大小

    private AudioRecord audioRecord;
    private recThread audioRecordThread = null;
    private pushThread audioPushThread = null;

    private volatile boolean isRecord = false;
    private AcousticEchoCanceler m_echo_canceler;
    private NoiseSuppressor m_noise_suppressor;
    private AutomaticGainControl m_gain_control;
    /**
     * The record thread adds packets and the push thread removes them, so it is a concurrent
     * deque. It is replaced by an empty one on each initAudioRecord.
     */
    private ConcurrentLinkedDeque<byte[]> m_in_q = null;
    private int hAac;
    private AacEncoder aacEncoder;

    ExecutorService mAudioThreadPool;
    /**
     * calAudioThread skips new work while this is true, so reads that arrive during a calculation
     * get no volume reading.
     */
    boolean mAudioCal = false;
    /**
     * 10·log10 of the mean squared sample of the last measured read.
     */
    double mAudioVolume = 0;

    /**
     * Type given to startRecord. It is used as the encoder's output format and as the last
     * argument when the encoder is opened.
     */
    private int mtype = 0;
    private AudioRecorderListener audioRecorderListener;

    public AudioRecorder() {
        initAudioRecord();
    }

    /**
     * 创建录音
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initAudioRecord() {

        // getMinBufferSize returns a negative code on error, so an error is also below READ_SIZE
        // and is raised to it. The buffer therefore always holds at least one full read.
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
                channelConfig, audioFormat);
        if (bufferSizeInBytes < READ_SIZE)
            bufferSizeInBytes = READ_SIZE;

        // Releasing the earlier recorder before replacing it frees its native resources when this
        // runs again from startRecord after release().
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }

        audioRecord = new AudioRecord(
                audioSource,                               // 音频获取源
                sampleRateInHz,                            // 采样率
                channelConfig,                              // 设置音频的录制的声道CHANNEL_IN_STEREO为双声道，CHANNEL_IN_MONO为单声道
                audioFormat,                                // 音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
                bufferSizeInBytes                           // 缓冲区大小
        );
        int status = audioRecord.getState();
        // An uninitialized recorder gets no effects, and later reads go to an unusable recorder.
        if (status == AudioRecord.STATE_UNINITIALIZED) {
            Log.d(COMTAGS, "audio record init fail");
        } else {
            // All three effects bind to this recorder's session id, so they act only on its input.
            // create returns null when the device lacks an effect, hence the null checks.
            boolean ret = initAEC(audioRecord.getAudioSessionId());
            Log.d(COMTAGS, "init aec ret=" + ret);

            m_noise_suppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
            if (null != m_noise_suppressor){
                m_noise_suppressor.setEnabled(true);
            }

            m_gain_control = AutomaticGainControl.create(audioRecord.getAudioSessionId());
            if (m_gain_control != null) {
                m_gain_control.setEnabled(true);
            }
            Log.d(COMTAGS, "audio record init ok");
        }

        // Packets left from an earlier session are discarded along with the old queue.
        m_in_q = new ConcurrentLinkedDeque<byte[]>();
    }

    /**
     * Returns false when echo cancelling is unavailable, when a canceler already exists or when
     * create fails. Otherwise it returns whether enabling took effect. An existing canceler is
     * kept as is and not bound to the new session.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean initAEC(int audioSession) {
        if (!AcousticEchoCanceler.isAvailable()) {
            return false;
        }

        if (m_echo_canceler != null) {
            return false;
        }
        m_echo_canceler = AcousticEchoCanceler.create(audioSession);

        if (m_echo_canceler == null) {
            return false;
        }
        Log.d(COMTAGS, "   UUID:" + m_echo_canceler.getDescriptor().uuid);

        m_echo_canceler.setEnabled(true);

        return m_echo_canceler.getEnabled();
    }

    /**
     * Returns the enabled state read back after the change, or false with no canceler. The record
     * thread turns it on at start and off after a normal loop exit.
     */
    private boolean setAECEnabled(boolean enable) {
        if (null == m_echo_canceler) {
            return false;
        }

        m_echo_canceler.setEnabled(enable);
        final AudioEffect.Descriptor descriptor = m_echo_canceler.getDescriptor();
        Log.d(COMTAGS, "AcousticEchoCanceler name: " + descriptor.name + ", implementor: " + descriptor.implementor + ", uuid: " + descriptor.uuid);
        Log.d(COMTAGS,"AcousticEchoCanceler.getEnabled: " + m_echo_canceler.getEnabled());
        return m_echo_canceler.getEnabled();
    }

    //释放设备
    public boolean release() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (m_noise_suppressor != null) {
            m_noise_suppressor.release();
            m_noise_suppressor = null;
        }
        if (m_gain_control != null) {
            m_gain_control.release();
            m_gain_control = null;
        }
        if (null == m_echo_canceler) {
            return false;
        }

        m_echo_canceler.setEnabled(false);
        m_echo_canceler.release();
        m_echo_canceler = null;

        return true;
    }

    public void setAudioRecorderListener(AudioRecorderListener audioRecordListener) {
        this.audioRecorderListener = audioRecordListener;
    }

    //开始录音
    public boolean startRecord(int type) {
        // m_bRecON stays true until the record thread finishes its cleanup, so a start during a
        // stop still in progress is refused.
        if (m_bRecON) return false;
        try {
            // After release() the recorder is null. Rebuilding it here also re-creates the effects
            // and the queue.
            if (audioRecord == null) {
                initAudioRecord();
            }

            // Drops the references to threads of the earlier session before new ones are created.
            close();

            // Both thread loops test isRecord, so it must be true before they start.
            isRecord = true;
            mtype = type;
            /**在认识到设备并初始化一个类在它们能被使用之前** **控制或者查询设备的内部状态。 */
            audioRecord.startRecording();
            // Set before the threads start, so a record thread that ends at once clears it last.
            m_bRecON = true;

            audioPushThread = new pushThread("AudioRecordPushThread");
            audioPushThread.start();

            //启动录音线程
            audioRecordThread = new recThread("AudioRecordJavaThread");
            audioRecordThread.start();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //停止录音
    public void stopRecord() {
        Log.d(COMTAGS, "start close talk!!!");
        close();
    }

    /**
     * Threads exit by testing isRecord, not by interruption. Clearing the fields makes
     * isAudioRecording false at once while the threads may still be finishing.
     */
    private void close() {
        isRecord = false;
        if (audioRecordThread != null) {
            audioRecordThread.interrupt();
            audioRecordThread = null;
        }
        if (audioPushThread != null) {
            audioPushThread.interrupt();
            audioPushThread = null;
        }
    }

    /**
     * 线程退出标识
     **/
    private volatile boolean m_bRecON = false;

    /**
     * Unlike isAudioRecording, this stays true after stopRecord until the record thread has
     * stopped the recorder.
     */
    public boolean isRecording() {
        return m_bRecON;
    }

    // 录音线程
    private class recThread extends Thread {
        private recThread(String name) {
            super(name);
        }

        public void run() {

            setAECEnabled(true);

            Log.d(COMTAGS, "start audio thread!");
            aacEncoder = new AacEncoder();
            aacEncoder.outputFormat = mtype;
            // One channel matches CHANNEL_IN_MONO.
            hAac = aacEncoder.AACEncoderOpen(sampleRateInHz, aacEncoder.bitRate, (short)1, (short)mtype);
            mAudioCal = false;
            // The pool is created per session and shut down when this thread ends, so volume tasks
            // never outlive their session's pool.
            if (mAudioThreadPool == null) {
                int cpuNums = Runtime.getRuntime().availableProcessors();
                mAudioThreadPool = Executors.newFixedThreadPool(cpuNums);
            }

            byte[] bytes_pkg = null;
            byte[] m_in_bytes = new byte[READ_SIZE];

            try {
                while (isRecord) {
                    // read returns the number of bytes read or a negative error code.
                    int bytesRead = audioRecord.read(m_in_bytes, 0, READ_SIZE);
                    Log.d(COMTAGS, "read bytes=" + bytesRead + "!");
                    // Reads returning no data or an error code are skipped; anything else is
                    // handed to the encoder.
                    if(bytesRead > 0){
                        bytes_pkg = aacEncoder.AACEncoderEncode(m_in_bytes);
                        // An empty result means the encoder produced no packet for this input.
                        // Then nothing is queued and no volume is calculated.
                        if (bytes_pkg.length > 0) {
                            // Only the bytesRead bytes actually read are measured.
                            calAudioThread(m_in_bytes, bytesRead);

                            Log.d(COMTAGS, "bytes_pkg= " + bytes_pkg.length + "!");
                            // When the push thread falls behind, the oldest packet is dropped, so
                            // at most 20 packets wait.
                            if (m_in_q.size() >= 20) {
                                m_in_q.removeFirst();
                            }

                            m_in_q.add(bytes_pkg);
                        }
                    }
                }

                setAECEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(COMTAGS, "stop audio thread!");
            // The cleanup runs both after a normal stop and after an exception in the loop.
            aacEncoder.AACEncoderClose();
            aacEncoder = null;

            try {
                audioRecord.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }

            if (mAudioThreadPool != null) {
                mAudioThreadPool.shutdown();
                mAudioThreadPool = null;
            }

            // Cleared only after the recorder is stopped and the pool shut down, so a new
            // startRecord cannot begin while this thread still uses them.
            m_bRecON = false;

            if(audioRecorderListener!= null){
                audioRecorderListener.audioStoped();
            }
        }
    };

    private class pushThread extends Thread {
        private pushThread(String name) {
            super(name);
        }

        /**
         * Joins two arrays in order. For example, 3 and 5 bytes give 8 bytes with data2 starting
         * at index 3.
         */
        private byte[] addBytes(byte[] data1, byte[] data2) {
            byte[] data3 = new byte[data1.length + data2.length];
            System.arraycopy(data1, 0, data3, 0, data1.length);
            System.arraycopy(data2, 0, data3, data1.length, data2.length);
            return data3;
        }

        public void run() {

            byte[] bytes_pkg = null;
            try {
                // Keeps running after recording stops until the record thread has ended and the
                // queue is empty, so packets already encoded are still delivered.
                while (isRecord || m_bRecON || m_in_q.size() > 0) {
                    if (m_in_q != null && m_in_q.size() > 0) {
                        Log.d(COMTAGS, "pushThread m_in_q.size()= " + m_in_q.size());
                        // removeFirst takes the oldest packet, so packets are delivered in the
                        // order they were encoded.
                        bytes_pkg = m_in_q.removeFirst();

                        Log.d(COMTAGS, "pushThread bytes_pkg= " + bytes_pkg.length + "! " + m_in_q.size());
                        if (bytes_pkg.length > 0 && audioRecorderListener != null) {
                            audioRecorderListener.audioRecord(bytes_pkg);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void calAudioThread(byte[] tempBuffer, final int bytesRead) {
        if (mAudioThreadPool == null || mAudioCal){
            return;
        }
        // Copied because the record thread reuses its read buffer for the next read while this
        // task runs.
        final byte[] tempBuf = tempBuffer.clone();
        mAudioThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                Log.d(COMTAGS, "calAudioThread !" + audioRecorderListener);
                mAudioCal = true;
                long totalAudioLen = 0L;
                // Each 16-bit little-endian sample is squared. For example, bytes all equal to 10
                // are samples of 0x0A0A. All-zero input gives log10(0), which is negative infinity.
                for (int i = 0; i + 1 < bytesRead; i += 2) {
                    short sample = (short) ((tempBuf[i] & 0xff) | (tempBuf[i + 1] << 8));
                    totalAudioLen += sample * sample;
                }
                // For example, 2048 bytes give 1024 samples; a mean of 10000 gives 10 ·
                // log10(10000) = 40.
                double mean = (double) totalAudioLen / (bytesRead / 2);
                mAudioVolume = 10 * Math.log10(mean);
                mAudioCal = false;

                if (audioRecorderListener != null) {
                    audioRecorderListener.audioVolume(mAudioVolume);
                }
            }
        });
    }

    /**
     * True from startRecord until close() clears the thread field, even if the thread is still
     * finishing.
     */
    public boolean isAudioRecording() {
        return audioRecordThread != null;
    }

    /**
     * audioRecord is called on the push thread, audioVolume on a pool thread and audioStoped on
     * the record thread.
     */
    public interface AudioRecorderListener {
        public abstract void audioRecord(byte[] data);
        public abstract void audioVolume(double volume);
        public abstract void audioStoped();
    }

}
