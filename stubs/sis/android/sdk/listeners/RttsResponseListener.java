// Stand-in for the speech SDK's synthesis listener.
package sis.android.sdk.listeners;

import sis.android.sdk.bean.response.RttsResponse;

public interface RttsResponseListener {
    void onTranscriptionConnect();

    void onTranscriptionClose();

    void onTranscriptionFail(RttsResponse rttsResponse);

    void onTranscriptionBegin(RttsResponse rttsResponse);

    void onTranscriptionEnd(RttsResponse rttsResponse);

    void onTranscriptionError(RttsResponse rttsResponse);

    void onTranscriptionResponse(byte[] bytes);
}
