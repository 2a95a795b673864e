/*
 * Thin wrapper whose methods pass straight to the recognition client. The audio itself does not go
 * through this class: callers take the client from getSasrWsClient and send to it directly, as
 * AudioRecordService does.
 */
package huaweicloud.cbs.service;

import sis.android.sdk.SasrWsClient;
import sis.android.sdk.listeners.SasrWsResponseListener;

/**
 * 实时语音识别（sasr）长链接服务
 */
public class SasrWsService {
    private SasrWsClient sasrWsClient;

    public SasrWsService(SasrWsResponseListener sasrWsResponseListener) {
        sasrWsClient = new SasrWsClient(sasrWsResponseListener);
    }

    public void connect() {
        sasrWsClient.connect();
    }

    /**
     * The start frame always announces 16000 Hz, whatever rate the AudioRecordService was built
     * with.
     */
    public void sendRequest() {
        sasrWsClient.sendStart(16000);
    }

    public void sendEnd() {
        sasrWsClient.sendEnd();
    }

    public void close() {
        sasrWsClient.close();
    }

    public SasrWsClient getSasrWsClient() {
        return sasrWsClient;
    }
}
