/*
 * Captures 16-bit mono PCM from the microphone and streams it to a recognition client from a
 * worker thread. Calls go in this order: startSendRecordingData, then stopAudioRecord, which waits
 * for the reader thread to finish before stopping the recorder, and finally releaseAudioRecord
 * once the recorder is no longer needed.
 */
package huaweicloud.cbs.service;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import sis.android.sdk.SasrWsClient;

/**
 * 录音服务：在工作线程中把录音交给识别客户端
 */
public class AudioRecordService {
    private AudioRecord audioRecord;

    private int bufferSize;

    /**
     * Volatile so that the reader thread sees the stop flag cleared by the thread that calls
     * stopAudioRecord.
     */
    private volatile boolean recording;

    private Thread recordThread;

    /**
     * Of the arguments, only sampleRate is used. The buffer is the platform minimum for that rate,
     * and every read uses that same size.
     */
    public AudioRecordService(Activity activity, String[] permissions, Context context, int sampleRate) {
        bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    public void startSendRecordingData(SasrWsClient sasrWsClient) {
        recording = true;
        audioRecord.startRecording();
        recordThread = new Thread(() -> {
            byte[] buffer = new byte[bufferSize];
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                // Only the bytes actually read are sent. A zero or negative result, which is an
                // error code, is skipped and the loop reads again.
                if (read > 0) {
                    sasrWsClient.sendBinary(buffer, read);
                }
            }
        });
        recordThread.start();
    }

    public void stopAudioRecord() {
        recording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The recorder is still stopped below even if the join
            // was cut short.
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
    }

    public void releaseAudioRecord() {
        audioRecord.release();
    }
}
