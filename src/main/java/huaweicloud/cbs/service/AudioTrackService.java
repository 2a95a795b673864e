/*
 * Plays 16 kHz 16-bit mono PCM chunks as they arrive. play starts the track and a consumer thread,
 * and setAudioData queues chunks from any thread. Setting playEnd through setPlayState, or calling
 * stop, ends the consumer's loop. The consumer thread then stops the track and reports playOver.
 * stop and releaseAudioTrack are synchronized, so the consumer's own stop cannot overlap an
 * outside release.
 */
package huaweicloud.cbs.service;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 音频播放服务：边收边播，playEnd 后播完剩余数据再回调 playOver
 */
public class AudioTrackService {
    public enum PlayState {
        playing, playEnd
    }

    private AudioTrackServiceCallback audioTrackServiceCallback;

    private AudioTrack audioTrack;

    /**
     * Unbounded, so add never blocks. Chunks added while nothing is playing wait for the next play
     * unless stop clears them first.
     */
    private LinkedBlockingQueue<byte[]> audioData = new LinkedBlockingQueue<>();

    /**
     * Volatile because the consumer thread reads this while other threads change it.
     */
    private volatile PlayState playState = PlayState.playEnd;

    public AudioTrackService(AudioTrackServiceCallback audioTrackServiceCallback) {
        this.audioTrackServiceCallback = audioTrackServiceCallback;
        int bufferSize = AudioTrack.getMinBufferSize(16000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    public void play() {
        playState = PlayState.playing;
        audioTrack.play();
        audioTrackServiceCallback.playStart();
        new Thread(() -> {
            try {
                // The loop keeps running while still playing or while chunks remain, so audio
                // queued before playEnd is still written. The 100 ms poll timeout lets it re-check
                // the state instead of blocking on an empty queue.
                while (playState == PlayState.playing || !audioData.isEmpty()) {
                    byte[] data = audioData.poll(100, TimeUnit.MILLISECONDS);
                    if (data != null) {
                        audioTrack.write(data, 0, data.length);
                    }
                }
                // An outside call to stop also makes the loop condition false, because it sets
                // playEnd and empties the queue. In that case playOver is still called.
                stop();
                audioTrackServiceCallback.playOver();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    public void setAudioData(byte[] data) {
        audioData.add(data);
    }

    public void setPlayState(PlayState playState) {
        this.playState = playState;
    }

    public synchronized void stop() {
        playState = PlayState.playEnd;
        audioData.clear();
        // Skips tracks that failed to initialise or were released. AudioTrack.stop throws
        // IllegalStateException on an uninitialised track.
        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.stop();
        }
    }

    public synchronized void releaseAudioTrack() {
        audioTrack.release();
    }
}
