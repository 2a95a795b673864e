// Stand-in for the speech SDK's recognition listener.
package sis.android.sdk.listeners;

import sis.android.sdk.bean.response.AsrResponse;

public interface SasrWsResponseListener {
    void onResponseBegin(AsrResponse asrResponse);

    void onResponseMessage(AsrResponse asrResponse);

    void onResponseEnd(AsrResponse asrResponse);

    void onExceededAudio();

    void onResponseError(AsrResponse asrResponse);
}
