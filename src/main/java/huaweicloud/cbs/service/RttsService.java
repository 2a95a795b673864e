/*
 * Creates the synthesis client with the given listener and passes text to it. Audio and status
 * come back only through that listener's callbacks.
 */
package huaweicloud.cbs.service;

import sis.android.sdk.RttsClient;
import sis.android.sdk.listeners.RttsResponseListener;

/**
 * 实时语音合成（rtts）服务
 */
public class RttsService {
    private RttsClient rttsClient;

    public RttsService(RttsResponseListener rttsResponseListener) {
        rttsClient = new RttsClient(rttsResponseListener);
    }

    public void startSyntheticAudio(String text) {
        rttsClient.synthesize(text);
    }

    public RttsClient getRttsClient() {
        return rttsClient;
    }
}
