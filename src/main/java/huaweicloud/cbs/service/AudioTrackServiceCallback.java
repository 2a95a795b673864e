/*
 * playStart runs on the thread that calls play; playOver runs on the playback thread.
 */
package huaweicloud.cbs.service;

/**
 * 音频播放开始和结束的回调
 */
public interface AudioTrackServiceCallback {
    void playStart();

    void playOver();
}
